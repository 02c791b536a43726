/*
 * Fetches the credit products of an order in the background, then finds the one whose
 * credit_product_id equals productId and reports it, its position and the full list to a listener.
 * The task cancels itself when a dialog it is registered on is dismissed.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;

import java.util.ArrayList;

public class CheckOrderTask extends AsyncTask implements DialogInterface.OnDismissListener{

	String orderId;
	String productId;
	private CardApiClient api;
	CheckOrderListener listener;

	public interface CheckOrderListener{
		public void onCheckOrderFinish(boolean status, String msg, Order order,  ArrayList<Order> creditProduct, int index);
	}
	
	public CheckOrderTask(Context context, CheckOrderListener listener, String orderId, String productId) {
		this.orderId = orderId;
		this.productId = productId;
		api = new CardApiClient(context, ApiConfig.baseUrlWithoutSlash);
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {	
		return api.getCreditProducts(orderId);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		CheckOrderTask.this.cancel(true);
	}
	
	/**
	 * index counts the entries skipped before the match: for data [A, B, C] with B matching, index
	 * ends at 1.
	 */
	protected void onPostExecute(Object i) {
		Response<ArrayList<Order>> result = (Response<ArrayList<Order>>) i;
		if(listener!=null){
			int index = 0;
			Order order = null;
			if(result.status){
				// When status is false the loop is skipped, so order stays null and index stays 0.
				for(Order order1 : result.data){
					if(order1.credit_product_id.contentEquals(productId)){
						order = order1;
						break;
					}
					index++;
				}
				// index is 0 when no order matches
				if(order == null) index = 0;
			}
			
			
			// An index of 0 means either that the first entry matched or that none did, so callers
			// must check order for null to tell them apart.
			listener.onCheckOrderFinish(result.status, result.msg, order,result.data, index);
		}
	}
}
