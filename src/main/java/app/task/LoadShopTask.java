/*
 * Fetches a shop's product categories in the background and reports the status, message and
 * category list to a listener. It cancels itself when a dialog it listens to is dismissed.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ShopCategory;

import java.util.List;

public class LoadShopTask extends AsyncTask implements DialogInterface.OnDismissListener{

	String shopId;
	private CardApiClient api;
	ShopListener listener;

	public interface ShopListener{
		public void onShopFinished(boolean status, String msg, List<ShopCategory> results);
	}
	
	public LoadShopTask(Context context, ShopListener listener, String shopId) {
		this.shopId = shopId;
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {	
		return api.getProductCategories(shopId);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener
		// receives no callback.
		LoadShopTask.this.cancel(true);
	}
	
	protected void onPostExecute(Object i) {
		Response<List<ShopCategory>> result = (Response<List<ShopCategory>>) i;
		// The fields are forwarded without checking status, so on failure the listener gets
		// whatever data the Response holds.
		if(listener!=null) listener.onShopFinished(result.status, result.msg, result.data);
	}
}
