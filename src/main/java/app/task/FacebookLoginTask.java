/*
 * Logs in with Facebook credentials through the inherited api and saves the sync time on success.
 * A missing user id or access token produces a local failure bundle instead of a call. Every
 * result is labelled "loginfacebook".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.AppUtils;

public class FacebookLoginTask extends BaseTask {

    private String userId;
    private String accessToken;
    private String appId;

    public FacebookLoginTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Bundle[] params) {

        // The token, user id and app id are read from the first bundle and passed to
        // loginThirdParty.
        Bundle para = params[0];
        Bundle resultBundle;
        accessToken = para.getString("access_token");
        userId = para.getString("userid");
        appId = para.getString("appid");

        // Only userId and accessToken are required; appId may be null and is passed on. When both
        // are missing, the message names the user id because it is checked first.
        if(userId == null || accessToken==null) {
            resultBundle = new Bundle();
            resultBundle.putBoolean("status", false);
            if (userId == null) resultBundle.putString("msg", "Can not get Facebook userid");
            else if(accessToken == null) resultBundle.putString("msg", "Can not get Facebook access token");
        } else {
            resultBundle = this.api.loginThirdParty(accessToken, userId, appId);
        }
        resultBundle.putString("task", "loginfacebook");
        // Both the local failure bundle and the api result pass this check, so "lastsync" is saved
        // only when status is true.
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
