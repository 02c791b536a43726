/*
 * Fetches credit prices for a card and level in the background and hands them to the fragment that
 * started the task. Progress is shown in onPreExecute and hidden as soon as the response arrives.
 * The status flag then chooses between showing the price list and showing the error message.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.CreditsFragment;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;

import java.util.List;

/**
 * Loads credit prices for a card and level. The listener must really be a CreditsFragment, or the
 * casts fail.
 */
public class CreditsPriceTask extends AsyncTask implements android.content.DialogInterface.OnDismissListener {

	String cardId;
	String level;

	private CreditsPriceCallback listener;
	private final CardApiClient api;

	/**
	 * createProgress and dismisProgress are not declared here and are reached only through the
	 * CreditsFragment casts.
	 */
	public interface CreditsPriceCallback {
		void showError(String message);
		void showCredits(List<CreditsPrice> creditsPrices);
	}

	public CreditsPriceTask(Context ctx, String cardid, String level, CreditsPriceCallback listener) {
		this.cardId = cardid;
		this.api = new CardApiClient(ctx, ApiConfig.baseUrlWithoutSlash);
		this.listener = listener;
		this.level = level;
	}

	@Override
	protected Object doInBackground(Object... p) {
		// Runs off the UI thread; the returned CreditsPriceResponse goes as it is to
		// onPostExecute.
		return api.getCreditsPrice(cardId, level);
	}

	@Override
	protected void onProgressUpdate(Object[] p) {
		Integer[] progress = (Integer[]) p;
	}

	@Override
	protected void onPreExecute() {
		((CreditsFragment) listener).createProgress();
	}

	@Override
	@SuppressLint({"NewApi"})
	protected void onPostExecute(Object result) {
		CreditsPriceResponse data = (CreditsPriceResponse) result;
		((CreditsFragment) listener).dismisProgress();
		if (data.status) {
			((CreditsFragment) listener).showCredits(data.data);
		} else {
			((CreditsFragment) listener).showError(data.msg);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the dialog cancels the task, so onPostExecute and its progress and result calls
		// are skipped.
		cancel(true);
	}
}
