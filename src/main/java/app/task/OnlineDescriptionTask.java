/*
 * Fetches a card's online details in the background, keyed by the "CardID" parameter, and returns
 * the reply tagged "onlinedescription" to the listener.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class OnlineDescriptionTask extends BaseBundleTask<Bundle> {

	
	public OnlineDescriptionTask(Context appCompatActivity,
							  TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		Log.d("mymy getOnlineDescryption","yoyo");
		String cardId = params[0].getString("CardID");
		Bundle result = api.fetchOnlineCardDetail(cardId);
		result.putString("task", "onlinedescription");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	
}
