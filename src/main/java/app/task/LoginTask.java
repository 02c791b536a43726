/*
 * Logs in with the user name and password from the parameter Bundle and returns the server reply
 * tagged "login".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class LoginTask extends BaseBundleTask<Bundle> {
	private String username;
	private String password;

	public LoginTask(Context appCompatActivity,
					TaskCallback listener) {
			super(appCompatActivity, listener);
		}

		@Override
		protected Bundle doInBackground(Bundle... params) { // is called on another Thread
			username = params[0].getString("user");
			password = params[0].getString("pass");
			Bundle result = api.login(username, password);
			// The password is copied into the reply, so the listener receives it together with the
			// login result.
			result.putString("pass", password);
			result.putString("task", "login");
			boolean status = result.getBoolean("status");
			return result;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
}
