package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.CreditsHistoryFragment;
import com.synera.cards.client.models.CreditsTransactionResponse;

/**
 * Loads credit usage history for a card and level. The callback interface is empty, so the
 * listener must be a CreditsHistoryFragment for the casts to work.
 */
public class CreditTransactionsTask extends AsyncTask implements android.content.DialogInterface.OnDismissListener {

	String cardId;
	String level;

	private CreditTransactionsCallback listener3;
	private final CardApiClient api2;

	public interface CreditTransactionsCallback {
	}

	public CreditTransactionsTask(Context ctx, String cardid, String level, CreditTransactionsCallback l) {
		this.cardId = cardid;
		this.api2 = new CardApiClient(ctx, ApiConfig.baseUrlWithoutSlash);
		this.listener3 = l;
		this.level = level;
	}

	@Override
	protected Object doInBackground(Object... p) {
		CreditsTransactionResponse data = api2.getCreditsUsage(cardId, level);
		return data;
	}

	@Override
	protected void onProgressUpdate(Object[] p) {
		Integer[] progress = (Integer[]) p;
	}

	@Override
	protected void onPreExecute() {
		((CreditsHistoryFragment) listener3).createProgress();
	}

	@Override
	@SuppressLint({"NewApi"})
	protected void onPostExecute(Object result) {
		CreditsTransactionResponse data = (CreditsTransactionResponse) result;
		((CreditsHistoryFragment) listener3).dismisProgress();
		// On success both the history list and the response's now value are passed on; on failure
		// only the message is shown.
		if (data.status) {
			((CreditsHistoryFragment) listener3).onTransactionsLoaded(data.history, data.now);
		} else {
			((CreditsHistoryFragment) listener3).showError(data.msg);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the dialog cancels the task, and onPostExecute then does not run.
		cancel(true);
	}
}
