/*
 * Logs in with an access token through the inherited api, labels the result "onelogin" and saves
 * the sync time on success.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.AppUtils;

public class OneLoginTask extends BaseTask {

    private String accessToken;

    public OneLoginTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle[] params) {

        Bundle resultBundle;
        accessToken = params[0].getString("access_token");

        resultBundle = new Bundle();
        resultBundle.putBoolean("status", false);
        resultBundle.putString("msg", "Can not get One userid");



        resultBundle = this.api.loginThirdParty(accessToken);
        resultBundle.putString("task", "onelogin");
        // "lastsync" is saved only when the login result reports status true.
        if(resultBundle.getBoolean("status")) {
            AppUtils.savePreferenceLong(context, "lastsync", System.currentTimeMillis());
        }

        return resultBundle;
    }



    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }
}
