/*
 * Deletes a card. The card's local row is first flagged as deleted, then the server is asked to
 * delete it, and on a "Success" or null reply an update intent carrying the card id is broadcast.
 * The Context passed in must implement DeleteCallback, which shows progress before the work and
 * receives onDeleted and dismisProgress afterwards. Dismissing the linked dialog cancels the task.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import util.DebugLog;

public class DeleteCardTask extends AsyncTask implements android.content.DialogInterface.OnDismissListener {

	String cardId;

	private DeleteCallback listener;
	private final Context context;
	private final CardApiClient api;

	public interface DeleteCallback {
		void onDeleted(String id);
		void createProgress();
		void dismisProgress();
	}

	public DeleteCardTask(Context ctx, String id) {
		this.context = ctx;
		cardId = id;
		ContentResolver resolver = ctx.getContentResolver();
		try {
			// The Context doubles as the callback; a Context that does not implement
			// DeleteCallback fails here with a message naming it.
			listener = (DeleteCallback) ctx;
		} catch (ClassCastException e) {
			throw new ClassCastException(ctx.toString() + " must implement OnDeleteListener");
		}
		this.api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
	}

	@Override
	protected Object doInBackground(Object... p) {
		// Seconds since the epoch, cut to int: 1,234,567,890,123 ms becomes 1234567890.
		long unixTime=System.currentTimeMillis()/1000L;
		int mLastUpdated = (int) unixTime;
		ContentValues values = new ContentValues();
		// mark the card as deleted locally before telling the server
		values.put("flag", "D");
		values.put("changed", mLastUpdated);
		// cardId is bound as the argument of the LIKE selection, and the flag and timestamp are
		// written to every row it matches.
		this.context.getContentResolver().update(CardProvider.CARDS_URI, values,
				"card_id like ?", new String[] { cardId });
		String data = api.updateOnlineCard(cardId, "delete");
		DebugLog.d("delete"+data, cardId, "mymy delete");
		// The broadcast carries id and status "d", with action and category taken from string
		// resources; the local update above happens whatever the server answers.
		if(data==null||data.contentEquals("Success")){
			Log.d("mymy delete", "delete"+cardId);
			Intent intent = new Intent();
			intent.putExtra("id",cardId);
			intent.putExtra("status","d");
			intent.setAction(this.context.getString(R.string.action_update_card));
			intent.addCategory(this.context.getString(R.string.account_authority));
			this.context.sendBroadcast(intent);
		}
		// doInBackground returns 0 on every path, so onPostExecute calls onDeleted whenever the
		// task completes without being cancelled.
		return 0;
	}

	@Override
	protected void onProgressUpdate(Object[] p) {
		Integer[] progress = (Integer[]) p;
	}

	@Override
	protected void onPreExecute() {
		listener.createProgress();
	}

	@Override
	@SuppressLint({"NewApi"})
	protected void onPostExecute(Object result) {
		int errorCode = ((Integer) result).intValue();
		if (errorCode == 0) {
			listener.onDeleted(cardId);
		}
		// dismisProgress runs after onDeleted on the same listener.
		listener.dismisProgress();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		cancel(true);
	}
}
