/*
 * Dialog click handler that ends the activity reached through its handler's host, returning
 * RESULT_OK with an empty intent whichever button was pressed.
 */
package app.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class FinishResultListener  implements DialogInterface.OnClickListener {

    final DialogResultHandler host;

    FinishResultListener(final DialogResultHandler host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        host.host.activity.setResult(Activity.RESULT_OK, intent);
        host.host.activity.finish();
    }
}
