/*
 * Loads the credits of one card in the background and reports them through a CreditCallback. The
 * callback shows a progress indicator in onPreExecute and hides it before the result is read. A
 * successful CreditResponse delivers its list; otherwise its code and message go to onError.
 * Dismissing the dialog the task listens to cancels it.
 */
package app.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;

import java.util.ArrayList;

public class CreditTask extends AsyncTask implements android.content.DialogInterface.OnDismissListener {

	String cardId;

	private CreditCallback listener;
	private final CardApiClient api;

	public interface CreditCallback {
		void createProgress();
		void dismisProgress();
		void onError(int code, String e);
		void onCreditsLoaded(ArrayList<Credit> credits);
	}

	public CreditTask(Context ctx, String cardid, CreditCallback listener) {
		this.cardId = cardid;
		this.api = new CardApiClient(ctx, ApiConfig.baseUrlWithoutSlash);
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... p) {
		return api.getCredits(cardId);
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
		CreditResponse data = (CreditResponse) result;
		listener.dismisProgress();
		// The status flag picks the branch, so data is read only on success, and code and msg only
		// on failure.
		if (data.status) {
			listener.onCreditsLoaded(data.data);
		} else {
			listener.onError(data.code, data.msg);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// cancel(true) may interrupt the running request; AsyncTask then skips onPostExecute, so
		// neither onCreditsLoaded nor onError is called.
		cancel(true);
	}
}
