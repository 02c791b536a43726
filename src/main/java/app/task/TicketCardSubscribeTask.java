/*
 * Subscribes with a ticket serial and an optional ticket card id, returning the reply tagged
 * "ticketcardsub".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class TicketCardSubscribeTask extends BaseBundleTask<Bundle> {
	public TicketCardSubscribeTask(Context appCompatActivity,
								   TaskCallback listener) {
		super(appCompatActivity, listener);
	}

	@Override
	protected Bundle doInBackground(Bundle... params) { // is called on another Thread
		String serial = params[0].getString("serial");
		// A missing "ticketcardid" is passed to the API as null.
		String ticketCardId = params[0].getString("ticketcardid", null);


		Bundle result = api.subscribeByTicket(serial, ticketCardId);
		result.putString("task", "ticketcardsub");
		return result;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
