/*
 * Places an order through placeLineOrder using a CardApiClient created in the constructor. It
 * hands the LineResponse to the listener in onPostExecute, which runs on the UI thread.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.LineResponse;

public class PlaceOrderTask extends AsyncTask implements DialogInterface.OnDismissListener {

    String cardId;
    String shopId;
    String couponId;
    String userId;
    String sessionId;
    /**
     * The "" default is overwritten by the constructor argument, so note holds whatever the caller
     * passed.
     */
    String note="";
    OrderListener listener;
    CardApiClient client;

    /**
     * Here context comes before note, unlike in CartUpdateTask. placeLineOrder receives cardId,
     * userId, sessionId, couponId, shopId, note.
     */
    public PlaceOrderTask(String cardId, String userId, String couponId, String shopId, String sessionId, Context context, String note, OrderListener listener) {
        this.listener = listener;

        this.client = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
        this.cardId = cardId;
        this.userId = userId;
        this.couponId = couponId;
        this.shopId = shopId;
        this.sessionId = sessionId;
        this.note = note;
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        return client.placeLineOrder(cardId, userId, sessionId, couponId, shopId, this.note);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast assumes placeLineOrder returned a LineResponse. A null result reaches the
        // listener as null.
        LineResponse response = (LineResponse) o;
        if(listener!=null) {
            listener.onPlaceorderFinish(response);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }


    public static interface OrderListener {
        public void onPlaceorderFinish(LineResponse response);
    }

}
