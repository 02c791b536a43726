/*
 * Loads a card's credit usage history for a level in the background and shows it in a
 * CreditsHistoryFragment. The callback interface declares no methods, so every step casts the
 * listener to CreditsHistoryFragment, and a listener of any other type fails with a
 * ClassCastException. The fragment gets createProgress, then dismisProgress, then either the
 * history together with data.now or an error message.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.CreditsHistoryFragment;
import com.synera.cards.client.models.CreditsTransactionResponse;

public class CreditTransactionsTask extends AsyncTask implements android.content.DialogInterface.OnDismissListener {

	String cardId;
	String level;

	private CreditTransactionsCallback listener;
	private final CardApiClient api;

	public interface CreditTransactionsCallback {
	}

	public CreditTransactionsTask(Context ctx, String cardid, String level, CreditTransactionsCallback listener) {
		this.cardId = cardid;
		this.api = new CardApiClient(ctx, ApiConfig.baseUrlWithoutSlash);
		this.listener = listener;
		this.level = level;
	}

	@Override
	protected Object doInBackground(Object... p) {
		return api.getCreditsUsage(cardId, level);
	}

	@Override
	protected void onProgressUpdate(Object[] p) {
		Integer[] progress = (Integer[]) p;
	}

	@Override
	protected void onPreExecute() {
		((CreditsHistoryFragment) listener).createProgress();
	}

	@Override
	@SuppressLint({"NewApi"})
	protected void onPostExecute(Object result) {
		CreditsTransactionResponse data = (CreditsTransactionResponse) result;
		((CreditsHistoryFragment) listener).dismisProgress();
		// On failure only the message is shown; the response code is not passed on.
		if (data.status) {
			((CreditsHistoryFragment) listener).onTransactionsLoaded(data.history, data.now);
		} else {
			((CreditsHistoryFragment) listener).showError(data.msg);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the dialog cancels the task, so onPostExecute never runs and no result
		// reaches the fragment afterwards.
		cancel(true);
	}
}
