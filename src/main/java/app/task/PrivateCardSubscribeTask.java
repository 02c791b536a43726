/*
 * Subscribes to a private card at a given level using a one-time code, returning the reply tagged
 * "privatecardsub".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class PrivateCardSubscribeTask extends BaseBundleTask<Bundle> {
	public PrivateCardSubscribeTask(Context appCompatActivity,
					TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String cardId = params[0].getString("CardID");
		String OTP = params[0].getString("otp");
		String level = params[0].getString("level");


		// The API order is card id, level, code, which differs from the order the keys are read.
		Bundle result = api.subscribePrivateCard(cardId,level,OTP);
		result.putString("task", "privatecardsub");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
