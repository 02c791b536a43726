/*
 * Fetches order detail for a card and serial in the background and passes the CartUpdateResponse
 * to a listener. It makes the same getOrderDetail call as GetCartTask, but the caller chooses the
 * serial and can override the filter.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.CartUpdateResponse;

public class GetOrderTask extends AsyncTask implements DialogInterface.OnDismissListener {

	CardApiClient api;
	OrderListener listener;
	String cardId;
	String serial;
	/**
	 * Default filter used by the four-argument constructor.
	 */
	String filter = "false";
	
	public interface OrderListener{
		public void onGetOrderFinish(CartUpdateResponse cartData);
	}
	
	public GetOrderTask(String cardId, String serial, Context context, OrderListener listener) {
		super();
		this.listener = listener;	
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.cardId = cardId;
		this.serial = serial;
		
	}
	
	/**
	 * Same as the other constructor, except that the caller's filter replaces the default "false".
	 */
	public GetOrderTask(String cardId, String serial, Context context, String filter, OrderListener listener) {
		super();
		this.listener = listener;	
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.cardId = cardId;
		this.serial = serial;
		this.filter = filter;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return api.getOrderDetail(cardId,serial, filter);
	}

	@Override
    protected void onPostExecute(Object i) {
        CartUpdateResponse cartData = (CartUpdateResponse) i;
        // With a null listener the result is dropped silently.
        if(listener!=null)  listener.onGetOrderFinish(cartData);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
