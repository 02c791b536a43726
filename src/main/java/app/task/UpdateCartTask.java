/*
 * Sends a new quantity for a card and serial, with a caller-supplied update time, in the
 * background and passes the returned CartUpdateResponse to a listener.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.CartUpdateResponse;

public class UpdateCartTask extends AsyncTask implements DialogInterface.OnDismissListener {

	CardApiClient api;
	UpdateCartListener listener;
	String cardId;
	String serial;
	int quantity;
	/**
	 * Passed straight to updateCart; this class never reads or compares it.
	 */
	long updateTime;
	
	public interface UpdateCartListener{
		public void onUpdateCartFinish(CartUpdateResponse cartData);
	}
	
	public UpdateCartTask(String cardId, String serial, int quantity, long updateTime, Context context, UpdateCartListener listener) {
		super();
		this.listener = listener;	
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.cardId = cardId;
		this.serial = serial;
		this.quantity = quantity;
		this.updateTime = updateTime;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return api.updateCart(cardId,serial,quantity, updateTime);
	}

	@Override
    protected void onPostExecute(Object i) {
        CartUpdateResponse cartData = (CartUpdateResponse) i;
        // The response is not checked here, and a null listener drops it.
        if(listener!=null)  listener.onUpdateCartFinish(cartData);
    }

    /**
     * Dismissing a dialog does not cancel the update, so it still runs to completion after the
     * dialog is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
