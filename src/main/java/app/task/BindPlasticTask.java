/*
 * Binds a plastic card to a card id, or unbinds it, in the background, and returns the server's
 * reply Bundle tagged "bindplastic".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class BindPlasticTask extends BaseBundleTask<Bundle> {

	public BindPlasticTask(Context appCompatActivity,
						  TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String cardId = params[0].getString("card_id");
		String plastic = params[0].getString("plastic");
		boolean profile = params[0].getBoolean("profile");
        Log.d("mymy plastictask",cardId+";"+plastic);

		// A missing "isbind" key reads as false, which takes the unbind path; the profile flag is
		// used only when binding.
		boolean isBind = params[0].getBoolean("isbind");
		Bundle result = isBind?api.bindPlasticCard(cardId,plastic,profile):
				api.unbindCard(cardId,plastic);
		// The plastic value and the chosen direction are copied into the reply so the listener can
		// tell which request it answers.
		result.putString("task", "bindplastic");
		result.putString("plastic", plastic);
		result.putBoolean("isbind", isBind);

		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
