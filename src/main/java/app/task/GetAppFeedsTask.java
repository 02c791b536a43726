/*
 * Fetches one batch of feeds for a card and marks whether a further batch may follow. onPreExecute
 * creates the client. doInBackground refreshes the session token, then calls getFeeds with the
 * card id, apps (default 0), to (default 0) and a fixed from of 0.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.cards.CardApiClient;
import app.config.ApiConfig;

public class GetAppFeedsTask extends BaseTask<Bundle> {

    public GetAppFeedsTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Log.d("mymy mGetFeedTask ","running");

        String card_id = params[0].getString("card_id");

        Log.d("mymy mGetFeedTask ","running:"+card_id);

        int apps = params[0].getInt("apps",0);
        Log.d("mymy checktask inside", "update task" + apps);
        Long from=0L;
        long to = params[0].getLong("to",0);

        Bundle resultBundle;
        this.api.getSessionToken();

        resultBundle = this.api.getFeeds(card_id, apps, to, from);
        // "to" is adjusted only when MSG is "OK". A batch of exactly 10 keeps the value getFeeds
        // returned; any other length, e.g. 7, writes -1.
        if(resultBundle.getString("MSG").contentEquals("OK")) {
            if(resultBundle.getInt("length")==10) {
                resultBundle.getLong("to");
            } else {
                resultBundle.putLong("to",-1);
            }

        }
        resultBundle.putString("task", "getfeeds");
        // apps is echoed so the receiver sees the value used for this request.
        resultBundle.putInt("apps", apps);

        return resultBundle;
    }


    @Override
    protected void onPreExecute() {
        this.api = new CardApiClient(this.context, ApiConfig.baseUrlWithoutSlash);
        super.onPreExecute();
    }
}
