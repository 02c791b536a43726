/*
 * Loads cart details for a card in the background and hands the resulting CartUpdateResponse to a
 * listener on the main thread.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.CartUpdateResponse;

public class GetCartTask extends AsyncTask implements DialogInterface.OnDismissListener {

	CardApiClient api;
	CartListener listener;
	String cardId;
	
	public interface CartListener{
		public void onGetCartFinish(CartUpdateResponse cartData);
	}
	
	public GetCartTask(String cardId, Context context, CartListener listener) {
		super();
		this.listener = listener;	
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.cardId = cardId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The fixed "0" and "false" fill the serial and filter slots that GetOrderTask takes from
		// its caller.
		return api.getOrderDetail(cardId,"0", "false");
	}

	@Override
    protected void onPostExecute(Object i) {
        CartUpdateResponse cartData = (CartUpdateResponse) i;
        if(listener!=null)  listener.onGetCartFinish(cartData);
    }

    /**
     * Dismissing the dialog does nothing, so unlike CheckOrderTask the request is not cancelled.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
