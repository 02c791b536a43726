/*
 * Loads posts via syncAllPosts with "to" from the input and from fixed at 0. The card id is only
 * logged and never sent, and onPreExecute creates the client.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.cards.CardApiClient;
import app.config.ApiConfig;

public class GetFeedTask extends BaseTask<Bundle> {

    public GetFeedTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Log.d("mymy mGetFeedTask ","running");

        Log.d("mymy mGetFeedTask ","running:"+params[0].getString("card_id"));

        int apps = params[0].getInt("apps",0);
        Log.d("mymy checktask inside", "update task" + apps);
        Long from=0L;
        long to = params[0].getLong("to",0);
        Bundle resultBundle;
        this.api.getSessionToken();
        new Bundle();

        resultBundle = this.api.syncAllPosts(to,from);
        // As in GetAppFeedsTask, when MSG is "OK" a batch of exactly 10 keeps the returned "to"
        // and any other length sets -1.
        if(resultBundle.getString("MSG").contentEquals("OK")) {
            if(resultBundle.getInt("length")==10) {
                resultBundle.getLong("to");
            } else {
                resultBundle.putLong("to",-1);
            }

        }
        // This uses the same "getfeeds" label as GetAppFeedsTask, so a shared callback cannot tell
        // the two apart by task name alone.
        resultBundle.putString("task", "getfeeds");
        resultBundle.putInt("apps", apps);

        return resultBundle;
    }


    @Override
    protected void onPreExecute() {
        this.api = new CardApiClient(this.context, ApiConfig.baseUrlWithoutSlash);
        super.onPreExecute();
    }
}
