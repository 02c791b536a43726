/*
 * Sends a referrer code for a card id in the background and returns the server reply, tagged
 * "bindreferer", to the listener.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class BindRefererTask extends BaseBundleTask<Bundle> {

	public BindRefererTask(Context appCompatActivity,
						   TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String cardId = params[0].getString("card_id");
		String referer = params[0].getString("referer");

		Bundle result = api.bindReferrerCode(cardId, referer);
		// The referrer code is echoed into the reply so the listener sees which code it submitted.
		result.putString("task", "bindreferer");
		result.putString("referer", referer);

		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
