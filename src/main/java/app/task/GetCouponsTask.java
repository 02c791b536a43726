/*
 * Loads coupons for a card through syncFeeds and marks whether more may follow. onPreExecute
 * creates the client. doInBackground refreshes the session token, reads "card_id", "to" and
 * "isvalid" (both default 0), and labels the result "getcoupons".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.cards.CardApiClient;
import app.config.ApiConfig;

public class GetCouponsTask extends BaseTask<Bundle> {

    public GetCouponsTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Log.d("mymy mGetFeedTask ","running");

        String card_id = params[0].getString("card_id");

        Log.d("mymy mGetFeedTask ","running:"+card_id);
        Long to = params[0].getLong("to",0);

        int isvalid = params[0].getInt("isvalid",0);

        Bundle resultBundle;
        this.api.getSessionToken();
        new Bundle();
        resultBundle = this.api.syncFeeds(card_id,to,isvalid);
        // This is skipped unless MSG is "OK". A full batch of 10 keeps the returned "to", and any
        // other length sets it to -1.
        if(resultBundle.getString("MSG").contentEquals("OK")) {
            if(resultBundle.getInt("length")==10) {
                resultBundle.getLong("to");
            } else {
                resultBundle.putLong("to", -1);
            }
        }

        resultBundle.putString("task", "getcoupons");
        // isvalid is echoed under the key "valid", not "isvalid".
        resultBundle.putInt("valid",isvalid);
        return resultBundle;
    }


    @Override
    protected void onPreExecute() {
        this.api = new CardApiClient(this.context, ApiConfig.baseUrlWithoutSlash);
        super.onPreExecute();
    }

}
