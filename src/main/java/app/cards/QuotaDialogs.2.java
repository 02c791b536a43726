package app.cards;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import app.task.SubscribeTask;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotaDialogs {

	private final Context context;
	private static final String[] cardsParams = new String[] { "update", "lat", "lon"};
	private static final String[] cardCommentParams = new String[] { "card_id", "comment","image" };
	private static final String[] cardActionKeys = new String[] { "card_id", "action" };
	private static final String[] registerKeys = new String[] { "version", "os", "custom_id" };
	private static final String[] pushKeys = new String[] { "service", "push_token", "custom_id" };
	private static final String[] cardBarcodeParams = new String[] { "card_id", "card_barcode" };
	private static final String[] cardIdKeys2 = new String[] { "card_id" };

	private static final String[] cdidKeys = new String[] { "card_id", "cdid" };
	private static final String[] cdidParams = new String[] { "card_id", "cdid" };

	private final String[] cardSearchKeys = new String[] { "card_id", "offset", "keyword" };
	private final String[] cardFortryParams = new String[] { "card_id", "fortry" };
	private final String[] productPurchaseKeys = new String[] { "card_id", "product_id", "amount", "time" };
	private final String[] orderParams = new String[] { "card_id", "note", "payment_method", "shipping_method",
			"return_uri", "shipping_address", "order_id" };

	private ContentResolver resolver;
	
	// SMS number suffix, keyed by the rounded price
	public static final SparseArray<String> statusMessages = new SparseArray<>();

	/**
	 * Any exception, including a parse failure, is reported as status false with "No Connection".
	 */
	public Response<ArrayList<Order>> getCreditProducts(String cardId) {

		try {
			return parseProductResponse(cardId, "",true,
					queryJson("/v2_get_credit_products", cardFortryParams,
							new String[] { cardId, "true" }));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Response<ArrayList<Order>> res = new Response<>();
		res.status = false;
		res.msg = "No Connection";
		return res;
	}

	public String sendConfirmSms(SubscribeTask.SubscribeListener listener, String cardId,String phone,String orderId,String price) {
		// ---sends an SMS message to another device---
		String SENT = context.getString(R.string.action_sms_send);
		Intent sentIntent = new Intent(SENT);
		sentIntent.putExtra("cardprice", price);
		sentIntent.putExtra("confirmcode", orderId);
		// Both PendingIntents use request code 0, but their actions differ, so they stay two
		// separate broadcasts.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				sentIntent, 0);

		String DELIVERED = context.getString(R.string.action_sms_deliver);
		Intent deliveryIntent = new Intent(DELIVERED);
		sentIntent.putExtra("cardprice", price);
		sentIntent.putExtra("code", orderId);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				deliveryIntent, 0);
		String sendto = "4210";
		// The SMS number is "4210" plus the suffix stored under the price rounded to a whole
		// number, so "19.5" and "20.4" both use the entry for 20. The price must be a decimal
		// string, or parseFloat throws before anything is sent.
		String code = statusMessages.get(Math.round(Float.parseFloat(price)));
		sendto+= code;

		SmsManager sms = SmsManager.getDefault();

		// The message body is the fixed prefix "7011" followed by the order id.
		sms.sendTextMessage(sendto, null, "7011" + orderId, sentPI,
		deliveredPI);

		// The card is set to "W" as soon as the SMS is handed to the SmsManager, before any sent
		// or delivered broadcast arrives.
		updateSubscription(cardId, "W");
		
		listener.watingSMS(cardId, phone, orderId);
		return orderId;

	}

	
	

	/**
	 * A 200 response without "data" still succeeds, with an empty list. Any missing field inside
	 * an entry makes the whole call fail with the network-error message, not the server's message.
	 */
	public CreditResponse getCredits(String card_id){
		CreditResponse rep = new CreditResponse();
		try {
			JSONObject res = queryJson("/v2_get_credits", cardIdKeys2, new String[] { card_id });
			if(res!=null){
				rep.code = res.getInt("code");
				
				if(rep.code==200){
					ArrayList<Credit> creds = new ArrayList<Credit>();
					if(res.has("data")){
						JSONArray jss = res.getJSONArray("data");
						for (int i = 0, e = jss.length(); i < e; i++) {
							JSONObject js = jss.getJSONObject(i);
							Credit cred = new Credit();
							cred.cdid = js.getString("cdid");
							cred.credit_name = js.getString("credit_name");
							cred.credit_unit = js.getString("credit_unit");
							cred.amount = js.getDouble("amount");
							// Only the exact string "Y" counts as buyable.
							cred.canBuy = js.getString("can_buy").contentEquals("Y");
							creds.add(cred);
						}
					}
					rep.data = creds;
					rep.status = true;
				}else{
					rep.status = false;
					rep.msg = res.getString("msg");
				}
			}else{
				rep.status = false;
				rep.msg = context.getResources().getString(
						R.string.MSG_NETWORK_ERROR);
				}
		} catch (JSONException e) {
			e.printStackTrace();
			rep.status = false;
			rep.msg = context.getResources().getString(
					R.string.MSG_NETWORK_ERROR);
		}
		
		return rep;
	}



	/**
	 * The returned Bundle holds "status" and "msg". On success, "msg" carries the unbound barcode
	 * rather than a message.
	 */
	public Bundle unbindCard(String cardId, String cardBarcode) {

		Bundle bundle = new Bundle();
		try {
			JSONObject jobj = queryJson("/v2_unbind_plastic_card",
					cardBarcodeParams, new String[] { cardId, cardBarcode });

			if (jobj == null) {
				bundle.putBoolean("status", false);
				bundle.putString("msg", context.getResources().getString(
						R.string.MSG_NETWORK_ERROR));
			} else {
				if (jobj.getInt("code") == 200) {
					bundle.putBoolean("status", true);
					bundle.putString("msg", cardBarcode);
				} else {
					bundle.putBoolean("status", false);
					bundle.putString("msg", jobj.getString("msg"));
				}
			}
		} catch (JSONException e) {
			bundle.putBoolean("status", false);
			bundle.putString("msg", context.getResources().getString(
					R.string.MSG_NETWORK_ERROR));
		}

		return bundle;

	}
	
	/**
	 * If a price has no "gateway" list, it defaults to LINE only. If the list is present, only
	 * exact "LINE" and "Omise" entries turn their flags on. A 200 response with an empty data
	 * array gives status true and an empty list. A missing "data" field falls into the
	 * network-error branch.
	 */
	public CreditsPriceResponse getCreditsPrice(String card_id,String cdid){
		CreditsPriceResponse rep = new CreditsPriceResponse();
		try {
			JSONObject jobj = queryJson("/v2_get_credits_price", cdidParams, new String[] { card_id,cdid });
			if(jobj!=null){
				rep.code = jobj.getInt("code");
				if(rep.code == 200){
					ArrayList<CreditsPrice> prices = new ArrayList<CreditsPrice>();
					JSONArray jss = jobj.getJSONArray("data");
					if(jss!=null&&jss.length()>0){
						for (int i = 0, e = jss.length(); i < e; i++) {
							CreditsPrice price = new CreditsPrice();
							JSONObject data = jss.getJSONObject(i);
							price.cdpid = data.getString("cdpid");
							price.card_id = data.getString("card_id");
							price.cdid = data.getString("cdid");
							price.name = data.getString("name");
							price.currency = data.getString("currency");
							price.credit_value = data.getDouble("credit_value");
							price.canbuy = data.getString("canbuy").contentEquals("Y");
							if(data.has("gateway")){
								JSONArray gates = data.getJSONArray("gateway");
								price.usingline = false;
								price.usingomise = false;
								for (int k = 0,g= gates.length(); k < g; k++) {
									String gate = gates.getString(k);
									if(gate.contentEquals("LINE")){
										price.usingline = true;
									}
									if(gate.contentEquals("Omise")){
										price.usingomise = true;
									}
								}
							}else{
								price.usingline = true;
								price.usingomise = false;
							}
									
							price.price = data.getDouble("price");
							prices.add(price);
						}
					}
					rep.status = true;
					rep.data = prices;
				}else{
					rep.status = false;
					rep.msg = jobj.getString("msg");
				}
			}else{
				rep.status = false;
				rep.msg = context.getResources().getString(
						R.string.MSG_NETWORK_ERROR);
				
			}
			
		}catch(JSONException e){
			e.printStackTrace();
			rep.status = false;
			rep.msg = context.getResources().getString(
					R.string.MSG_NETWORK_ERROR);
		}
		
		
		
		return rep;
		
	}
	
	public Bundle unlikeCard(String feedId){
		Bundle res = updateFeed(feedId, "unlike");
		if(res.getBoolean("status")){
			ContentValues values = new ContentValues();
			values.put("liked", 0);
			values.put("mliked", 0);
			
			// The local like state is cleared only after the server reports success. Both liked
			// and mliked are reset. The match uses SQL LIKE, so '%' or '_' in the id act as
			// wildcards.
			context.getContentResolver().update(CardProvider.p, values, "feed_id like ? ", new String[]{feedId});
		}
		return res;
	}
	
	
	/**
	 * A 200 response must hold a "data" object with now, expiring and history. If any of them is
	 * missing, the call reports a network error.
	 */
	public CreditsTransactionResponse getCreditsUsage(String card_id,String cdid){
		CreditsTransactionResponse rep = new CreditsTransactionResponse(); 
		try{
			JSONObject res = queryJson("/v2_get_credits_usage", cdidKeys, new String[] { card_id,cdid });
			
			if(res!=null){
				rep.code = res.getInt("code");
				if(rep.code == 200){
					ArrayList<CreditTransaction> transactions = new ArrayList<>();
					
					JSONObject data = res.getJSONObject("data");
					rep.now = data.getDouble("now");
					rep.expiring = data.getInt("expiring");
					
					JSONArray tsc = data.getJSONArray("history");
					for (int i = 0,e= tsc.length(); i < e; i++) {
						JSONObject js = tsc.getJSONObject(i);
						CreditTransaction tc = new CreditTransaction();
						tc.transaction_id = js.getString("transaction_id");
						tc.amount =  js.getDouble("amount");
						tc.name = js.getString("name");
						// "at" is read as a long, so values beyond int range are kept whole.
						tc.at = js.getLong("at");
						transactions.add(tc);
					}
					rep.history = transactions;
					rep.status = true;
					
				}else{
					rep.status = false;
					rep.msg = res.getString("msg");
				}
			}else{
				rep.status = false;
				rep.msg = context.getResources().getString(
						R.string.MSG_NETWORK_ERROR);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			rep.status = false;
			rep.msg = context.getResources().getString(
					R.string.MSG_NETWORK_ERROR);
		}
		
		return rep;
	}

	/**
	 * Sends the locally pending pin/unpin/delete, notification and hide
	 * changes of the cards to the server.
	 */
	public void syncPendingCardUpdates() {
		Log.d("mymy updateCard","yoyo updatecard");
		
		resolver = context.getContentResolver();

		Cursor c = resolver
				.query(CardProvider.m,
						new String[] { "card_id", "flag" ,"mnoti","mhide"},
						"flag is not null and flag != '' ", null, null);
		if (c != null) {
			while (c.moveToNext()) {
				String flag = c
						.getString(c.getColumnIndex("flag"));

				String cardId = c.getString(c.getColumnIndex("card_id"));
				Log.d("mymy update card before",cardId+";"+flag);
				String action = null;
				// Flags other than U, P and D leave action null, and the row is skipped.
				if (flag.contentEquals("U")) {
					action = "unpin";
				} else if (flag.contentEquals("P")) {
					action = "pin";
				} else if (flag.contentEquals("D")) {
					action = "delete";
				}

				if (action != null) {

					try {
						Log.d("mymy update card action",cardId+";"+action);
						queryJson("/v2_update_card", cardActionKeys,
								new String[] { cardId, action });
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				

			}
		}
		
		// mnoti 0 means nothing is pending. 1 asks the server to turn notifications off and 2 to
		// turn them on.
		Cursor notis = resolver.query(CardProvider.m, new String[]{"card_id","mnoti"}, "mnoti != 0", null, null);
		
		if(notis!=null){
			while(notis.moveToNext()){
				
				String cardId = notis.getString(notis.getColumnIndex("card_id"));
				int flag = notis.getInt(notis.getColumnIndex("mnoti"));
				try {
					Log.d("mymy update card action",cardId+";"+"noti"+";"+flag);
					if(flag==1){
						queryJson("/v2_update_card", cardActionKeys,
								new String[] { cardId, "nonoti" });
					}else if(flag==2){
						queryJson("/v2_update_card", cardActionKeys,
								new String[] { cardId, "noti" });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// This pass reuses the cursor variable for the hide pass. mhide 1 unhides and 2 hides.
		notis = resolver.query(CardProvider.m, new String[]{"card_id","mhide"}, "mhide != 0", null, null);
		
		if(notis!=null){
			while(notis.moveToNext()){
				
				String cardId = notis.getString(notis.getColumnIndex("card_id"));
				int flag = notis.getInt(notis.getColumnIndex("mhide"));
				try {
					if(flag==1){
						queryJson("/v2_update_card", cardActionKeys,
								new String[] { cardId, "unhide" });
					}else if(flag==2){
						queryJson("/v2_update_card", cardActionKeys,
								new String[] { cardId, "hide" });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
		
}
