/*
 * Posts a help-desk message for a card, with an optional image path, and returns only a status
 * flag tagged "postsmsg".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.cards.AppUtils;

public class PostSmsTask extends SimpleBundleTask {
	public PostSmsTask(Context appCompatActivity,
				TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		Bundle result = new Bundle();
		// The image file is deleted only after the post succeeds; on failure it stays on disk and
		// status is false.
		if(api.postHelpdeskMessage(params[0].getString("card_id"), params[0].getString("msg"),params[0].getString("image"))){
			result.putBoolean("status", true);
			AppUtils.deleteFile(params[0].getString("image"));
		}else
			result.putBoolean("status", false);

		result.putString("task", "postsmsg");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
