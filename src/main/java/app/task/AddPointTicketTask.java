/*
 * Sends a ticket serial and card id to the API in the background and returns the API's own Bundle,
 * tagged with task "addpointticket".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class AddPointTicketTask extends BaseBundleTask<Bundle> {
	
	public AddPointTicketTask(Context mContext, BaseBundleTask.TaskCallback callback) {
		super(mContext, callback);
	}

	@Override
	protected Bundle doInBackground(Bundle... args) {
		Bundle bundle;
		String serial = args[0].getString("serial");
		String cardId = args[0].getString("cardId");
		bundle = api.addPointTicket(serial, cardId);		
		// The tag is added to the returned bundle, so the keys the API set pass through unchanged.
		bundle.putString("task", "addpointticket");		
		return bundle;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
