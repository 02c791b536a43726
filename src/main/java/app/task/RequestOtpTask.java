/*
 * Requests a QR verification code for the card under "CardID" in the background and returns the
 * reply tagged "otp" to the listener.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class RequestOtpTask extends BaseBundleTask<Bundle> {
	
	public RequestOtpTask(Context appCompatActivity,
					TaskCallback listener) {
			super(appCompatActivity, listener);
		}

		@Override
		protected Bundle doInBackground(Bundle... params) { // is called on another Thread
			String cardId = params[0].getString("CardID");
			Bundle result = api.getQrVerifyCode(cardId);
			result.putString("task", "otp");
			return result;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
}
