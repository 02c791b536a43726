/*
 * Calls getHelpdeskMessages for a card and reports whether the returned value is positive.
 * onPreExecute creates the CardApiClient before super.onPreExecute. doInBackground reads "card_id"
 * and "to" from the first bundle.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.cards.CardApiClient;
import app.config.ApiConfig;

public class CheckMessageTask extends BaseTask<Bundle> {


    public CheckMessageTask(Context context, TaskCallback listener) {
        super(context, listener);

    }

    @Override
    protected Bundle doInBackground(Bundle... params) {


        Bundle result = new Bundle();
        params[0].getLong("to");

        String cardId=params[0].getString("card_id");
        long count = this.api.getHelpdeskMessages(cardId, params[0].getLong("to"));

        // Only a positive value sets status true and is stored under "timestamp". Zero or a
        // negative value gives status false with no "timestamp" key.
        if(count>0) {
            Log.d("mymy getMSG ","true;"+count);
            result.putBoolean("status", true);
            result.putLong("timestamp", count);
        } else {
            Log.d("mymy getMSG ","false"+count);
            result.putBoolean("status", false);
        }

        result.putString("task", "msg");

        return result;
    }


    @Override
    protected void onPreExecute() {
        this.api = new CardApiClient(this.context, ApiConfig.baseUrlWithoutSlash);
        super.onPreExecute();
    }
}
