package app.listener;

import android.os.Bundle;

/**
 * What the card screens (CardHomeActivity, InformationActivity) give the fragments they host.
 */
public interface CardInfoListener {
    String getCardName();

    String getCardIconUrl();

    /** The pending point-use arguments, handed out once. */
    Bundle getPendingPointArgs();

    /** A feed or comment task ended for the row {@code task}. */
    void onTaskStatus(String id, String task);
}
