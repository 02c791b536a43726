/*
 * Checks an authorization by fetching JSON from the URL passed under "CardID" and reporting its
 * "success" flag. It uses the inherited api field, which this class does not assign, and returns a
 * new bundle with the URL, status and task label.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationCheckTask extends BaseTask<Bundle> {

    public AuthorizationCheckTask(Context context, TaskCallback listener) {
        super(context, listener);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        String url = params[0].getString("CardID");

        Bundle resultBundle = new Bundle();
        resultBundle.putString("url", url);

        JSONObject response = this.api.fetchJson(url);

        // A JSONException, such as a missing or non-boolean "success" key, is reported as status
        // false instead of failing the task.
        try {
            resultBundle.putBoolean("status", response.getBoolean("success"));
        } catch (JSONException e) {
            resultBundle.putBoolean("status", false);
            e.printStackTrace();
        }
        resultBundle.putString("task", "authorizationretuncheck");
        return resultBundle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
