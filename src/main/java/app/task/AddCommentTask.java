/*
 * Posts a comment with an image path for a card in the background and returns a Bundle tagged with
 * task "addcomments", a boolean status and the server's reply text as msg.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.cards.AppUtils;

public class AddCommentTask  extends SimpleBundleTask {

	public AddCommentTask(Context mContext, BaseBundleTask.TaskCallback callback) {
		super(mContext,callback);
	}


	@Override
	protected Bundle doInBackground(Bundle... args) {
		Log.d("mymy mGetFeedTask ", "running");
		String cardId = args[0].getString("card_id");
		String msg = args[0].getString("msg");
		String image = args[0].getString("image");
		String result = api.addCardComment(cardId, msg,image);
		Bundle bundle = new Bundle();
		// Only an exact "Success" reply counts as success, and only then is the local image file
		// deleted, so a failed post leaves the file in place.
		if(result.contentEquals("Success")){
			bundle.putBoolean("status", true);
			AppUtils.deleteFile(image) ;
		}
		else
			bundle.putBoolean("status", false);
		
		bundle.putString("task", "addcomments");
		bundle.putString("msg", result);
		
		return bundle;
	}
}
