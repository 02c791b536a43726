/*
 * Loads the order list for a user id in the background and passes the raw Response of CartOrder
 * items to a listener, which checks its status itself.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.CartOrder;
import com.synera.cards.client.models.Response;

import java.util.List;

public class LoadOrderTask extends AsyncTask implements DialogInterface.OnDismissListener {

	CardApiClient api;
	LoadOrderListener listener;
	String userId;
	
	public interface LoadOrderListener{
		public void onLoadOrderFinish(Response<List<CartOrder>> cartData);
	}
	
	public LoadOrderTask(String userId, Context context, LoadOrderListener listener) {
		super();
		this.listener = listener;	
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.userId = userId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return api.getOrders(userId);
	}

	@Override
    protected void onPostExecute(Object i) {
        // The unchecked cast assumes getOrders returns a Response of a CartOrder list; any other
        // object raises ClassCastException here on the main thread.
        Response<List<CartOrder>> cartData = (Response<List<CartOrder>>) i;
        if(listener!=null)  listener.onLoadOrderFinish(cartData);
    }

    /**
     * Dismissal is ignored, so the request keeps running.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
