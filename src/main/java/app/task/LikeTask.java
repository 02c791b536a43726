/*
 * Likes or unlikes a feed item in the background and returns the server reply tagged "Like" to the
 * listener.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class LikeTask extends BaseBundleTask<Bundle> {

	public LikeTask(Context appCompatActivity,
						   TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String cardId = params[0].getString("card_id");
		String feedId = params[0].getString("feed_id");

		// A missing "like" key reads as false, so the request becomes an unlike; both branches
		// send only the feed id.
		Boolean like = params[0].getBoolean("like");
		Bundle result;

		if(like)
			result = api.likeFeed(feedId);
		else
			result = api.unlikeCard(feedId);
		result.putString("task", "Like");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
