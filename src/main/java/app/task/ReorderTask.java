package app.task;

import android.content.Context;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.CartUpdateResponse;

/**
 * Puts the items of an earlier order back into the cart of the card and hands the new cart to the
 * callback on the UI thread.
 */
public class ReorderTask extends AsyncTask {

	CardApiClient api;
	OrderActionCallback listener;
	String orderId;
	String cardId;

	public ReorderTask(Context context, String orderId, String cardId, OrderActionCallback listener) {
		super();
		this.listener = listener;
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.orderId = orderId;
		this.cardId = cardId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return api.reorderCart(cardId, orderId);
	}

	@Override
	protected void onPostExecute(Object i) {
		CartUpdateResponse cartData = (CartUpdateResponse) i;
		if(listener!=null)  listener.onReorderFinish(cartData);
	}
}
