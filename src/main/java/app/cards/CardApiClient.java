/*
 * Runs every server call through one pipeline: buildRequestBody turns the paired key and value
 * arrays into a form or multipart body and adds the token, uuid, locale and version;
 * executeRequest sends it with OkHttp and returns the body text or null; queryJson parses that
 * text. Endpoint methods then read the reply into a Bundle or response model, or write rows into
 * the provider tables, mostly through batched operations. State shared between calls lives in
 * default SharedPreferences (lastchanged, newsync, isnewlogin, muuid) and in the account manager.
 * Login resets the change stamp and turns on a full sync, which syncCards later consumes.
 */
package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.SparseArray;
import app.config.ApiConfig;
import app.task.SubscribeTask;
import com.synera.cards.client.models.CartOrder;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.models.CustomerDetail;
import com.synera.cards.client.models.LineResponse;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.yaowarat.R;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the card server endpoints: syncs cards, store categories, coupons, feeds, news and
 * helpdesk messages, and sends the login, credit, order, point and subscription requests. Its
 * answers are mirrored into the CardProvider tables. Each call passes a key array and a value
 * array that pair up by position. Most methods catch their own failures and report them through a
 * status flag, a "No Connection" message or a null return; getPoint instead lets JSONException
 * reach the caller.
 */
public class CardApiClient {

	/**
	 * Every provider read and write in this class goes through this resolver. It is not final
	 * because syncPendingCardUpdates assigns it again from the context before it uses it.
	 */
	private ContentResolver resolver;
	/**
	 * Used for preferences, string resources, the account manager, broadcasts and the SMS intents.
	 * It is held for the whole life of the client.
	 */
	private final Context context;

	/**
	 * Prefix that queryJson and login join to paths that begin with a slash. The map search URLs
	 * and the helpdesk calls use ApiConfig.baseUrl instead, and the image URLs built in addCards
	 * do the same.
	 */
	private final String baseUrl;

	/**
	 * Key arrays pair with value arrays by index, and buildRequestBody loops over values.length. A
	 * caller may therefore pass fewer values than keys, and the trailing keys are simply not sent.
	 * For example, syncCards without a saved location passes one value, so only update goes out
	 * and lat and lon are dropped. A value array longer than its key array would index past the
	 * keys.
	 */
	private final static String[] cardsParams = {"update", "lat", "lon"};
	private final static String[] appKeys = {"card_id", "app", "to", "from"};
	private final static String[] cardListParams = {"card_id", "filter", "offset"};
	private final static String[] couponParams = {"card_id", "coupon_id"};
	private final static String[] rangeKeys = {"to", "from"};
	private final static String[] feedCommentParams = {"feed_id", "action", "comment", "image"};
	/**
	 * fetchNews passes this empty array with null values, so buildRequestBody sends only the
	 * common token, uuid, locale and version fields.
	 */
	private final static String[] noParams = {};
	/**
	 * getOnlineCards and syncOnlineCards use this array and the next two so that the value array
	 * lines up. This one carries both keyword and mode, nearbySearchParams carries keyword only,
	 * and nearbyParams carries mode only. The lat and lon positions therefore differ between the
	 * three.
	 */
	private final static String[] ONLINE_CARD_QUERY_KEYS = {"category", "offset", "keyword", "mode", "lat", "lon"};
	private final static String[] nearbySearchParams = {"category", "offset", "keyword", "lat", "lon"};
	private final static String[] nearbyParams = {"category", "offset", "mode", "lat", "lon"};
	private final static String[] cardIdParams = {"card_id"};
	private final static String[] cardPassParams = {"card_id", "pass"};
	private final static String[] cardCommentParams = {"card_id", "comment", "image"};
	private final static String[] cardActionKeys = {"card_id", "action"};
	/**
	 * checkAppVersion sends the installed versionName, the fixed text android and accountId under
	 * these keys.
	 */
	private final static String[] registerKeys = {"version", "os", "custom_id"};
	private final static String[] pushKeys = {"service", "push_token", "custom_id"};
	/**
	 * Used by the three-argument loginThirdParty. The values line up strictly by position with
	 * these seven keys.
	 */
	private final static String[] loginParams = {"access_token", "user", "service", "model", "device_name", "os_version", "appid"};
	private final static String[] registerKeysNoUser = {"access_token", "service", "model", "device_name", "os_version", "appid"};
	/**
	 * useCode sends the code alone or the code with a feed id, so feed_id is left out when the
	 * second value is missing.
	 */
	private static final String[] USE_CODE_KEYS = {"code", "feed_id"};
	private static final String[] CARD_FILTER_KEYS = {"card_id", "filter"};
	private static final String[] TRANSACTION_STATUS_KEYS = {"tid", "status"};
	/**
	 * usePointProduct sends only the first two keys when no id number is given, so thaiid and
	 * creditcardid are then left out together.
	 */
	private final static String[] paymentParams = {"pp_id", "card_id", "thaiid", "creditcardid"};
	private final static String[] totpParams = {"card_id", "totp", "level"};
	private final static String[] serialCardParams = {"serial", "card_id"};
	/**
	 * getPostComments fills pid first, then to, then from. A one-value call sends pid alone.
	 */
	private final static String[] pidRangeParams = {"pid", "to", "from"};
	private final static String[] cidActionKeys = {"cid", "action"};
	private final static String[] referralParams = {"card_id", "referrer_code"};
	private final static String[] cardProfileParams = {"card_id", "card_barcode", "profile"};
	private final static String[] cardBarcodeParams = {"card_id", "card_barcode"};
	/**
	 * getCardByCustomId passes one value, so updated is never sent from this class.
	 */
	private final static String[] customIdKeys = {"custom_id", "updated"};
	private final static String[] cdidKeys = {"card_id", "cdid"};
	private final static String[] cdidPidParams = {"card_id", "cdid", "cdpid"};
	private final static String[] promptPayParams = {"promptpay"};

	/**
	 * These arrays are instance fields but, like the static ones, are never reassigned. They serve
	 * the product, cart and order calls.
	 */
	private final String[] searchKeys = {"card_id", "offset", "keyword"};
	private final String[] cardOffsetParams = {"card_id", "offset"};
	private final String[] cardCategoryParams = {"card_id", "offset", "category", "keyword"};
	private final String[] cardFortryParams = {"card_id", "fortry"};
	/**
	 * updateCart sends all four values; time carries the cart's last updated stamp from an earlier
	 * cart reply.
	 */
	private final String[] purchaseKeys = {"card_id", "product_id", "amount", "time"};
	private final String[] checkoutKeys = {"card_id", "note", "payment_method", "shipping_method", "shipping_address", "omise_token"};
	/**
	 * orderKeys2 leaves out shipping_address so that order_id still sits at the last value when no
	 * address is given. checkoutKeys2 does the same for its final token key.
	 */
	private final String[] orderKeys = {"card_id", "note", "payment_method", "shipping_method", "return_uri", "shipping_address", "order_id"};
	private final String[] orderKeys2 = {"card_id", "note", "payment_method", "shipping_method", "return_uri", "order_id"};
	private final String[] checkoutKeys2 = {"card_id", "note", "payment_method", "shipping_method", "omise_token"};
	/**
	 * getOrderDetail always sends all three values, including the scanned qr text, which may be
	 * null and is then skipped by buildRequestBody.
	 */
	private final String[] orderDetailParams = {"card_id", "order_id", "qr"};
	private final String[] orderIdKeys = {"card_id", "order_id"};

	// SMS number suffix, keyed by the rounded price
	public static final SparseArray<String> statusMessages;

	static {
		// sendConfirmSms looks the suffix up with Math.round of the parsed price. A price of
		// "49.00" rounds to 49 and picks "504", and "9.6" rounds to 10 and picks "501". Only the
		// seven prices put here have an entry.
		statusMessages = new SparseArray<String>();
		statusMessages.put(10,"501");
		statusMessages.put(20,"502");
		statusMessages.put(30,"503");
		statusMessages.put(49,"504");
		statusMessages.put(79,"507");
		statusMessages.put(99,"509");
		statusMessages.put(149,"514");

	}

	/**
	 * Taken from AppUtils.getDebugAppId at construction. It is sent as custom_id on version
	 * checks, push registration and password login, and it is placed in the User-Agent header of
	 * executeRequest.
	 */
	private final String accountId;
	/**
	 * Read once in the constructor through getDeviceUuid. A later change to the stored muuid value
	 * is not seen by this instance, while getSecondaryValue reads the preference again.
	 */
	private final String deviceUuid;

	/**
	 * Reads the uuid and the app id eagerly, so both stay fixed for the life of the client. The
	 * token is instead read again from the account and local store on every request.
	 */
	public CardApiClient(Context context,String baseUrl) {
		this.baseUrl = baseUrl;
		this.context = context;
		resolver = context.getContentResolver();
		deviceUuid = getDeviceUuid(context);
		accountId = AppUtils.getDebugAppId(context);
	}

	/**
	 * The session token sent with every request, as getAccountToken reads it.
	 */
	public String getToken() {
		// Re-read on each call, so a login, a new local token or a removed account takes effect on
		// the next request without building a new client.
		return getAccountToken(context);
	}

	/**
	 * The device uuid sent with every request, read once by the constructor.
	 */
	public String getUuid() {
		return deviceUuid;
	}

	/**
	 * The session token, for callers that put it into image URLs ("&token=").
	 */
	public String getSessionToken() {
		return getToken();
	}

	/**
	 * The device uuid, for callers that put it into image URLs ("&uuid=").
	 */
	public String getDeviceUuid() {
		return getUuid();
	}


	/**
	 * Stores the highest card change stamp under lastchanged. syncCards sends it as update when
	 * newsync is false, so the server returns only newer changes. The login methods save 0 so that
	 * the next sync starts from the beginning. commit writes synchronously before returning.
	 */
	private void saveLastChanged(int value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lastchanged", value);
		editor.commit();
	}

	/**
	 * Matches CARDS_ONLINE_URI rows by _id with LIKE, so the id acts as a pattern. optIn, optOut,
	 * markCardPending and sendConfirmSms pass Y, N and W through here, and notifyChange lets
	 * observers of the online card list reload.
	 */
	private void updateSubscription(String id, String subscribed) {
		ContentValues values = new ContentValues();
		values.put("subscribed", subscribed);
		Uri uri = CardProvider.CARDS_ONLINE_URI;
		resolver.update(uri, values, "_id LIKE ?", new String[]{id});
		resolver.notifyChange(uri, null);
	}

	/**
	 * Reads the token kept with the first account of the app's account type and the token kept
	 * locally by AppUtils, then decides between them as the comment below describes. It is static
	 * so that code without a client can ask for the same token.
	 */
	public static String getAccountToken(Context context) {
		String serverToken = null;
		String localToken = null;

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts =accountManager.getAccountsByType(
					context.getResources().
					getString(R.string.account_type));

		// Only the first account is read. With no account, serverToken stays null and the local
		// token alone decides the result.
		if (accounts.length > 0) {
				serverToken = accountManager.getUserData(accounts[0],"token");
		}

		localToken=AppUtils.getToken(context);

		// A token is returned only when the account and the local copy do not disagree
		if (serverToken == null) {
			return localToken;
		} else if(localToken == null) {
			return serverToken;
		} else if (serverToken.contentEquals(localToken)) {
			return serverToken;
		} else {
			return null;
		}

	}

    /**
     * Turns the cards array into one batch of provider operations. Status A queues an insert, U an
     * update by card_id, D a delete, and any other status is skipped. Cards whose id starts with
     * OL take their flags and image URLs from the server fields, while the other cards get their
     * images rows rebuilt. lastChange is raised to the largest changed value seen and saved only
     * after the batch is applied.
     */
    private void addCards(JSONArray cardArray,String token,int lastChange ) throws JSONException{
		Log.d("mymy addcards","start");
		Uri carduri = CardProvider.CARDS_URI;
		int changed;
		String cardId,status;
		String category,categoryId,thumb_id,img_url;
		JSONObject jsonObject;
		JSONArray cardPhotoArray;
		int imageOrder;
		ContentValues values;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Integer one = 1;

		// Walks the array from its last element to its first, so the operations are queued in
		// reverse server order.
		for (int i = cardArray.length()-1; i >= 0; i--) {
			values = new ContentValues();
			jsonObject = cardArray.getJSONObject(i);
			boolean isOnlineCard = jsonObject.getString("card_id").startsWith("OL");

			cardId = jsonObject.getString("card_id");
			Log.d("mymy addcards", cardId  + ";" + isOnlineCard);
			values.put("card_id", cardId);
			status = jsonObject.getString("status");

			Log.d("mymy addcards0.3", cardId  + ";" +status);

			// Only A and U carry a full card. Both read cat_id, category, pin, description,
			// created and expire_date, and a missing key throws JSONException out of this method
			// before applyBatch, so none of the queued cards is written and syncCards returns
			// false.
			if (status.contentEquals("A")||status.contentEquals("U")) {
				categoryId = jsonObject.getString("cat_id");
				category = jsonObject.getString("category");
				Log.d("mymy addcards0.4", cardId  + ";" +categoryId);
				// Android's JSONObject.getString turns a JSON null into the text "null", which is
				// why that text is compared as well. Such a card is filed under category others
				// with cat_id 8 and forced to status U, so it is queued as an update even when the
				// server sent A.
				if (categoryId == null || categoryId.contentEquals("null")) {
					Log.d("mymy addcards0.5", cardId  + ";" +categoryId);
					category = "others";
					categoryId = "8";
					status = "U";
				}

				Log.d("mymy addcards1", cardId  + ";");
				values.put("status", status);
				values.put("category", category);
				values.put("cat_id", categoryId);
				values.put("pin", jsonObject.getString("pin"));
				values.put("card_description", jsonObject.getString("description"));
				// sscreated is optional and is only stored when the server sends it; created and
				// expire_date are required.
				if (jsonObject.has("sscreated")) {
					values.put("sscreated", jsonObject.getInt("sscreated"));
				}
				values.put("created", jsonObject.getInt("created"));
				values.put("expire_date", jsonObject.getInt("expire_date"));

				Log.d("mymy addcards2", cardId  + ";");

				// A missing or non-numeric unique_id is only logged, so the card is still stored
				// without that column.
				try {
					values.put("unique_id", jsonObject.getInt("unique_id"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Example: starting from a lastChange of 100, cards changed at 120 and then 110
				// leave lastChange at 120, which is what saveLastChanged finally stores.
				changed = jsonObject.getInt("changed");
				values.put("changed", changed);
				if (changed > lastChange) {
					lastChange = changed;
				}

				Log.d("mymy addcards3", cardId  + ";");

				if (isOnlineCard) {
					Log.d("mymy  add online", cardId);

					// The images field of an online card is a base path. The crop variant becomes
					// the thumbnail, and the full variant would serve as a fallback thumbnail only
					// if the crop text were one character or shorter.
					thumb_id = jsonObject.getString("images")+"/crop";
					img_url = jsonObject.getString("images")+"/full";
					Log.d("mymy card online",thumb_id);

					// The menu array is stored as its JSON text in menu_config; cards without a
					// menu leave the column untouched on update.
					if (jsonObject.has("menu")) {
						JSONArray menu = jsonObject.getJSONArray("menu");
						menu.toString();
						values.put("menu_config", menu.toString());
					}
					// The app array is required for online cards. Each known name switches on one
					// has_ column, and names that match nothing are ignored.
					JSONArray app = jsonObject.getJSONArray("app");

					// Coupon flags combine by order: use_coupon_no_qr sets 1, use_coupon_with_qr
					// sets 2, and use_coupon_by_merchant adds 3 to the current value. So with_qr
					// followed by by_merchant gives 5, while by_merchant followed by with_qr gives
					// 2. Each point flag instead overwrites type_point, so the last one listed
					// wins, and with none listed type_point is not written.
					int couponType = 0;
					for (int appIndex=0;appIndex<app.length();appIndex++) {
						String appvalue = app.getString(appIndex);
						Log.d("mymy apps",appvalue);
						if (appvalue.contentEquals("comment")) {
							values.put("has_comment", one);
						} else if (appvalue.contentEquals("helpdesk")) {
							values.put("has_helpdesk", one);
						} else if (appvalue.contentEquals("shop")) {
							values.put("has_shop", one);
						} else if (appvalue.contentEquals("shop_buy")) {
							values.put("has_shop_buy", one);
						} else if (appvalue.contentEquals("coupon")) {
							values.put("has_coupon", one);
						} else if (appvalue.contentEquals("self_redeem_points")) {
							values.put("has_self_redeem", one);
						} else if (appvalue.contentEquals("enable_referrer")) {
							values.put("has_referer", one);
						} else if (appvalue.contentEquals("enable_plastic")) {
							values.put("has_plastic", one);
						} else if (appvalue.contentEquals("point")) {
							values.put("has_point", one);
						} else if (appvalue.contentEquals("credits")) {
							values.put("has_credits", one);
						} else if (appvalue.contentEquals("offlinepoint")) {
							values.put("has_offlinepoint", one);
						} else if (appvalue.contentEquals("commentpost")) {
							values.put("has_commentpost", one);
						} else if (appvalue.contentEquals("use_coupon_no_qr")) {
							couponType = 1;
						} else if (appvalue.contentEquals("use_coupon_with_qr")) {
							couponType = 2;
						} else if (appvalue.contentEquals("use_coupon_by_merchant")) {
							couponType = couponType+3;
						} else if (appvalue.contentEquals("use_point_no_qr")) {
							values.put("type_point", 0);
						} else if (appvalue.contentEquals("use_point_with_qr")) {
							values.put("type_point", one);
						} else if (appvalue.contentEquals("use_point_by_merchant")) {
							values.put("type_point", 2);
						}

					}
					values.put("type_coupon", couponType);
					// noti and hide arrive as Y or other text and are stored as 1 or 0. mnoti and
					// mhide are reset to 0 here, which is the value syncPendingCardUpdates treats
					// as having nothing to send for that card.
					int notitoform = 0;
					if (jsonObject.getString("noti").contentEquals("Y")) {
						notitoform = 1;
					}
					int cardtype = CardDatabase.UNSET;
					// card_type 0 marks an online card; the photo branch below writes 1.
					values.put("card_type", 0);
					values.put("noti",notitoform);
					values.put("mnoti",0);

					int hidetoform = 0;
					if (jsonObject.getString("hide").contentEquals("Y")) {
						hidetoform = 1;
					}

					values.put("hide",hidetoform);
					values.put("mhide",0);

					values.put("img_update", jsonObject.getString("img_updated"));

					// level_id and branch are optional. The text "null" from a JSON null is stored
					// as an empty string so the column never holds the word null.
					if (jsonObject.has("level_id")) {
						String level = jsonObject.getString("level_id");
						Log.d("mymy level", level);
						if (level == null || level.contentEquals("null")) {
							level = "";
						}
						Log.d("mymy level_id", level);
						values.put("level_id", level);
					}
					if (jsonObject.has("branch")) {
						String branch = jsonObject.getString("branch");
						Log.d("mymy branch", branch);
						if (branch == null || branch.contentEquals("null")) {
							branch = "";
						}
						Log.d("mymy branch", branch);
						values.put("branch", branch);
					}

				} else {
					Log.d("mymy  add photo", cardId);
					int cardtype = CardDatabase.UNSET;
					// card_type 1 marks a photo card, whose images come as an array of objects
					// rather than one base path.
					values.put("card_type",one);

					cardPhotoArray = jsonObject.getJSONArray("images");

					int lastpostition = cardPhotoArray.length()-1;
					Log.d("mymy_card photo",String.valueOf(lastpostition)+";");
					thumb_id = jsonObject.getString("images_thumb");

					// All image rows of the card are deleted at once through the resolver, while
					// the replacement inserts below only run when the batch is applied.
					resolver.delete(CardProvider.IMAGES_URI, "card_id like ?", new String[] {jsonObject.getString("card_id")});
					String image_id;
					String fid;
					JSONObject image;
					int defaultitem;
					int localId = 1;
					boolean haschecked=false;
					// The loop runs from the last image down to the first, and local_id counts up
					// from 1, so the last image in the array gets local_id 1 and the first gets
					// the highest number.
					for (int position = lastpostition; position >= 0; position--) {
						image = cardPhotoArray.getJSONObject(position);
						Log.d("mymy_card photo d", position+";"+image.getInt("thumb"));
						// The image URL carries the current token and uuid as query parameters.
						// image_id is the MD5 hex of that whole URL, so a new token gives every
						// image a new image_id on the next sync.
						img_url = ApiConfig.baseUrl + image.getString("path")+"?token="+token+"&uuid="+deviceUuid;

						image_id = md5(img_url);
						imageOrder = image.getInt("order");
						fid=image.getString("fid");
						defaultitem=image.getInt("thumb");

						ContentValues imageValues = new ContentValues();
						imageValues.put("card_id", jsonObject.getString("card_id"));
						imageValues.put("img_order", imageOrder);
						imageValues.put("img_url", img_url);
						imageValues.put("image_id", image_id);
						imageValues.put("status", "N");
						imageValues.put("fid",fid);
						imageValues.put("local_id",localId);
						localId++;

						// haschecked becomes true once any image visited so far was marked as
						// thumb. Because the loop runs backwards, position 0 is visited last, so
						// the fallback below can only fire there.
						if (defaultitem==1) {
							haschecked=true;
						}

						// the last image becomes the default one when none is marked as thumb
						if (position==0&&!haschecked) {
							// Example: images [a, b] with no thumb flag give b a defaultOrder of 0
							// and a a defaultOrder of 1. If b carried thumb 1, haschecked would
							// already be true and a would keep 0.
							defaultitem=1;
						}

						imageValues.put("defaultOrder",defaultitem);

						operations.add(ContentProviderOperation.newInsert(CardProvider.IMAGES_URI).withValues(imageValues).build());
					}
					// img_url is cleared so that a photo card's thumb_id can only come from
					// images_thumb, never from the last signed image URL.
					img_url=null;
				}
				// thumb_id must be longer than one character to be used. For online cards that is
				// always the crop path; for photo cards it is images_thumb, and an empty
				// images_thumb leaves the column unset.
				if (thumb_id!=null && thumb_id.length()>1) {
					values.put("thumb_id", thumb_id);
				} else if (img_url!=null && img_url.length()>1) {
					values.put("thumb_id", img_url);
				}
				values.put("name", jsonObject.getString("name"));

				// A inserts a new row; U updates the row whose card_id matches, so a U for a card
				// not stored locally changes nothing.
				if (status.contentEquals("A")) {
					operations.add(ContentProviderOperation.newInsert(carduri).withValues(values).build());
				} else {
					operations.add(ContentProviderOperation.newUpdate(carduri).withValues(values).withSelection("card_id like ?", new String[] {jsonObject.getString("card_id")}).build());
				}

			} else if (status.contentEquals("D")){
				// A D card only needs its id; its images rows are not removed here.
				operations.add(ContentProviderOperation.newDelete(carduri).withSelection("card_id like ?", new String[] {cardId}).build());
			}
		}
		Log.d("mymy addcards","end0");
		try {
			resolver.applyBatch("com.synera.cards.yaowarat", operations);
			// The highest "changed" value is saved only after the batch was applied, so cards from
			// a failed batch are fetched again on the next sync.
			saveLastChanged(lastChange);
		}  catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		Log.d("mymy addcards","end1");

	}

	/**
	 * Returns null when executeRequest produces no text or empty text, so every caller has to
	 * handle null. Text that is not a JSON object throws JSONException to the caller. The timing
	 * and URL are only logged.
	 */
	private JSONObject queryJson(String path, String[] keys, String[] values) throws JSONException {
        long startTime;
        String json;
        long endTime;

        startTime=System.currentTimeMillis();

        Log.d("jsonQuery:", baseUrl+path);

        json=executeRequest(baseUrl+path, buildRequestBody(path, keys, values));

        Log.d("jsonQuery2:", baseUrl+path);

        Log.d("mymy rawjson",";"+json);
        JSONObject myjsonObjectResult=null;

        // A reply whose msg is Access Denied removes every account of the app's type.
        // getAccountToken then falls back to the local token alone, and requestAccountSync finds
        // no account to sync.
        if (json!=null&&!json.isEmpty()) {
			myjsonObjectResult = new JSONObject(json);
			// A reply without a msg key throws inside this inner try and is only logged, so the
			// parsed object is still returned to the caller.
			try {
				String msg=myjsonObjectResult.getString("msg");
				if (msg!=null&&msg.equalsIgnoreCase("Access Denied")) {
					AccountManager accountManager = AccountManager.get(context);
					Account[] accounts = accountManager.getAccountsByType(
							context.getResources().
									getString(R.string.account_type));
					for (int i=0;i<accounts.length;i++) {
						accountManager.removeAccount(accounts[i], null, null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        endTime=System.currentTimeMillis();

        Log.d("jsonQuerytime:", baseUrl + path+";"+(endTime - startTime));
        return myjsonObjectResult;
    }

	/**
	 * Builds one of three bodies: a form for ordinary paths, a multipart body for the card comment
	 * and feed update paths, and a plain form of only the common fields when keys or values are
	 * null or values is empty. queryString mirrors the form fields only for the debug log, with
	 * the token masked.
	 */
	private RequestBody buildRequestBody(String path, String[] keys, String[] values) {
		StringBuilder queryString = new StringBuilder("?");
		Log.d("mymy param", path);
		RequestBody body;
		// values.length must be above zero, so a call with empty arrays, such as getUid's, takes
		// the last branch and sends only token, uuid, locale and version.
		if (keys != null && values != null && values.length > 0) {
			int len = values.length;
			// comment and feed updates may carry an image, so they are sent as multipart
			if (!path.contains("/v2_add_card_comment") && !path.contains("/v2_update_feed")) {
				FormBody.Builder formBuilder = new FormBody.Builder();
				for (int i = 0; i < len; i++) {
					queryString.append(keys[i]);
					queryString.append("=");
					queryString.append(values[i]);
					queryString.append("&");
					Log.d("mymy param", keys[i] + ";" + values[i]);
					// A null value drops its key from the form but still appears in the logged
					// query string. Positions never shift, so a null in the middle does not move
					// later values onto other keys.
					if (values[i] != null) {
						formBuilder.add(keys[i], values[i]);
					}
				}
				// Only the exact path text login skips the token and uuid. login passes that text
				// without a leading slash and already sends uuid among its own keys; every other
				// caller passes a path starting with a slash.
				if (!path.contentEquals("login")) {
					String token = getToken();
					if (token != null) {
						formBuilder.add("token", token);
						queryString.append("token=");
						queryString.append("***");
						queryString.append("&");
						Log.d("mymy param", "token;***");
					}
					formBuilder.add("uuid", getUuid());
					queryString.append("uuid=");
					queryString.append(getUuid());
					queryString.append("&");
					Log.d("mymy param", "uuid;" + getUuid());
				}
				// locale and version are added to every form body, including the login one, after
				// the caller's own fields.
				queryString.append("locale=").append(AppUtils.getLanguageCode(context)).append("&").append("version=")
						.append(AppUtils.getAppVersionName(context)).append("&");
				Log.d("mymy queryString:", baseUrl + path + queryString);
				formBuilder.add("locale", AppUtils.getLanguageCode(context));
				formBuilder.add("version", AppUtils.getAppVersionName(context));
				body = formBuilder.build();
			} else {
				MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
				multipartBuilder.setType(MultipartBody.FORM);
				for (int i = 0; i < len; i++) {
					if (values[i] != null) {
						// An image value is a local file path. The file itself is attached as an
						// image/jpg part named image, and a null image value is skipped like any
						// other null.
						if (keys[i].equalsIgnoreCase("image")) {
							multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"image\""),
									RequestBody.create(MediaType.parse("image/jpg"), new File(values[i])));
							multipartBuilder.addFormDataPart("image", values[i], RequestBody.create(MediaType.parse("image/jpg"), new File(values[i])));
						} else {
							multipartBuilder.addFormDataPart(keys[i], values[i]);
						}
					}
				}
				// The multipart body gets the token only when one is known, but always the uuid,
				// locale and version.
				if (getToken() != null) multipartBuilder.addFormDataPart("token", getToken());
				multipartBuilder.addFormDataPart("uuid", getUuid());
				multipartBuilder.addFormDataPart("locale", AppUtils.getLanguageCode(context));
				multipartBuilder.addFormDataPart("version", AppUtils.getAppVersionName(context));
				body = multipartBuilder.build();
			}
		} else {
			// Taken when keys or values are null or values is empty; no caller field is sent at
			// all.
			FormBody.Builder formBuilder = new FormBody.Builder();
			if (getToken() != null) {
				formBuilder.add("token", getToken());
			}
			formBuilder.add("uuid", getUuid());
			formBuilder.add("locale", AppUtils.getLanguageCode(context));
			formBuilder.add("version", AppUtils.getAppVersionName(context));
			body = formBuilder.build();
		}
		return body;
	}

    /**
     * Hashes the UTF-8 bytes with MD5 and writes each byte as two lowercase hex digits, so a
     * result is always 32 characters long. It returns null only if MD5 or UTF-8 are not available.
     */
    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            // b & 0xFF turns a signed byte into 0 to 255 before formatting, so byte -1 prints as
            // ff and byte 10 as 0a.
            for (byte b : messageDigest)
                hexString.append(String.format("%02x", b & 0xFF));
            return hexString.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Builds a 7-bit day mask with Monday as bit 0 up to Sunday as bit 6. Unknown names and
	 * repeated days change nothing. Example: MON, WED and SUN give 1 + 4 + 64 = 69, and all seven
	 * days give 127.
	 */
	private int weekDaysMask(JSONArray values) throws JSONException{
		int len = values.length();
        int i;

        int weekdaysvalue = 0;
		for (i=0;i<len;i++) {
			String value = values.getString(i);
			if (value.contentEquals("MON")) {
				weekdaysvalue |= 1;
	        } else if (value.contentEquals("TUE")){
	        	weekdaysvalue |= 2;
	        } else if (value.contentEquals("WED")){
	        	weekdaysvalue |= 4;
	        } else if (value.contentEquals("THU")) {
	        	weekdaysvalue |= 8;
	        } else if (value.contentEquals("FRI")) {
	        	weekdaysvalue |= 16;
	        } else if (value.contentEquals("SAT")) {
	        	weekdaysvalue |= 32;
	        } else if (value.contentEquals("SUN")) {
	        	weekdaysvalue |= 64;
	        }
		}
		return weekdaysvalue;

	}
	/**
	 * Defaults to true when the key was never written. syncCards writes false after a successful
	 * cards fetch, and setNewLoginFlag can write either value.
	 */
	public static boolean isNewLogin(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getBoolean("isnewlogin", true);

	}

	/**
	 * The first call copies ANDROID_ID into the muuid preference; later calls return the stored
	 * copy even if ANDROID_ID changes. It is static so the uuid can be read without a client.
	 */
	public static String getDeviceUuid(Context context) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String myUUID = settings.getString("muuid", null);
		if (myUUID == null) {
			myUUID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putString("muuid", myUUID);
			editor.commit();

		}
		return myUUID;
	}

	/**
	 * 1 selects the comment feed table, 2 the coupon feed table, and any other value the general
	 * feed table. getFeeds pairs this with taskTypeName, which names the same three cases comment,
	 * coupon and default.
	 */
	private Uri getAppTaskUri(int type) {
		Log.d("mymy checktask apps geturi", type + ";");
		if (type != 1) {
			if (type != 2) {
				return CardProvider.FEEDS_URI;
			}
			return CardProvider.COUPON_FEEDS_URI;
		}
		return CardProvider.COMMENT_FEEDS_URI;
	}

    /**
     * Fetches the card list, passes it to addCards, then rewrites the nears order and the
     * unread_feeds count on every stored card. It returns false on any exception and true when the
     * try finished, which includes a null reply from queryJson, since that case skips all
     * processing.
     */
    public Boolean syncCards() {
        Uri mCardUri = CardProvider.CARDS_URI;
        // newsync defaults to true, so a fresh install or a new login sends update 0 and receives
        // every card.
        boolean newsync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("newsync", true);
        int changedTS = 0;
        if (!newsync) {
            changedTS = PreferenceManager.getDefaultSharedPreferences(context).getInt("lastchanged", 0);
        }
        Log.d("mymy getChards changed", ":" + changedTS);
        JSONObject json;
        try {
            double lat = AppUtils.getSavedLatitude(context);
            double lon = AppUtils.getSavedLongitude(context);
            // Coordinates above 900 stand for no known location. The one-value array then sends
            // only update, because buildRequestBody stops at the length of the value array.
            if (!(lat > 900) && !(lon > 900))
                json = queryJson("/v2_get_cards", cardsParams, new String[]{"" + changedTS, "" + lat, "" + lon});
            else
                json = queryJson("/v2_get_cards", cardsParams, new String[]{"" + changedTS});

            if (json != null) {
                JSONArray cdList = json.getJSONArray("cards");

                // The saved stamp is passed as the starting lastChange, so addCards can only raise
                // it. On a full sync it starts from 0.
                addCards(cdList, getSessionToken(), changedTS);

                // Cleared only after addCards returned without throwing; a JSONException in
                // addCards leaves the flag as it was.
                setNewLoginFlag(false);
                JSONObject nears = json.getJSONObject("near");
                Iterator its = nears.keys();
                // Nearby cards get rising values from the lowest int so that they sort first, in server order
                int o = Integer.MIN_VALUE;
                // Every card is first reset to nears 0 with a null selection, so cards missing
                // from the near object fall back to 0 and sort after the listed ones.
                ContentValues valuesreset = new ContentValues();
                valuesreset.put("nears", 0);
                resolver.update(mCardUri, valuesreset, null, null);
                while (its.hasNext()) {
                    String key = (String) its.next();
                    ContentValues values = new ContentValues();
                    // Example: near keys a then b give a the value Integer.MIN_VALUE and b the
                    // value Integer.MIN_VALUE plus 1.
                    values.put("nears", o++);
                    resolver.update(mCardUri, values, "card_id like ?", new String[]{key});
                }

                // unread_feeds uses the same reset-then-set pattern. Example: unread_feeds {"OL5":
                // 3} sets card OL5 to 3 and every other card to 0.
                JSONObject unreadCounts = json.getJSONObject("unread_feeds");
                Iterator uit = unreadCounts.keys();
                ContentValues valuesreset1 = new ContentValues();
                valuesreset1.put("unread_feeds", 0);
                resolver.update(mCardUri, valuesreset1, null, null);
                while (uit.hasNext()) {
                    String cardId = (String) uit.next();
                    int count = unreadCounts.getInt(cardId);
                    ContentValues values = new ContentValues();
                    values.put("unread_feeds", count);
                    resolver.update(mCardUri, values, "card_id like ?", new String[]{cardId});
                }
            }
        } catch (JSONException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        // newsync is cleared only when the try finished without an exception, so a failed full
        // sync is tried again as a full sync.
        if (newsync) AppUtils.setNewSync(context, false);

        return true;

    }

    /**
     * With more than one category stored locally, it only recounts each category's cards and
     * returns the local ids without calling the server. Otherwise it fetches the category list,
     * upserts each entry with its card count, and returns the ids in server order. It returns null
     * when there is no reply or the reply cannot be parsed.
     */
    public String[] syncStoreCategories() {
        String[] resultArray = null;
        Cursor cursor = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"cat_id"}, null, null, null);
        // getCount() must be above 1, so a table with exactly one category is treated like an
        // empty one and the list is fetched from the server.
        if (cursor != null && cursor.getCount() > 1) {
            resultArray = new String[cursor.getCount()];
            ContentValues contentValues = new ContentValues();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            int counter = 0;
            while (cursor.moveToNext()) {
                String catid = cursor.getString(0);
                resultArray[counter++] = catid;
                Cursor cardsCat = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "cat_id" + " LIKE ?", new String[]{catid}, null);
                contentValues.put("numcard", cardsCat.getCount());
                cardsCat.close();
                operations.add(ContentProviderOperation.newUpdate(CardProvider.CATEGORIES_URI).withValues(contentValues).withSelection("cat_id" + " LIKE ?", new String[]{catid}).build());
            }
            try {
                resolver.applyBatch("com.synera.cards.yaowarat", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        if (resultArray == null) {
            Uri uri = CardProvider.CATEGORIES_URI;
            JSONObject json;
            try {
                json = queryJson("/v2_get_store_categories", null, null);
                if (json == null) return resultArray;
                JSONArray cdList = json.getJSONArray("categories");
                // The loop runs from the last category down but writes resultArray[i], so the
                // returned ids keep the server order.
                int i = cdList.length() - 1;
                ContentValues values = new ContentValues();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                resultArray = new String[cdList.length()];
                for (; i >= 0; i--) {

                    JSONObject json_data = cdList.getJSONObject(i);
                    String catid = json_data.getString("cat_id");
                    resultArray[i] = json_data.getString("cat_id");
                    values.put("cat_id", json_data.getString("cat_id"));
                    values.put("name", json_data.getString("name"));
                    values.put("name_th", json_data.getString("name_th"));
                    Cursor cardsCat = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id"}, "cat_id" + " LIKE ?", new String[]{json_data.getString("cat_id")}, null);
                    if (cardsCat != null) {
                        values.put("numcard", cardsCat.getCount());
                        cardsCat.close();
                    }

                    // A separate query per category decides between insert and update, so repeated
                    // calls keep one row per cat_id.
                    Cursor localCat = resolver.query(uri, new String[]{"cat_id"}, "cat_id" + " LIKE ?", new String[]{catid}, null);
                    if (localCat == null || localCat.getCount() <= 0) {
                        if (localCat != null)
                            localCat.close();
                        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                    } else {
                        operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("cat_id" + " LIKE ?", new String[]{catid}).build());
                        localCat.close();
                    }

                }
                resolver.applyBatch("com.synera.cards.yaowarat", operations);
            } catch (JSONException e) {
                return null;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return resultArray;

    }

    /**
     * On code 200 it stores the coupon in the coupon feed table and returns its list field under
     * data with status true. Other codes return status false with the server msg and code. A null
     * reply raises NullPointerException at json.getInt, which is caught and reported as status
     * false.
     */
    public Bundle fetchCouponDetail(String cardId, String couponId) {
        JSONObject json;
        Bundle payload = new Bundle();

        try {
            json = queryJson("/v3_get_coupon_detail", couponParams, new String[]{cardId, couponId});
            int code = json.getInt("code");
            if (code == 200) {
                payload.putBoolean("status", true);
                json = json.getJSONObject("data");

                String sourceId = json.getString("source_id");
                // created is read only so that a coupon without it throws here and the whole call
                // is reported as status false.
                json.getInt("created");

                Uri destUri = CardProvider.COUPON_FEEDS_URI;

                // parseCoupon stores source_id as feed_id, so the update below matches the row
                // this coupon was saved under earlier.
                ContentValues feedValues = parseCoupon(json, cardId);
                resolver.update(destUri, feedValues, "feed_id like ?", new String[]{sourceId});
                resolver.insert(destUri, feedValues);
                payload.putString("data", json.getString("list"));
            } else {
                payload.putBoolean("status", false);
                payload.putString("MSG", json.getString("msg"));
                payload.putInt("code", code);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            payload.putBoolean("status", false);
            payload.putString("MSG", e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            payload.putBoolean("status", false);
            payload.putString("MSG", e.getMessage());
        }
        return payload;
    }

    /**
     * Writes isnewlogin synchronously; isNewLogin reads it back with a default of true.
     */
    public void setNewLoginFlag(boolean isNewLogin) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d("mymy recieve", "setisnew:" + isNewLogin);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isnewlogin", isNewLogin);
        editor.commit();
    }

    /**
     * Loads one page of coupons for a card into the table chosen by valid: 0 all, 1 valid, 2
     * invalid. For 1 and 2 the coupons are also written into the all-coupons table. On the first
     * page it first unlikes coupons marked D locally. It returns length and the next offset as to,
     * with status true.
     */
    public Bundle syncFeeds(String cardId, long offset, int valid) {
        CardDatabase.getInstance(context).getWritableDatabase().getVersion();
        Bundle payload = new Bundle();
        JSONObject json = null;
        Uri contentUri = CardProvider.COUPON_FEEDS_URI;
        // The valid and invalid lists are also written to the list of all coupons
        boolean mirrorUri = true;

        switch (valid) {
            case 1:
                contentUri = CardProvider.VALID_COUPON_FEEDS_URI;
                break;
            case 2:
                contentUri = CardProvider.INVALID_COUPON_FEEDS_URI;
                break;
            default:
                mirrorUri = false;
                break;
        }
        // Only a first-page request pushes the pending deletions; later pages skip this step.
        if (offset <= 0) {
            // Coupons marked deleted locally are unliked on the server before the first page loads
            try {
                // Each coupon marked D for this card is sent through unlikeFeed. Any failure in
                // this step is swallowed so that the fetch below still runs.
                Cursor cFeeds = resolver.query(contentUri, new String[]{"card_id", "feed_id"}, "card_id" + " like ? and status = 'D'", new String[]{cardId}, "created desc");
                if (cFeeds != null) {
                    Log.d("mymy getFeeds has delete", cFeeds.getCount() + "");
                    while (cFeeds.moveToNext()) {
                        cFeeds.getString(cFeeds.getColumnIndex("card_id"));
                        String feedid = cFeeds.getString(cFeeds.getColumnIndex("feed_id"));
                        unlikeFeed(feedid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The first page is always requested from offset 0
            switch (valid) {
                case 0:
                    json = queryJson("/v3_get_coupons", cardListParams, new String[]{cardId, "", String.valueOf(Math.max(offset, 0))});
                    break;
                case 1:
                    json = queryJson("/v3_get_coupons", cardListParams, new String[]{cardId, "V", String.valueOf(Math.max(offset, 0))});
                    break;
                case 2:
                    json = queryJson("/v3_get_coupons", cardListParams, new String[]{cardId, "I", String.valueOf(Math.max(offset, 0))});
                    break;
            }

        } catch (JSONException e) {
            payload.putBoolean("status", false);
            payload.putString("MSG", e.getMessage());
            return payload;
        }

        if (json == null) {
            payload.putBoolean("status", false);
            payload.putString("MSG", context.getString(com.synera.cards.yaowarat.R.string.MSG_NETWORK_ERROR));
            return payload;
        }
        try {
            String msg = json.getString("msg");
            // A reply without code counts as 200, so only an explicit non-200 code is reported as
            // a failure.
            int code = json.has("code") ? json.getInt("code") : 200;
            if (code == 200) {
                int feedCount = 0;
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
                ContentValues values = new ContentValues();

                if (json.has("data")) {
                    JSONArray feeds = json.getJSONArray("data");

                    feedCount = feeds.length();

                    // Stored rows are cleared only when offset is exactly 0 and the page holds
                    // coupons, so a first page that comes back empty keeps the old list. When the
                    // reply has no data at all, the else branch below clears the list on offset 0.
                    if (offset == 0 && feedCount > 0) {
                        resolver.delete(contentUri, "card_id like ?", new String[]{cardId});
                    }
                    // Example: offset 20 with a page of 10 coupons returns to = 30, which the
                    // caller passes back as the next offset.
                    offset += feedCount;
                    for (int i = 0; i < feedCount; i++) {
                        JSONObject feed = feeds.getJSONObject(i);
                        values.put("card_id", cardId);
                        String sourceId = feed.getString("source_id");
                        feed.getInt("created");
                        values = parseCoupon(feed, cardId);
                        // Each coupon queues an update by feed_id followed by an insert of the
                        // same values.
                        cpo.add(ContentProviderOperation.newUpdate(contentUri).withSelection("feed_id" + " like ?", new String[]{sourceId}).withValues(values).build());
                        cpo.add(ContentProviderOperation.newInsert(contentUri).withValues(values).build());
                        if (mirrorUri) {
                            cpo.add(ContentProviderOperation.newUpdate(CardProvider.COUPON_FEEDS_URI).withSelection("feed_id" + " like ?", new String[]{sourceId}).withValues(values).build());
                            cpo.add(ContentProviderOperation.newInsert(CardProvider.COUPON_FEEDS_URI).withValues(values).build());
                        }
                    }
                }else{
                    if(offset == 0)
                        resolver.delete(contentUri, "card_id like ?", new String[]{cardId});
                }

                resolver.applyBatch("com.synera.cards.yaowarat", cpo);
                if (mirrorUri)
                    resolver.applyBatch("com.synera.cards.yaowarat", cpo);
                resolver.notifyChange(contentUri, null);
                payload.putInt("length", feedCount);
                payload.putLong("to", offset);
                payload.putBoolean("status", true);
                payload.putString("MSG", "OK");
                payload.putInt("code", code);
                return payload;
            } else {
                payload.putBoolean("status", false);
                payload.putString("MSG", msg);
                payload.putInt("code", code);
                return payload;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            payload.putBoolean("status", false);
            payload.putString("MSG", e.getMessage());
            return payload;
        }
        // Reached only when a provider batch throws; the bundle then carries the valid type with
        // status false.
        payload.putInt("valid", valid);
        payload.putBoolean("status", false);
        payload.putString("MSG", "No Connection");
        return payload;
    }

    /**
     * Asks the server to rebuild the cart from an earlier order and fills a CartUpdateResponse the
     * same way getOrderDetail and placeOrder do. With no status in data the cart counts as empty:
     * status true with no payment methods and no customer detail. A null reply raises
     * NullPointerException, which is reported as No Connection.
     */
    public CartUpdateResponse reorderCart(String cardId, String orderId) {
        CartUpdateResponse updateResult = new CartUpdateResponse();

        try {
            JSONObject json = queryJson("/v2_shop_reorder", orderIdKeys, new String[]{cardId, orderId});
            updateResult.code = json.getInt("code");
            if (updateResult.code == 200) {
                JSONObject jsonCard = json.getJSONObject("data");
                if (jsonCard.has("status")) {
                    updateResult.status_cart = jsonCard.getString("status");
                    updateResult.status_name = jsonCard.getString("status_name");
                    updateResult.status_remark = jsonCard.getString("status_remark");
                    updateResult.total_price = (float) jsonCard.getDouble("total_price");
                    updateResult.currency = jsonCard.getString("currency");
                    updateResult.noted = jsonCard.getString("noted");
                    updateResult.id = jsonCard.getString("id");
                    updateResult.updated = jsonCard.getLong("updated");
                    updateResult.card_id = jsonCard.getString("card_id");
                    updateResult.status = true;
                    updateResult.paymentMethods = getPaymentMethods(jsonCard);

                    updateResult.payment_method = jsonCard.getString("payment_method");
                    // A missing or "null" payment method from the server is replaced by the first
                    // active method after sorting by weight, or else by the first listed one.
                    updateResult.payment_method = selectPaymentId(updateResult.payment_method, updateResult.paymentMethods);

                    updateResult.shipmentMethods = getShipmentMethods(jsonCard);
                    updateResult.shipment_address = jsonCard.getString("shipping_address");
                    updateResult.shipment_fee = jsonCard.getDouble("shipping_fee");
                    updateResult.shipment_name = jsonCard.getString("shipping_name");
                    updateResult.shipment_method = jsonCard.getString("shipping_method");
                    // The shipping method choice follows the same rule as the payment method,
                    // using the sorted shipment list.
                    updateResult.shipment_method = selectShipmentId(updateResult.shipment_method, updateResult.shipmentMethods);

                    updateResult.customerDetail = parseCustomerDetail(jsonCard);
                    updateResult.orders = parseOrders(jsonCard);

                } else {
                    updateResult.status = true;
                    updateResult.paymentMethods = null;
                    updateResult.customerDetail = null;
                }
            } else {
                updateResult.status = false;
                updateResult.msg = json.getString("msg");
            }
        } catch (JSONException e) {
            updateResult.status = false;
            updateResult.msg = "No Connection";
            e.printStackTrace();
        } catch (NullPointerException e) {
            updateResult.status = false;
            updateResult.msg = "No Connection";
            e.printStackTrace();
        }

        return updateResult;
    }

    /**
     * Unlike most methods here, it lets JSONException reach the caller, and a null reply fails
     * with NullPointerException at json.getInt. The phone number is the only field sent besides
     * the common ones.
     */
    public Bundle fetchCreditsByPromptPay(String phonenumber) throws JSONException {
        Bundle bundle = new Bundle();
        JSONObject json = queryJson("/v2_get_credits_by_promptpay", promptPayParams, new String[]{phonenumber});

        int code = json.getInt("code");
        String msg = json.getString("msg");
        bundle.putInt("code", code);
        bundle.putString("msg", msg);

        // Codes 200 and 252 both carry the first credit of the data array, but only 200 sets
        // status true. So a 252 reply returns the credit details with status false.
        if(code == 200 || code == 252){
             JSONObject data = json.getJSONArray("data").getJSONObject(0);

            String cdid = data.getString("cdid");
            String cardId = data.getString("card_id");
            String creditName = data.getString("credit_name");
            String creditUnit = data.getString("credit_unit");

            bundle.putString("cdid", cdid);
            bundle.putString("card_id", cardId);
            bundle.putString("credit_name", creditName);
            bundle.putString("credit_unit", creditUnit);
        }
        bundle.putBoolean("status", (code == 200)?true:false);

        return bundle;
    }

    /**
     * Refreshes the card detail and sends pending card changes before subscribing. A password is
     * sent as its MD5 hex, and without one only card_id is sent. It returns Success after marking
     * the card subscribed locally, the server msg for other replies, and null on any failure,
     * including a null reply.
     */
    public String subscribeOnlineCard(String cardId, String cardPass) {
        fetchOnlineCardDetail(cardId);
        syncPendingCardUpdates();
        try {
            JSONObject json;
            if (cardPass != null) {
                json =
                        queryJson("/v2_subscribe_online_card", cardPassParams,
                                new String[]{cardId, md5(cardPass)});
            } else {
                json = queryJson("/v2_subscribe_online_card", cardPassParams, new String[]{cardId});
            }
            String msg = json.getString("msg");
            if (msg.contentEquals("Success")) {
                markSubscribed(cardId);
                return json.getString("msg");
            } else if (msg.contentEquals("Request payment")) {
                // Example: a Request payment reply with code 49 returns sms49, which tells the
                // caller that payment by SMS is needed.
                return "sms" + json.getString("code");
            }
            return json.getString("msg");
        } catch (JSONException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the key array by whether type is given, so the keyword lines up. With a type it
     * sends card_id, offset, category and keyword; without one it sends card_id, offset and
     * keyword. An empty keyword is dropped by passing a shorter array, and id travels as the
     * offset. cardCode reaches parseProductResponse as its accountId argument.
     */
    public Response<ArrayList<Order>> fetchCreditProducts(
            String cardId,
            String cardCode,
            boolean shipping,
            long id, String keyword, String type) {
        Response<ArrayList<Order>> response = new Response<>();
        try {
            JSONObject json = null;
            if (type != null && !type.isEmpty()) {
                if (keyword != null && !keyword.isEmpty()) {
                    json = queryJson("/v2_get_credit_products", cardCategoryParams, new String[]{cardId, String.valueOf(id), type, keyword});
                } else {
                    json = queryJson("/v2_get_credit_products", cardCategoryParams, new String[]{cardId, String.valueOf(id), type});
                }

            } else {
                if (keyword != null && !keyword.isEmpty()) {
                    json = queryJson("/v2_get_credit_products", searchKeys, new String[]{cardId, String.valueOf(id), keyword});
                } else {
                    json = queryJson("/v2_get_credit_products", searchKeys, new String[]{cardId, String.valueOf(id)});
                }

            }
            // Any exception, including a NumberFormatException from a product price or a null
            // reply, becomes status false with the network error message.
            response = parseProductResponse(cardId, cardCode, shipping, json);
        } catch (Exception e) {
            response.status = false;
            response.msg = context.getString(com.synera.cards.yaowarat.R.string.MSG_NETWORK_ERROR);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same update as updateSubscription with Y, plus a log of the affected row count. A count of 0
     * means the online card row was not stored yet.
     */
    public void markSubscribed(String cardId) {
        ContentValues values = new ContentValues();
        values.put("subscribed", "Y");
        int num = resolver.update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?",
                new String[]{cardId});
        Log.d("mymy update subscriptiononlineCard", "num=" + num);
        resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
    }

    /**
     * Fetches one order, with the scanned qr text, and fills the same fields as the cart calls
     * plus tracking_number and tracking_url.
     */
    public CartUpdateResponse getOrderDetail(final String cardId, final String orderId, final String qrcodedata) {

        CartUpdateResponse responseDetail = new CartUpdateResponse();
        try {
            JSONObject jobj = queryJson("/v2_shop_getorderdetail", this.orderDetailParams, new String[]{cardId, orderId, qrcodedata});
            // A null reply from queryJson fails here with NullPointerException, which the second
            // catch reports as "No Connection".
            responseDetail.code = jobj.getInt("code");
            if (responseDetail.code == 200) {
                JSONObject dataObj = jobj.getJSONObject("data");
                if (dataObj.has("status")) {
                    responseDetail.status_cart = dataObj.getString("status");
                    responseDetail.status_name = dataObj.getString("status_name");
                    responseDetail.status_remark = dataObj.getString("status_remark");
                    responseDetail.total_price = (float) dataObj.getDouble("total_price");
                    responseDetail.currency = dataObj.getString("currency");
                    responseDetail.noted = dataObj.getString("noted");
                    responseDetail.id = dataObj.getString("id");
                    responseDetail.updated = dataObj.getLong("updated");
                    responseDetail.card_id = dataObj.getString("card_id");
                    responseDetail.status = true;
                    responseDetail.paymentMethods = this.getPaymentMethods(dataObj);
                    responseDetail.payment_method = selectPaymentId(dataObj.getString("payment_method"), responseDetail.paymentMethods);

                    responseDetail.shipmentMethods = this.getShipmentMethods(dataObj);
                    responseDetail.shipment_address = dataObj.getString("shipping_address");
                    responseDetail.shipment_fee = dataObj.getDouble("shipping_fee");
                    responseDetail.shipment_name = dataObj.getString("shipping_name");
                    // Both tracking fields are required. A reply without either throws
                    // JSONException, and the whole result then reports No Connection.
                    responseDetail.tracking_number = dataObj.getString("tracking_number");
                    responseDetail.tracking_url = dataObj.getString("tracking_url");
                    responseDetail.shipment_method = selectShipmentId(dataObj.getString("shipping_method"), responseDetail.shipmentMethods);

                    responseDetail.customerDetail = this.parseCustomerDetail(dataObj);
                    responseDetail.orders = this.parseOrders(dataObj);
                } else {
                    responseDetail.status = true;
                    responseDetail.paymentMethods = null;
                    responseDetail.customerDetail = null;
                }
            } else {
                responseDetail.status = false;
                responseDetail.msg = jobj.getString("msg");
            }
        } catch (JSONException e) {
            responseDetail.status = false;
            responseDetail.msg = "No Connection";
            e.printStackTrace();
        } catch (NullPointerException e2) {
            responseDetail.status = false;
            responseDetail.msg = "No Connection";
            e2.printStackTrace();
        }

        return responseDetail;
    }

    /**
     * status follows whether code is 200, but the data array is parsed whatever the code. With no
     * data the list is empty and size is 0. Any exception, a null reply included, sets status
     * false with No Connection.
     */
    public Response<List<CartOrder>> getOrders(final String cardId) {
        final Response<List<CartOrder>> response = new Response<List<CartOrder>>();
        try {
            JSONObject jobj = this.queryJson("/v2_shop_getorders", this.cardIdParams, new String[]{cardId});
            response.status = (jobj.getInt("code") == 200);
            response.msg = jobj.getString("msg");
            if (jobj.has("data")) {
                JSONArray a = jobj.getJSONArray("data");
                int len = a.length();
                List<CartOrder> orders = new ArrayList<CartOrder>();
                for (int i = 0; i < len; ++i) {
                    JSONObject dataObj = a.getJSONObject(i);
                    CartOrder order = new CartOrder();
                    order.id = dataObj.getString("id");
                    order.update_date = dataObj.getLong("update_date");
                    order.status = dataObj.getString("status");
                    order.status_name = dataObj.getString("status_name");
                    order.image = dataObj.getString("image");
                    order.price = (float) dataObj.getDouble("price");
                    orders.add(order);
                }
                response.data = orders;
                response.size = orders.size();
            } else {
                response.data = new ArrayList<CartOrder>();
                response.size = 0;
            }
        } catch (Exception e) {
            response.status = false;
            response.msg = "No Connection";
            e.printStackTrace();
        }
        return response;
    }

    /**
     * filter is left out when null or empty by sending a one-element value array. The raw reply,
     * or null when there is no reply, goes back to the caller.
     */
    public JSONObject getPoint(String card_id, String filter) throws JSONException {
        String[] values;
        if (filter != null && !filter.isEmpty()) {
            values = new String[]{card_id, filter};
        } else {
            values = new String[]{card_id};
        }
        return this.queryJson("/v2_get_point", CARD_FILTER_KEYS, values);
    }

    /**
     * Returns the shop categories on code 200, with status true even when data is absent. Any
     * exception, including the NullPointerException from a null reply, becomes status false with
     * No Connection.
     */
    public Response<List<ShopCategory>> getProductCategories(final String cardId) {
        final Response<List<ShopCategory>> response = new Response<List<ShopCategory>>();
        try {
            final JSONObject jobj = this.queryJson("/v2_shop_productcategory", this.cardIdParams, new String[]{cardId});
            if (jobj.getInt("code") == 200) {
                response.status = true;
                response.msg = jobj.getString("msg");
                if (jobj.has("data")) {
                    final JSONArray a = jobj.getJSONArray("data");
                    final List<ShopCategory> categories = new ArrayList<ShopCategory>(a.length());
                    for (int i = 0; i < a.length(); ++i) {
                        final JSONObject dataObj = a.getJSONObject(i);
                        final ShopCategory category = new ShopCategory();
                        category.id = dataObj.getString("id");
                        category.name = dataObj.getString("name");
                        category.product_count = dataObj.getString("product_count");
                        category.thumbnail = dataObj.getString("thumbnail");
                        categories.add(category);
                    }
                    response.data = categories;
                }
            } else {
                response.status = false;
                response.msg = jobj.getString("msg");
            }
        } catch (Exception e) {
            response.status = false;
            response.msg = "No Connection";
        }
        return response;
    }

    /**
     * Products from this call default to buyable and carry an empty account id. Any exception, a
     * null reply included, gives status false with No Connection.
     */
    public Response<ArrayList<Order>> getProductsForYou(String card_id, int offset) {
        try {
            JSONObject jobj = this.queryJson("/v2_get_products_foryou", this.cardOffsetParams, new String[]{card_id, String.valueOf(offset)});
            return parseProductResponse(card_id, "", true, jobj);
        } catch (Exception e) {
            e.printStackTrace();
            Response<ArrayList<Order>> response_products = new Response<>();
            response_products.status = false;
            response_products.msg = "No Connection";
            return response_products;
        }
    }

    /**
     * Reads the card's name from the local online card table first, so each reward carries it; the
     * name is empty when the card is not stored. It returns null on no reply, a non-200 code or a
     * parse error, and a possibly empty list on code 200.
     */
    public ArrayList<Rewards> getRewards(String cardId) {

        ContentResolver resolver = this.resolver;
        Uri selfUri = CardProvider.CARDS_ONLINE_URI;

        String rw_cards[] = new String[]{"name"};
        String[] rw_ids = new String[]{
                cardId
        };
        // The id is matched with LIKE against the online card table's _id.
        Cursor cardCursor = resolver.query(selfUri, rw_cards, "_id like ?", rw_ids, null);
        String cardName = "";
        if ((cardCursor != null) && (cardCursor.getCount() > 0)) {
            cardCursor.moveToFirst();
            cardName = cardCursor.getString(0);
        }
        if (cardCursor != null) {
            cardCursor.close();
        }
        ArrayList<Rewards> rewards_result = null;
        JSONObject jobj = null;
        try {
            jobj = this.queryJson("/v2_get_rewards", cardIdParams, new String[]{cardId});
            if (jobj == null) return null;
            int code = jobj.getInt("code");
            if (code == 200) {
                ArrayList<Rewards> rewards = new ArrayList<Rewards>();
                if (jobj.has("data")) {
                    JSONArray a = jobj.getJSONArray("data");
                    int len = a.length();
                    for (int i = 0; i < len; ++i) {
                        JSONObject dataObj = a.getJSONObject(i);
                        Rewards reward = new Rewards();
                        reward.card_id = dataObj.getString("card_id");
                        reward.display_amount = dataObj.getString("display_amount");
                        reward.start_date = dataObj.getLong("start_date");
                        reward.expire_date = dataObj.getLong("expire_date");
                        reward.image_path = dataObj.getString("image_path");
                        reward.name = dataObj.getString("name");
                        reward.priority = dataObj.getInt("priority");
                        reward.use_point = dataObj.getInt("point_amount");
                        reward.remark = dataObj.getString("remark");
                        reward.reward_id = dataObj.getString("reward_id");
                        reward.card_name = cardName;
                        rewards.add(reward);
                    }
                }
                rewards_result = rewards;
                return rewards_result;
            }
        } catch (JSONException e) {
        }
        return rewards_result;
    }

    /**
     * Returns one OnlineCard per entry with order set to its index plus offset, or null on no
     * reply or any error. The four inputs decide both the value array and the key array, and the
     * two choices must stay in step so that each value lands on its key.
     */
    public ArrayList<OnlineCard> getOnlineCards(final int offset, final String keyword, String cat, final boolean shopDetail, final boolean mark) {
        final ArrayList<OnlineCard> res = new ArrayList<OnlineCard>();
        try {
            final double lat = AppUtils.getSavedLatitude(this.context);
            final double lng = AppUtils.getSavedLongitude(this.context);
            Log.d("mymy location", lat + "," + lng);
            JSONObject data = null;
            JSONArray cards = null;
            String[] values = null;
            // shopDetail sends mode featured with no keyword and no location. mark with a keyword
            // sends mode notown, with the location when known. The plain listing sends mode nearby
            // for a negative offset and all otherwise, and only when a location is known.
            if (shopDetail) {
                values = new String[]{cat, String.valueOf(offset), "featured"};
            } else if (mark && keyword != null) {
                if (lat > 900.0 || lng > 900.0) {
                    values = new String[]{cat, String.valueOf(offset), keyword, "notown"};
                } else {
                    values = new String[]{cat, String.valueOf(offset), keyword, "notown", String.valueOf(lat), String.valueOf(lng)};
                }
            } else {
                // coordinates above 900 mean no known location
                if (lat > 900.0 || lng > 900.0) {
                    if (keyword != null) {
                        values = new String[]{cat, String.valueOf(offset), keyword};
                    } else {
                        values = new String[]{cat, String.valueOf(offset)};
                    }
                } else {
                    if (keyword != null) {
                        values = new String[]{cat, String.valueOf(offset), keyword, String.valueOf(lat), String.valueOf(lng)};
                    } else if (mark) {
                        values = new String[]{cat, String.valueOf(offset), "notown", String.valueOf(lat), String.valueOf(lng)};
                    } else {
                        // Example: offset -1 with a known location sends category, -1, nearby, lat
                        // and lon; offset 0 sends all in the same slot.
                        if (offset < 0) {
                            values = new String[]{cat, String.valueOf(offset), "nearby", String.valueOf(lat), String.valueOf(lng)};
                        } else {
                            values = new String[]{cat, String.valueOf(offset), "all", String.valueOf(lat), String.valueOf(lng)};
                        }
                    }
                }
            }

            // shopDetail and the plain listing use nearbyParams, whose third key is mode. The
            // keyword-only case uses nearbySearchParams, whose third key is keyword.
            if (shopDetail) {
                data = queryJson("/v2_get_online_cards", nearbyParams, values);
            } else if (mark && keyword != null) {
                data = queryJson("/v2_get_online_cards", ONLINE_CARD_QUERY_KEYS, values);
            } else if (keyword != null) {
                data = queryJson("/v2_get_online_cards", nearbySearchParams, values);
            } else {
                data = queryJson("/v2_get_online_cards", nearbyParams, values);
            }

            if (data == null) return null;

            // The card list may arrive under data or under cards; with neither, an empty array
            // gives an empty result rather than null.
            if (data.has("data")) {
                cards = data.getJSONArray("data");
            } else if (data.has("cards")) {
                cards = data.getJSONArray("cards");
            } else {
                cards = new JSONArray("[]");
            }

            Log.d("mymy online len1", cards.toString());
            final int total = cards.length();
            Log.d("mymy online len", total + ";" + 0);
            for (int i = 0; i < total; ++i) {
                final JSONObject jcards = cards.getJSONObject(i);
                final OnlineCard onlineCard = new OnlineCard();

                final String self_subscribe = jcards.getString("self_subscribe");
                onlineCard.selfSubscribe = self_subscribe.contentEquals("Y");

                Log.d("mymy online > 0:", ";" + i);
                onlineCard.id = jcards.getString("card_id");
                onlineCard.order = i + offset;
                onlineCard.name = jcards.getString("name");
                onlineCard.description = jcards.getString("description");
                // price must be an integer in text form. Any other text throws
                // NumberFormatException, which the general catch turns into a null result for the
                // whole page.
                onlineCard.price = Integer.valueOf(jcards.getString("price"));
                onlineCard.iconurl = jcards.getString("image");
                final String estatus = jcards.getString("subscribed");
                // subscribed Y gives subscribeStatus 2 with the server's expired value, W gives 1
                // with expireStatus 0, and anything else gives 0 with the expired value. The
                // comparison ignores case.
                if (estatus.toUpperCase().contentEquals("Y")) {
                    onlineCard.expireStatus = jcards.getInt("expired");
                    onlineCard.subscribeStatus = 2;
                    onlineCard.isSubscribed = true;
                } else if (estatus.toUpperCase().contentEquals("W")) {
                    onlineCard.expireStatus = 0L;
                    onlineCard.subscribeStatus = 1;
                    onlineCard.isSubscribed = false;
                } else {
                    onlineCard.expireStatus = jcards.getInt("expired");
                    onlineCard.subscribeStatus = 0;
                    onlineCard.isSubscribed = false;
                }
                final String status = jcards.getString("status");

                // NEW, HOT and UNVERIFIED map to onlineStatus 1, 2 and 3; any other status maps to
                // 0.
                if (status.contentEquals("NEW")) {
                    onlineCard.onlineStatus = 1;
                } else if (status.contentEquals("HOT")) {
                    onlineCard.onlineStatus = 2;
                } else if (status.contentEquals("UNVERIFIED")) {
                    onlineCard.onlineStatus = 3;
                } else {
                    onlineCard.onlineStatus = 0;
                }

                final String full = jcards.getString("full");
                onlineCard.isFull = full.contentEquals("Y");

                res.add(onlineCard);
            }
            return res;
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same value as getToken, read through the static getAccountToken.
     */
    public String getPrimaryValue() {
        return getAccountToken(this.context);
    }

    /**
     * Unlike getUuid, this reads the muuid preference again on each call.
     */
    public String getSecondaryValue() {
        return getDeviceUuid(this.context);
    }

    /**
     * Posts a comment on a feed, with an image file path when one is given. The feed update path
     * is sent as multipart. On result Success it marks the feed commented in the feed table. When
     * the result is not Success the bundle has no status key, which Bundle.getBoolean reads as
     * false.
     */
    public Bundle postFeedComment(String feed_id, String comment, String param_image) {
        Bundle res = new Bundle();
        try {
            JSONObject jobj = null;
            if (param_image != null) {
                Log.d("mymy image", param_image);
                jobj = queryJson("/v2_update_feed", feedCommentParams, new String[]{feed_id, "comment", comment, param_image});
            } else {
                Log.d("mymy image", "null");
                jobj = queryJson("/v2_update_feed", feedCommentParams, new String[]{feed_id, "comment", comment});
            }
            if (jobj != null) {
                String result = jobj.getString("result");
                if (result.contentEquals("Success")) {
                    res.putBoolean("status", true);
                    ContentValues value = new ContentValues();
                    value.put("commented", 1);
                    this.resolver.update(CardProvider.FEEDS_URI, value, " feed_id like ?", new String[]{feed_id});
                }
            }
        } catch (JSONException e) {
            res.putBoolean("status", false);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * On msg OK it returns token, uid and user, stores the consent flag when present, saves
     * lastchanged 0 and turns on newsync. It does not store the token through AppUtils.setToken
     * the way login does. On failure the network error message travels under the token key.
     */
    public Bundle loginThirdParty(String accessToken, String serviceName, String appSource) {
        Bundle res = new Bundle();
        try {
            JSONObject jobj = queryJson("/v2_login_third_party", loginParams, new String[]{accessToken, serviceName, "fb", DeviceInfo.INSTANCE.getDeviceName(), DeviceInfo.INSTANCE.getDeviceName(), DeviceInfo.INSTANCE.getOsVersion(), appSource});
            if (jobj != null) {
                String msg = jobj.getString("msg");
                if ((msg != null) && msg.contentEquals("OK")) {
                    res.putString("token", jobj.getString("token"));
                    res.putString("uid", jobj.getString("uid"));

                    res.putString("user", jobj.getString("user"));
                    if (jobj.has("consent")) AppUtils.setConsentComplete(this.context, jobj.getString("consent").equalsIgnoreCase("Y"));
                    res.putBoolean("status", true);
                    this.saveLastChanged(0);
                    AppUtils.setNewSync(this.context, true);
                } else {
                    res.putString("token", this.context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    res.putBoolean("status", false);
                }
            } else {
                res.putString("token", this.context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                res.putBoolean("status", false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            res.putBoolean("status", false);
        }
        return res;
    }

    /**
     * Sends no caller fields: the empty arrays fail the values.length test in buildRequestBody, so
     * only the common fields go out. status is true only when the reply carries uid.
     */
    public Bundle getUid() {

        Bundle res = new Bundle();
        try {
            JSONObject jobj = this.queryJson("/v2_get_uid", new String[0], new String[0]);
            if (jobj == null) {
                res.putBoolean("status", false);
                res.putString("msg", this.context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else if (jobj.has("uid")) {
                res.putString("uid", jobj.getString("uid"));
                res.putString("msg", jobj.getString("msg"));
                res.putBoolean("status", true);

            } else {
                res.putString("msg", jobj.getString("msg"));
                res.putBoolean("status", false);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
            res.putString("msg", this.context.getString(R.string.MSG_NETWORK_ERROR));
            res.putBoolean("status", false);
        } catch (Exception e) {
            res.putString("msg", this.context.getString(R.string.MSG_NETWORK_ERROR));
            res.putBoolean("status", false);
        }
        return res;

    }

    /**
     * from and until choose the page. Both positive sends to = until and from = from. Only until
     * positive sends to. Neither sends pid alone, after pushing the comments marked for deletion.
     * It returns min and max of the page's created values, both -1 for an empty page.
     */
    public Bundle getPostComments(String pid, long from, long until) {
        Bundle result = new Bundle();
        try {

            JSONObject jobj = null;

            if ((from > 0) && (until > 0))
                jobj = queryJson("/v2_get_post_comments", pidRangeParams, new String[]{pid, String.valueOf(until), String.valueOf(from)});
            else if (until > 0)
                jobj = queryJson("/v2_get_post_comments", pidRangeParams, new String[]{pid, String.valueOf(until)});
            else {
                // Pending deletions are sent before the first page is fetched, so comments deleted
                // locally are gone on the server before the reload.
                deletePendingComments(pid);
                jobj = queryJson("/v2_get_post_comments", pidRangeParams, new String[]{pid});
            }
            if (jobj == null) {
                result.putBoolean("status", false);
                result.putString("msg", this.context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return result;
            }
            String msg = jobj.getString("msg");
            Log.d("mymy msg getpostcomment", msg);
            if (msg.contentEquals("OK")) {

                // Only a first-page reload clears the post's stored comments before the fresh ones
                // are written.
                if (until <= 0) {
                    resolver.delete(CardProvider.POST_COMMENT_URI, " feed_id like ?", new String[]{pid});
                }

                result.putBoolean("status", true);
                result.putString("msg", msg);
                JSONArray comments = jobj.getJSONArray("comments");
                int len = comments.length();

                int comment_count = jobj.getInt("comment_count");
                int like_count = jobj.getInt("like_count");

                ContentValues value = new ContentValues();

                // The post's like and comment totals from this reply are copied onto its row in
                // the general feed table.
                value.put("like_count", like_count);
                value.put("comment_count", comment_count);
                resolver.update(CardProvider.FEEDS_URI, value, " feed_id like ?", new String[]{pid});

                long min = -1;
                long max = -1;

                for (int i = 0; i < len; ++i) {
                    JSONObject jcomments = comments.getJSONObject(i);

                    ContentValues valuese = new ContentValues();
                    // Example: created values 50, 30 and 40 give min 30 and max 50. The caller can
                    // use min for the next older page.
                    long created = Long.valueOf(jcomments.getString("created"));
                    if ((min < 0) || (min > created)) min = created;
                    if ((max < 0) || (max < created)) max = created;
                    valuese.put("_id", Integer.valueOf(jcomments.getString("cid")));
                    valuese.put("comment", jcomments.getString("comment"));
                    valuese.put("name", jcomments.getString("name"));
                    valuese.put("created", created);
                    valuese.put("image", jcomments.getString("image"));
                    valuese.put("feed_id", pid);
                    valuese.put("uid", jcomments.getString("uid"));

                    // Each comment is updated by its cid as _id and inserted only when no row
                    // matched, so repeated pages do not duplicate comments.
                    int rows = resolver.update(CardProvider.POST_COMMENT_URI, valuese, " _id like ?", new String[]{jcomments.getString("cid")});
                    Log.d("mymy data", ";" + rows);
                    if (rows < 1) {
                        resolver.insert(CardProvider.POST_COMMENT_URI, valuese);
                    }
                }

                result.putLong("min", min);
                result.putLong("max", max);
            } else {
                result.putString("msg", msg);
                result.putBoolean("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", this.context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e2) {
            result.putString("msg", this.context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }
        return result;
    }

    /**
     * Returns the payment app, web, return and complete URIs from the data object. Any exception,
     * including a missing data object or a null reply, yields code 500 with the exception's
     * message.
     */
    public LineResponse placeLineOrder(String cardId, String notes, String shipmentAddress, String shipmentMethod, String paymentMethod, String orderId) {

        LineResponse result = new LineResponse();
        JSONObject json = null;
        try {

            if (orderId != null && !orderId.isEmpty()) {
                if (shipmentAddress != null && !shipmentAddress.isEmpty())
                    json = queryJson("/v2_shop_placeorder", orderKeys, new String[]{cardId, notes, shipmentMethod, paymentMethod, "", shipmentAddress, orderId});
                else json = queryJson("/v2_shop_placeorder", orderKeys2, new String[]{cardId, notes, shipmentMethod, paymentMethod, "", orderId});
            } else {

                if (shipmentAddress != null && !shipmentAddress.isEmpty()) {
                    json = queryJson("/v2_shop_placeorder", orderKeys, new String[]{cardId, notes, shipmentMethod, paymentMethod, "", shipmentAddress});
                } else {
                    json = queryJson("/v2_shop_placeorder", orderKeys, new String[]{cardId, notes, shipmentMethod, paymentMethod, "market://"});
                }
            }

            result.code = json.getInt("code");
            result.msg = json.getString("msg");

            JSONObject data = json.getJSONObject("data");

            result.payment_app_uri = data.getString("payment_app_uri");
            result.payment_web_uri = data.getString("payment_web_uri");
            result.return_uri = data.getString("return_uri");
            result.complete_uri = data.getString("complete_uri");

            result.code = 200;

        } catch (Exception e) {
            result.code = 500;
            result.msg = e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Sends the password as its MD5 hex with mode slogin. On msg OK it stores the token locally,
     * resets lastchanged to 0 and turns on newsync, so the next syncCards fetches every card.
     */
    public Bundle login(String username, String password) {

        Bundle result = new Bundle();

        final String[] loginKeys = {"user", "pass", "mode", "uuid", "model", "device_name", "os_version", "custom_id"};

        final String hashedPassword = md5(password);

        final String[] loginVals = {username, hashedPassword, "slogin", deviceUuid, DeviceInfo.INSTANCE.getDeviceName(), DeviceInfo.INSTANCE.getBluetoothName(), DeviceInfo.INSTANCE.getOsVersion(), accountId};

        // The path text login without a slash makes buildRequestBody skip the token and the extra
        // uuid, because uuid is already among loginKeys.
        String resultString = executeRequest(baseUrl + "/v2_login",
                buildRequestBody("login", loginKeys, loginVals));
        // With no reply at all, the network error message travels under the token key with status
        // false.
        if (resultString == null) {
            result.putString("token", (context.getString(R.string.MSG_NETWORK_ERROR)));
            result.putBoolean("status", false);
        } else {
            JSONObject resultObject;
            try {
                Log.d("mymy output", "response received");

                resultObject = new JSONObject(resultString);
                String msg = resultObject.getString("msg");
                Log.d("mymy output2", msg);
                // A reply that is not OK returns its msg at once, before any token or preference
                // is touched.
                if (!msg.contentEquals("OK")) {
                    Log.d("mymy  not equal OK", "no ok");
                    result.putString("msg", msg);
                    result.putBoolean("status", false);
                    return result;
                }
                Log.d("mymy  equal OK", " ok");
                Log.d("mymy Login", "token received");

                final String token = resultObject.getString("token");

                AppUtils.setToken(context, token);

                final String uid = resultObject.getString("uid");
                result.putString("token", token);
                result.putString("uid", uid);
                result.putString("user", resultObject.getString("user"));
                result.putBoolean("status", true);

                Log.d("mymy  equal OK", " ok before");
                saveLastChanged(0);

                // store the consent flag when the server sends one
                if (resultObject.has("consent")) {
                    AppUtils.setConsentComplete(context, resultObject.getString("consent").equalsIgnoreCase("Y"));
                }

                AppUtils.setNewSync(context, true);

            } catch (JSONException e) {
                Log.d("mymy json exception error", e.getMessage());
                e.printStackTrace();
                result.putBoolean("status", false);
                // The reply is parsed again only to recover its msg for the caller; if even that
                // fails, the exception message is returned instead.
                try {
                    resultObject = new JSONObject(resultString);
                    String msg = resultObject.getString("msg");
                    result.putString("msg", msg);
                } catch (JSONException ex) {
                    result.putString("msg", ex.getMessage());
                }
            }
        }
        return result;
    }

    public void optOut(String cardId) {
        updateSubscription(cardId, "N");
    }

    /**
     * Same success handling as the other third-party login: it returns token, uid and user, saves
     * lastchanged 0 and turns on newsync, but does not store the token locally or read consent.
     */
    public Bundle loginThirdParty(String token) {
        Bundle result = new Bundle();
        try {
            JSONObject resultObject = queryJson("/v2_login_third_party", registerKeysNoUser,
                    new String[]{token, "oneid", DeviceInfo.INSTANCE.getDeviceName(), DeviceInfo.INSTANCE.getBluetoothName(), DeviceInfo.INSTANCE.getOsVersion(), "YOUR_APP_ID"});
            if (resultObject != null) {
                String msg = resultObject.getString("msg");
                if (msg != null && msg.contentEquals("OK")) {

                    result.putString("token", resultObject.getString("token"));
                    result.putString("uid", resultObject.getString("uid"));
                    result.putString("user", resultObject.getString("user"));
                    result.putBoolean("status", true);
                    saveLastChanged(0);
                    AppUtils.setNewSync(context, true);
                } else {
                    result.putString("token", (context.getResources().getString(R.string.MSG_NETWORK_ERROR)));
                    result.putBoolean("status", false);
                }
            } else {
                result.putString("token", (context.getResources().getString(R.string.MSG_NETWORK_ERROR)));
                result.putBoolean("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putBoolean("status", false);
        }

        return result;
    }

    /**
     * Chooses the key array so that a token, when present, lands on the last key. Example: with no
     * token and no address, four values go out as card_id, note, payment_method and
     * shipping_method. Code 200 fills the cart fields, and code 288 returns the authorize and
     * return URIs with status false.
     */
    public CartUpdateResponse placeOrder(String cardId, String notes, String shipmentAddress, String paymentMethod, String shipmentMethod, String omiseToken) {

        CartUpdateResponse result = new CartUpdateResponse();
        try {
            JSONObject json;
            if (omiseToken != null && !omiseToken.isEmpty()) {
                if (shipmentAddress != null && !shipmentAddress.isEmpty()) {
                    json = queryJson("/v2_shop_placeorder", checkoutKeys, new String[]{cardId, notes, paymentMethod, shipmentMethod, shipmentAddress, omiseToken});
                } else {
                    json = queryJson("/v2_shop_placeorder", checkoutKeys2, new String[]{cardId, notes, paymentMethod, shipmentMethod, omiseToken});
                }
            } else if (shipmentAddress != null && !shipmentAddress.isEmpty()) {
                json = queryJson("/v2_shop_placeorder", checkoutKeys, new String[]{cardId, notes, paymentMethod, shipmentMethod, shipmentAddress});
            } else {
                json = queryJson("/v2_shop_placeorder", checkoutKeys, new String[]{cardId, notes, paymentMethod, shipmentMethod});
            }

            // A null reply throws NullPointerException here; the general catch marks it with code
            // 123 so the caller can tell it apart from a JSON error.
            int code = json.getInt("code");
            result.code = code;
            result.msg = json.getString("msg");

            if (code == 200) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("status")) {
                    result.status_cart = data.getString("status");
                    result.status_name = data.getString("status_name");
                    result.status_remark = data.getString("status_remark");
                    result.total_price = (float) data.getDouble("total_price");
                    result.currency = data.getString("currency");
                    result.noted = data.getString("noted");
                    result.id = data.getString("id");
                    result.card_id = data.getString("card_id");
                    result.status = true;
                    result.updated = data.getLong("updated");
                    result.paymentMethods = getPaymentMethods(data);
                    result.customerDetail = parseCustomerDetail(data);
                    result.payment_method = selectPaymentId(data.getString("payment_method"), result.paymentMethods);
                    result.shipmentMethods = getShipmentMethods(data);
                    result.shipment_address = data.getString("shipping_address");
                    result.shipment_fee = data.getDouble("shipping_fee");
                    result.shipment_name = data.getString("shipping_name");
                    result.shipment_method = selectShipmentId(data.getString("shipping_method"), result.shipmentMethods);
                    result.orders = parseOrders(data);
                } else {
                    result.status = true;
                    result.paymentMethods = null;
                    result.customerDetail = null;
                }
            } else if (code == 288) {
                // the order needs an extra authorization step in the browser
                JSONObject data = json.getJSONObject("data");
                if (data.has("authorize_uri")) {
                    result.authorize_uri = data.getString("authorize_uri");
                    result.return_uri = data.getString("return_uri");
                }
                result.status = false;
            } else {
                result.status = false;
            }
        } catch (JSONException e) {
            result.status = false;
            e.printStackTrace();
        } catch (Exception e) {
            result.code = 123;
            result.status = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * updateFeed leaves status unset on failure, so getBoolean gives false and the row is not
     * touched. On success mliked is set to 0, which removes the feed from the pending likes that
     * syncAllPosts and getFeeds send again.
     */
    public Bundle likeFeed(String feedId) {

        Bundle b = updateFeed(feedId, "like");

        if (b.getBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("liked", 1);
            values.put("mliked", 0);
            context.getContentResolver().update(CardProvider.FEEDS_URI,
                    values, "feed_id like ? ", new String[]{feedId});
        }
        return b;
    }

    /**
     * Passes two values against feedCommentParams, so only feed_id and action are sent, as a
     * multipart body because of the path. status is true only when result is Success.
     */
    public Bundle updateFeed(String feedId, String action) {
        Bundle result = new Bundle();
        try {

            JSONObject json = queryJson("/v2_update_feed", feedCommentParams, new String[]{feedId, action});

            if (json != null) {
                String msg = json.getString("result");
                if (msg.contentEquals("Success")) {
                    result.putBoolean("status", true);
                }
            }
        } catch (JSONException e) {
            result.putBoolean("status", false);
            e.printStackTrace();
        }
        return result;
    }

    public void optIn(String cardId) {
        updateSubscription(cardId, "Y");
    }

    /**
     * Returns Success after storing the new description locally and broadcasting the card update
     * action. Otherwise it returns the server msg, or the network error message on no reply or bad
     * JSON.
     */
    public String addCardComment(String cardId, String desc, String image) {
        JSONObject resultObj;
        String msg = "";
        try {
            if (image != null) {
                resultObj = queryJson("/v2_add_card_comment", cardCommentParams, new String[]{cardId, desc, image});
            } else {
                resultObj = queryJson("/v2_add_card_comment", cardCommentParams, new String[]{cardId, desc});
            }

            if (resultObj == null)
                return context.getResources().getString(R.string.MSG_NETWORK_ERROR);
            msg = resultObj.getString("msg");

            if (msg.contentEquals("Success")) {
                final ContentValues values = new ContentValues();

                values.put("card_description", desc);
                resolver.update(CardProvider.CARDS_URI, values, "card_id LIKE ?", new String[]{cardId});
                AppUtils.broadcastAction(context, AppUtils.getStringById(context, R.string.action_update_card));
                msg = "Success";
            }
        } catch (JSONException e) {
            msg = context.getResources().getString(R.string.MSG_NETWORK_ERROR);
        }

        return msg;
    }

    /**
     * Code 200 gives status true. Code 260 returns the card id from data with every OL removed,
     * together with the level and code that were sent, so the caller can act on that card. For
     * example, OL123 becomes 123.
     */
    public Bundle subscribePrivateCard(String cardId, String level, String totp) {

        Bundle result = new Bundle();

        try {
            JSONObject rootObj = queryJson("/v2_subscribe_private_card", totpParams, new String[]{cardId, totp, level});

            if (rootObj == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                // A reply without code is treated like a network failure.
                if (rootObj.has("code")) {
                    final int code = rootObj.getInt("code");
                    result.putInt("code", code);
                    if (code == 200) {
                        result.putBoolean("status", true);
                        result.putString("msg", rootObj.getString("msg"));
                    } else if (code == 260) {

                        result.putBoolean("status", false);
                        final String card_id = rootObj.getJSONObject("data").getString("card_id").replace("OL", "");
                        result.putString("card_id", card_id);
                        result.putString("level", level);
                        result.putString("otp", totp);
                        result.putString("msg", rootObj.getString("msg"));
                    } else {
                        result.putBoolean("status", false);
                        result.putString("msg", rootObj.getString("msg"));
                    }

                } else {
                    result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    result.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }

        return result;
    }

    /**
     * Returns true only when both result and msg are Success; no reply, bad JSON or any other text
     * return false. Local accounts and tokens are not touched here.
     */
    public boolean logout() {
        Log.d("mmaccount", "remove3");
        JSONObject json;
        try {
            json = queryJson("/v2_logout", null, null);
            Log.d("mmaccount", "remove4" + json);
            if (json != null) {
                if (json.getString("result").contentEquals("Success") && json.getString("msg").contentEquals("Success"))
                    return true;
            }
        } catch (JSONException e) {
            Log.d("mmaccount", "remove5");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the serial alone when cardId is null. Code 260 returns the card id with every OL
     * removed, plus the serial, so the caller can retry against that card.
     */
    public Bundle subscribeByTicket(String serial, String cardId) {
        Bundle result = new Bundle();

        try {

            JSONObject rootObj = null;
            if (cardId == null) {
                rootObj = queryJson("/v2_subscribe_by_ticket", serialCardParams, new String[]{serial});
            } else {
                rootObj = queryJson("/v2_subscribe_by_ticket", serialCardParams, new String[]{serial, cardId});
            }

            if (rootObj == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                if (rootObj.has("code")) {
                    final int code = rootObj.getInt("code");
                    result.putInt("code", code);
                    if (code == 200) {
                        result.putBoolean("status", true);
                        result.putString("msg", rootObj.getString("msg"));
                    } else if (code == 260) {

                        result.putBoolean("status", false);
                        final String card_id = rootObj.getJSONObject("data").getString("card_id").replace("OL", "");
                        result.putString("card_id", card_id);
                        result.putString("serial", serial);
                        result.putString("msg", rootObj.getString("msg"));
                    } else {
                        result.putBoolean("status", false);
                        result.putString("msg", rootObj.getString("msg"));
                    }

                } else {
                    result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    result.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }

        return result;
    }

    /**
     * On code 200 it returns the card id and the new and now values from data. A reply without
     * code throws JSONException and is reported as the network error.
     */
    public Bundle addPointTicket(String serial, String cardId) {
        Bundle result = new Bundle();
        try {

            JSONObject json = null;
            if (cardId != null)
                json = queryJson("/v2_add_point_ticket", serialCardParams, new String[]{serial, cardId});
            else json = queryJson("/v2_add_point_ticket", serialCardParams, new String[]{serial});

            if (json == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                int code = json.getInt("code");

                if (code == 200) {
                    result.putBoolean("status", true);
                    result.putString("card_id", json.getJSONObject("data").getString("card_id"));
                    result.putString("new", json.getJSONObject("data").getString("new"));
                    result.putString("now", json.getJSONObject("data").getString("now"));
                    result.putString("msg", json.getString("msg"));
                } else {
                    result.putString("msg", json.getString("msg"));
                    result.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }

        return result;
    }

    /**
     * profile is sent as Y or N. On success msg carries the barcode that was sent, not server
     * text, and the code is returned in both cases.
     */
    public Bundle bindPlasticCard(String cardId, String cardBarcode, boolean profile) {
        Bundle resultBundle = new Bundle();
        try {

            JSONObject json = null;
            if (profile) {
                json = queryJson("/v2_bind_plastic_card", cardProfileParams, new String[]{cardId, cardBarcode, "Y"});
            } else {
                json = queryJson("/v2_bind_plastic_card", cardProfileParams, new String[]{cardId, cardBarcode, "N"});
            }
            if (json == null) {
                resultBundle.putBoolean("status", false);
                resultBundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                int code = json.getInt("code");

                if (code == 200) {
                    resultBundle.putBoolean("status", true);
                    resultBundle.putString("msg", cardBarcode);
                    resultBundle.putInt("code", json.getInt("code"));
                } else {
                    resultBundle.putBoolean("status", false);
                    resultBundle.putInt("code", json.getInt("code"));
                    resultBundle.putString("msg", json.getString("msg"));
                }
            }

        } catch (JSONException e) {
            resultBundle.putBoolean("status", false);
            resultBundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
        }
        return resultBundle;
    }

    /**
     * On success msg carries the referrer code that was sent; otherwise it carries the server msg.
     */
    public Bundle bindReferrerCode(String cardId, String referrerCode) {
        Bundle resultBundle = new Bundle();
        try {

            JSONObject json = queryJson("/v2_bind_referrer_code", referralParams, new String[]{cardId, referrerCode});

            if (json == null) {
                resultBundle.putBoolean("status", false);
                resultBundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {
                int code = json.getInt("code");

                if (code == 200) {
                    resultBundle.putBoolean("status", true);
                    resultBundle.putString("msg", referrerCode);
                } else {
                    resultBundle.putBoolean("status", false);
                    resultBundle.putString("msg", json.getString("msg"));
                }
            }

        } catch (JSONException e) {
            resultBundle.putBoolean("status", false);
            resultBundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
        }
        return resultBundle;
    }

    // Returns flags: 1 = forced upgrade, 0x10 = online disabled or check failed.
    public int checkAppVersion(String appVersion) {

        // No reply, or a msg other than OK, returns 0x10 alone. The feature loop can set both
        // bits, so force_upgrade Y and disable_online Y give 0x11.
        int ret = 0;
        try {

            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;

            JSONObject jsonObject = queryJson("/v2_check_version", registerKeys, new String[]{version, "android", accountId});
            if (jsonObject == null){
                return (ret | 0x10);
            }
            if (!jsonObject.getString("msg").contentEquals("OK")) {
                return (ret | 0x10);
            }
            JSONArray features = jsonObject.getJSONArray("result");
            int j = features.length();

            for (int i = 0; i < j; i++) {
                JSONObject obj = features.getJSONObject(i);
                final String name = obj.getString("name");
                final String value = obj.getString("value");
                if (name.contentEquals("force_upgrade") && value.contentEquals("Y")) {
                    ret |= 1;
                } else if (name.contentEquals("disable_online") && value.contentEquals("Y")) {
                    ret |= 0x10;
                }
            }
            // The consent and profile flags are stored and broadcast only while a session token
            // exists. The full name below is stored whatever the token state.
            if (jsonObject.has("consent") && getSessionToken() != null) {
                AppUtils.setConsentComplete(context, jsonObject.getString("consent").equalsIgnoreCase("Y"));
                AppUtils.broadcastAction(context, "update_consent");
            }
            if (jsonObject.has("profile_complete") && getSessionToken() != null) {
                boolean profileComplete = jsonObject.getBoolean("profile_complete");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("profileComplete", profileComplete);
                editor.commit();
                AppUtils.broadcastAction(context, "update_profile");
            }

            if (jsonObject.has("fullname")) {
                jsonObject.getString("fullname");
                AppUtils.setUsername(context, jsonObject.getString("fullname"));
                AppUtils.broadcastAction(context, "update_fullname");
            }

            return ret;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on a missing package or a JSON error, and reported the same way as a disabled
        // online mode.
        return 0x10;
    }

    /**
     * Returns the raw reply, or null when there is none, and lets JSONException reach the caller.
     */
    public JSONObject confirmUsePoint(String tid, String status) throws JSONException {
        return queryJson("/v2_confirm_use_point", TRANSACTION_STATUS_KEYS, new String[]{tid, status});
    }

    /**
     * Sends lang only when it is not null, by passing a shorter value array. It returns true only
     * when the call succeeded and result is Success.
     */
    public boolean postHelpdeskMessage(String tid, String msg, String lang) {
        boolean ok = false;
        HelpdeskClient client = new HelpdeskClient(context, ApiConfig.baseUrl);
        HelpdeskClient.ApiResult result = client.request("api/helpdesk/postmsg", HelpdeskClient.MESSAGE_KEYS, lang == null ? new String[]{tid, msg} : new String[]{tid, msg, lang});

        if (result.success) {
            try {
                if (result.json.getString("result").contentEquals("Success")) {
                    ok = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ok;
    }

    /**
     * On code 200 it returns the web and app links from data with status true; otherwise it
     * returns the server msg with status false.
     */
    public Bundle createCreditsOrder(String cardId, String cdid, String cdpid) {
        Bundle result = new Bundle();
        try {
            JSONObject json = queryJson("/v2_create_credits_order", cdidPidParams, new String[]{cardId, cdid, cdpid});
            if (json.getInt("code") == 200) {
                result.putBoolean("status", true);
                JSONObject jsonData = json.getJSONObject("data");
                result.putString("web", jsonData.getString("web"));
                result.putString("app", jsonData.getString("app"));
            } else {
                result.putBoolean("status", false);
                result.putString("msg", json.getString("msg"));
            }
        } catch (JSONException e) {
            result.putBoolean("status", false);
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The data object's code is returned under otp, together with verifycode and displaycode.
     */
    public Bundle getQrVerifyCode(String card_id) {
        Bundle bundle = new Bundle();

        try {
            JSONObject result = queryJson("/v2_get_qr_verify_code", cardIdParams, new String[]{card_id});
            if (result == null) {
                bundle.putBoolean("status", false);
                bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {

                if (result.getInt("code") == 200) {
                    bundle.putBoolean("status", true);
                    bundle.putString("otp", result.getJSONObject("data").getString("code"));
                    bundle.putString("verifycode", result.getJSONObject("data").getString("verifycode"));
                    bundle.putString("displaycode", result.getJSONObject("data").getString("displaycode"));
                    bundle.putString("msg", result.getString("msg"));
                } else {
                    bundle.putString("msg", result.getString("msg"));
                    bundle.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
        } catch (Exception e) {
            bundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
        }

        return bundle;
    }

    /**
     * Returns true only when the reply's msg is OK; no reply or bad JSON return false.
     */
    public boolean registerPush(String gcmId) {

        boolean ret = false;
        try {
            JSONObject jsonObject = queryJson("/v2_register_push", pushKeys, new String[]{"fcm", gcmId, accountId});

            if (jsonObject != null && jsonObject.getString("msg").contentEquals("OK")) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Asks the sync framework for an expedited manual sync of the first account of the app's type.
     * With no account nothing happens.
     */
    public void requestAccountSync() {
        Log.d("onPerformSync:Yo yo0:", "requestSync");

        AccountManager am = AccountManager.get(context);
        String accountType = context.getResources().getString(R.string.account_type);
        Account[] accounts = am.getAccountsByType(accountType);
        if (accounts.length > 0) {
            Bundle b = new Bundle();
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            Account account = accounts[0];
            String authority = context.getResources().getString(R.string.account_authority);

            ContentResolver.requestSync(accounts[0], authority, b);
        }

    }

    /**
     * Sends action delete for the feed and, on success, clears liked and mliked in the general
     * feed table.
     */
    public Bundle unlikeFeed(String feedId) {
        Bundle result = updateFeed(feedId, "delete");
        if (result.getBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("liked", 0);
            values.put("mliked", 0);
            context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id like ? ",
                    new String[]{feedId});
        }
        return result;
    }

    /**
     * Removes only the card's rows from the coupon feed table; the card row itself stays.
     */
    public void deleteCard(final String cardId) {
        Uri uri = CardProvider.COUPON_FEEDS_URI;
        resolver.delete(uri, "card_id like ?",
                new String[]{cardId});
    }

    /**
     * On the first page it sends pending like changes, then fetches all posts and upserts them
     * into the general feed table. It returns the page length and the oldest created value as to,
     * with status true.
     */
    public Bundle syncAllPosts(long from, long to) {
        Uri uri = CardProvider.FEEDS_URI;
        JSONObject json = null;
        Bundle bundle = new Bundle();

        try {

            if (from <= 0 && to <= 0) {
                // Push pending local like/unlike changes before reloading the feed
                try {

                    final String[] Projection = new String[]{"card_id", "feed_id", "mliked"};

                    // mliked 2 is sent as a like; any other positive value is sent through
                    // unlikeCard. Failures here are swallowed so the fetch still runs.
                    Cursor cursor = resolver.query(uri, Projection, " mliked > 0", null, "created desc");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int mliked = cursor.getInt(cursor.getColumnIndex("mliked"));
                            String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
                            if (mliked == 2) {
                                likeFeed(feed_id);
                            } else {
                                unlikeCard(feed_id);
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // The empty value array fails the values.length test in buildRequestBody, so the
                // first page sends only the common fields.
                json = queryJson("/v2_get_allposts", rangeKeys, new String[]{});
            } else {
                json = queryJson("/v2_get_allposts", rangeKeys, new String[]{
                        String.valueOf(from), String.valueOf(to)
                });
            }
        } catch (JSONException e) {
            bundle.putBoolean("status", false);
            bundle.putString("MSG", e.getMessage());
            return bundle;
        }
        if (json == null) {
            bundle.putBoolean("status", false);
            bundle.putString("MSG", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            return bundle;
        }
        try {
            String msg = json.getString("msg");
            if (!msg.contentEquals("OK")) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", msg);
                return bundle;
            } else {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                ContentValues values = new ContentValues();

                Long last_update = null;
                JSONArray feeds = json.getJSONArray("feeds");
                final int j = feeds.length();
                // Stored posts are cleared only when from is exactly 0 and the page has entries,
                // and only rows of type post, so other feed types in the same table stay.
                if (from == 0 && j > 0) {
                    resolver.delete(uri, "type like ?", new String[]{"post"});
                }
                for (int i = 0; i < j; i++) {
                    JSONObject obj = feeds.getJSONObject(i);

                    // Post card ids arrive without the OL prefix and are stored with it, matching
                    // the ids of online cards.
                    values.put("card_id", "OL" + obj.getString("card_id"));
                    final String feed_id = obj.getString("feed_id");
                    values.put("feed_id", obj.getString("feed_id"));
                    values.put("detail", obj.getString("detail"));

                    final long created = obj.getInt("created");
                    // Example: created values 300, 100 and 200 give last_update 100, which is
                    // returned as to for the next older page.
                    if (last_update == null || created < last_update) {
                        last_update = created;
                    }

                    String type = obj.getString("type");
                    values.put("created", created);

                    values.put("expired", obj.getInt("expired"));

                    values.put("link", obj.getString("link"));
                    values.put("status", obj.getString("status"));
                    values.put("type", type);
                    values.put("readed", obj.getString("be_read"));
                    values.put("image_url", obj.getString("image"));
                    values.put("source_id", obj.getString("source_id"));
                    values.put("liked", obj.getInt("liked") > 0 ? 1 : 0);
                    values.put("commented", obj.getInt("commented") > 0 ? 1 : 0);
                    values.put("like_count", obj.getInt("like_count"));
                    values.put("comment_count", obj.getInt("comment_count"));
                    {
                        operations.add(ContentProviderOperation.newUpdate(uri)
                                .withSelection("feed_id like ?", new String[]{feed_id})
                                .withValues(values)
                                .build());
                    }
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values)
                            .build());

                }

                resolver.applyBatch("com.synera.cards.yaowarat", operations);
                resolver.notifyChange(uri, null);
                bundle.putInt("length", j);
                // A page with no feeds returns to = 0.
                bundle.putLong("to", last_update == null ? 0 : last_update);
                bundle.putBoolean("status", true);
                bundle.putString("MSG", "OK");
                return bundle;

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", "No Connection");
            return bundle;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", "No Connection");
            return bundle;
        } catch (JSONException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", e.getMessage());
            return bundle;
        }
    }

    // Coordinates of 300 or more mean no location is known
    public String searchByKeywordNear(String keyword, double lat, double lon) {
        // The keyword is encoded with Uri.encode. The coordinates are formatted by %f with six
        // decimals, so 13.75 becomes 13.750000.
        String url;
        if (lat < 300.0 && lon < 300.0) {
            url = ApiConfig.baseUrl + String.format("mapsearch/json/search?locale=th&lat=%f&lon=%f&keyword=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    lat, lon, Uri.encode(keyword));
        } else {
            url = ApiConfig.baseUrl + String.format("mapsearch/json/search?locale=th&keyword=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    Uri.encode(keyword));
        }
        Log.d("mymy search ooi url", url);
        // A null body makes executeRequest send a GET with only the User-Agent header; the raw
        // text, or null, is returned.
        return executeRequest(url, null);
    }

    /**
     * On code 200 it stores the card through saveCard and returns its card_id as id. No reply and
     * any exception both give code 403 with the network error message.
     */
    public ResultResponse getCardByCustomId(String custom_id) {
        ResultResponse result = new ResultResponse();
        try {
            JSONObject json = queryJson("/v2_get_card_by_custom_id", customIdKeys, new String[]{custom_id});
            if (json != null) {
                if (json.getInt("code") == 200) {
                    JSONObject data = json.getJSONObject("data");

                    result.id = saveCard(data);
                    result.code = 200;
                    result.msg = "ok";
                } else {
                    result.code = json.getInt("code");
                    result.msg = json.getString("msg");
                }
            } else {
                result.code = 403;
                result.msg = context.getString(R.string.MSG_NETWORK_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = 403;
            result.msg = context.getString(R.string.MSG_NETWORK_ERROR);
        }
        return result;
    }

    // Coordinates of 300 or more mean no location is known
    public String searchByTagNear(String tag, double lat, double lon) {
        // Unlike the keyword search, the tag is placed in the URL as given.
        String url;
        if (lat < 300.0 && lon < 300.0) {
            url = ApiConfig.baseUrl + String.format("mapsearch/json/search?locale=th&lat=%f&lon=%f&tag=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    lat, lon, tag);
        } else {
            url = ApiConfig.baseUrl + String.format("mapsearch/json/search?locale=th&tag=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    tag);
        }

        Log.d("mymy search ooi url", url);
        return executeRequest(url, null);
    }

    /**
     * Every customer field is required; a missing one throws JSONException to the calling cart
     * method.
     */
    private CustomerDetail parseCustomerDetail(JSONObject response) throws JSONException {
        CustomerDetail customerDetail = new CustomerDetail();
        JSONObject customer = response.getJSONObject("customer");
        customerDetail.address = customer.getString("address");
        customerDetail.lname = customer.getString("lname");
        customerDetail.fname = customer.getString("fname");
        customerDetail.mail = customer.getString("mail");
        customerDetail.tel = customer.getString("tel");
        customerDetail.social = customer.getString("social");
        customerDetail.uid = customer.getString("uid");
        return customerDetail;
    }

    /**
     * Stores a card from the custom id lookup with the same field rules as the online branch of
     * addCards, but it always inserts, whatever its status. It does not store changed, img_update,
     * level_id or branch, and returns the card_id.
     */
    private String saveCard(JSONObject data) throws JSONException {
        ContentValues values = new ContentValues();
        String cardId = data.getString("card_id");
        values.put("card_id", cardId);
        String catId = data.getString("cat_id");
        String category = data.getString("category");
        String status = data.getString("status");
        // As in addCards, a JSON null cat_id arrives as the text null and moves the card to
        // category others, cat_id 8 and status U.
        if (catId == null || catId.contentEquals("null")) {
            category = "others";
            catId = "8";
            status = "U";
        }
        values.put("status", status);
        values.put("category", category);
        values.put("cat_id", catId);
        values.put("pin", data.getString("pin"));
        values.put("card_description", data.getString("description"));
        values.put("created", data.getInt("created"));
        values.put("expire_date", data.getInt("expire_date"));
        try {
            values.put("unique_id", data.getInt("unique_id"));
        } catch (Exception ignored) {
        }
        // changed is read only so that a card without it throws; the value is not stored.
        data.getInt("changed");
        String imageUrl = (data.getString("images")) + "/crop";
        String secondImageUrl = (data.getString("images")) + "/full";
        Log.d("mymy card online", imageUrl);
        if (data.has("menu")) {
            JSONArray menu = data.getJSONArray("menu");
            menu.toString();
            values.put("menu_config", menu.toString());
        }
        JSONArray apps = data.getJSONArray("app");
        int len = apps.length();
        int couponFlag = 0;
        for (int index = 0; index < len; ++index) {
            String app = apps.getString(index);
            Log.d("mymy apps", app);
            if (app.contentEquals("comment")) {
                values.put("has_comment", 1);
            } else if (app.contentEquals("helpdesk")) {
                values.put("has_helpdesk", 1);
            } else if (app.contentEquals("shop")) {
                values.put("has_shop", 1);
            } else if (app.contentEquals("shop_buy")) {
                values.put("has_shop_buy", 1);
            } else if (app.contentEquals("coupon")) {
                values.put("has_coupon", 1);
            } else if (app.contentEquals("self_redeem_points")) {
                values.put("has_self_redeem", 1);
            } else if (app.contentEquals("enable_referrer")) {
                values.put("has_referer", 1);
            } else if (app.contentEquals("enable_plastic")) {
                values.put("has_plastic", 1);
            } else if (app.contentEquals("point")) {
                values.put("has_point", 1);
            } else if (app.contentEquals("credits")) {
                values.put("has_credits", 1);
            } else if (app.contentEquals("offlinepoint")) {
                values.put("has_offlinepoint", 1);
            } else if (app.contentEquals("commentpost")) {
                values.put("has_commentpost", 1);
            }

            // The coupon and point flags follow the same rules as in addCards: by_merchant adds 3
            // to the current coupon type, and the last point flag wins.
            if (app.contentEquals("use_coupon_no_qr")) {
                couponFlag = 1;
            } else if (app.contentEquals("use_coupon_with_qr")) {
                couponFlag = 2;
            } else if (app.contentEquals("use_coupon_by_merchant")) {
                couponFlag += 3;
            }

            if (app.contentEquals("use_point_no_qr")) {
                values.put("type_point", 0);
            } else if (app.contentEquals("use_point_with_qr")) {
                values.put("type_point", 1);
            } else if (app.contentEquals("use_point_by_merchant")) {
                values.put("type_point", 2);
            }
        }

        values.put("type_coupon", couponFlag);
        int noti = data.getString("noti").contentEquals("Y") ? 1 : 0;
        int cardType = CardDatabase.UNSET;
        values.put("card_type", 0);
        values.put("noti", noti);
        values.put("mnoti", 0);
        int hide = data.getString("hide").contentEquals("Y") ? 1 : 0;
        values.put("hide", hide);
        values.put("mhide", 0);

        if (imageUrl != null && imageUrl.length() > 1) {
            values.put("thumb_id", imageUrl);
        } else if (secondImageUrl != null && secondImageUrl.length() > 1) {
            values.put("thumb_id", secondImageUrl);
        }

        values.put("name", data.getString("name"));
        resolver.insert(CardProvider.CARDS_URI, values);
        return cardId;
    }

    /**
     * Builds one Order per detail item. Each order takes its currency from the root object and is
     * always marked buyable.
     */
    private List<Order> parseOrders(JSONObject root) throws JSONException {
        ArrayList<Order> list = new ArrayList<>();
        JSONArray detail = root.getJSONArray("detail");
        int len = detail.length();
        for (int index = 0; index < len; ++index) {
            JSONObject item = detail.getJSONObject(index);
            Order order = new Order();
            order.numorder = item.getInt("amount");
            order.credit_product_id = item.getString("credit_product_id");
            order.product_name = item.getString("product_name");
            order.product_price = (float) item.getDouble("product_price");
            // The price before discount arrives as text. Example: "12.5" gives 12.5, while empty
            // or non-numeric text leaves 0.
            String strPrice = item.getString("price_before_discount");
            float price = 0;
            if (strPrice != null) {
                try {
                    price = Float.valueOf(strPrice);
                } catch (Exception ignored) {
                }
            }

            order.product_price_beforediscount = price;
            order.canbuy = true;
            order.description = item.getString("description");
            order.image = item.getString("image");
            order.currency = root.getString("currency");
            list.add(order);
        }

        return list;
    }

    /**
     * Reads every available payment method and sorts them by weight in ascending order.
     * Collections.sort is stable, so methods with equal weight keep the server order. Example:
     * weights 3 then 1 put the weight-1 method first.
     */
    private List<PaymentMethod> getPaymentMethods(JSONObject root) throws JSONException {
        ArrayList<PaymentMethod> list = new ArrayList<>();
        JSONArray array = root.getJSONArray("available_payment_method");
        int endIndex = array.length();

        for (int index = 0; index < endIndex; ++index) {
            JSONObject method = array.getJSONObject(index);
            PaymentMethod item = new PaymentMethod();
            item.id = method.getInt("id");
            item.name = method.getString("name");
            item.type = method.getString("type");
            item.remark = method.getString("remark");
            JSONArray values = method.getJSONArray("value");
            ArrayList<String> strValues = new ArrayList<>();
            for (int ii = 0; ii < values.length(); ii++) {
                strValues.add(values.getString(ii));
            }

            item.values = strValues;
            item.credit_name = method.getString("credit_name");
            item.credit_unit = method.getString("credit_unit");
            item.min = method.getInt("min");
            item.max = method.getInt("max");
            item.weight = method.getInt("weight");
            // A method counts as active when current is 1 or status is A; selectPaymentId picks
            // the first active one after sorting.
            item.isActive = (method.has("current") && method.getString("current").contentEquals("1")) || (method.has("status") && method.getString("status").contentEquals("A"));
            list.add(item);
        }

        if (list.size() > 0) {
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object itemA, Object itemB) {
                    PaymentMethod paymentMethodA = (PaymentMethod) itemA;
                    PaymentMethod paymentMethodB = (PaymentMethod) itemB;
                    return (paymentMethodA.weight - paymentMethodB.weight);
                }
            });
        }

        return list;
    }

    /**
     * Parses a product list reply. size is set only when total is present, and data stays null
     * when the reply has no data array. A non-200 code returns status false with the server msg.
     */
    private Response<ArrayList<Order>> parseProductResponse(String cardId, String accountId, boolean canBuyDefault, JSONObject root) throws JSONException {
        Response<ArrayList<Order>> response = new Response<>();
        if (root.getInt("code") == 200) {
            response.status = true;
            response.msg = "ok";
            if (root.has("total")) {
                response.size = root.getInt("total");
            }

            if (root.has("data")) {
                JSONArray array = root.getJSONArray("data");
                ArrayList<Order> list = new ArrayList<>(array.length());
                for (int index = 0; index < array.length(); ++index) {
                    JSONObject object = array.getJSONObject(index);

                    boolean isTry;
                    // try defaults to false, and the three try images are read only for try
                    // products, so other products carry empty texts.
                    if (object.has("try")) {
                        isTry = object.getString("try").contentEquals("Y");
                    } else {
                        isTry = false;
                    }

                    // can_buy from the server overrides the caller's default. Example:
                    // getProductsForYou passes true, and a product with can_buy N still comes back
                    // not buyable.
                    boolean canBuy = canBuyDefault;
                    if (object.has("can_buy")) {
                        canBuy = object.getString("can_buy").contentEquals("Y");
                    }

                    String imageTry = "";
                    String imageGuide = "";
                    String imageLogo = "";
                    if (isTry) {
                        imageTry = object.getString("image_try");
                        imageGuide = object.getString("image_guide");
                        imageLogo = object.getString("image_logo");
                    }

                    // imageList stays null when images is absent or empty, and never holds an
                    // empty list.
                    ArrayList<String> imageList = null;
                    if (object.has("images")) {
                        JSONArray img_array = object.getJSONArray("images");
                        if (img_array != null && img_array.length() > 0) {
                            int size = img_array.length();
                            imageList = new ArrayList<>(size);
                            for (int x = 0; x < size; x++) {
                                imageList.add(x, img_array.getString(x));
                            }
                        }
                    }

                    String detail = "";
                    if (object.has("detail")) {
                        detail = object.getString("detail");
                    }

                    String strPrice = object.getString("price_before_discount");
                    float price = 0;
                    if (strPrice != null) {
                        try {
                            price = Float.valueOf(strPrice);
                        } catch (Exception ignored) {
                        }
                    }

                    // product_price goes through Float.valueOf, so non-numeric text throws
                    // NumberFormatException out of this method; the callers catch Exception for
                    // that reason.
                    Order item = new Order(
                            object.getString("credit_product_id"),
                            accountId,
                            object.getString("product_name"),
                            object.getString("description"),
                            object.getString("cdid"),
                            object.getString("credit_name"),
                            object.getString("credit_unit"),
                            object.getString("image"),
                            imageTry,
                            Float.valueOf(object.getString("product_price")),
                            price,
                            isTry,
                            imageGuide,
                            imageLogo,
                            canBuy, imageList, detail, cardId);
                    item.currency = object.getString("currency");
                    list.add(index, item);
                }

                response.data = list;
            } else {
                response.data = null;
            }
        } else {
            response.status = false;
            response.msg = root.getString("msg");
        }
        return response;
    }

    /**
     * Reads every available shipping method and sorts them by weight like the payment methods.
     * Each method carries the cart's shipping address, which is empty when the reply has none.
     */
    private List<ShipmentMethod> getShipmentMethods(JSONObject root) throws JSONException {
        ArrayList<ShipmentMethod> list = new ArrayList<>();
        JSONArray methods = root.getJSONArray("available_shipping_method");
        String addr = "";
        if (root.has("shipping_address")) {
            addr = root.getString("shipping_address");
        }

        int len = methods.length();
        for (int index = 0; index < len; ++index) {
            JSONObject method = methods.getJSONObject(index);
            ShipmentMethod item = new ShipmentMethod();
            item.id = method.getInt("id");
            item.name = method.getString("name");
            item.remark = method.getString("remark");
            // value1 to value3 are optional and are left unset on the method when absent.
            if (method.has("value1")) {
                item.value1 = method.getString("value1");
            }
            if (method.has("value2")) {
                item.value2 = method.getString("value2");
            }
            if (method.has("value3")) {
                item.value3 = method.getString("value3");
            }
            item.weight = method.getInt("weight");
            item.isActive = (method.has("current") && method.getString("current").contentEquals("1")) || (method.has("status") && method.getString("status").contentEquals("A"));
            item.fee = method.getDouble("fee");
            item.address = addr;
            list.add(item);
        }

        if (list.size() > 0) {
            Collections.sort(list, new Comparator<Object>() {
                @Override
                public int compare(Object itemA, Object itemB) {
                    ShipmentMethod a = (ShipmentMethod) itemA;
                    ShipmentMethod b = (ShipmentMethod) itemB;
                    return (a.weight - b.weight);
                }
            });
        }

        return list;
    }

    /**
     * Sends a GET when body is null and a POST otherwise. It returns the body text only for a
     * successful status, and null for any other status, a timeout or an I/O error. The three
     * timeouts are each fifteen minutes.
     */
    private String executeRequest(String url, RequestBody body) {
        Log.d("mymy url", url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.MINUTES);
        builder.readTimeout(15, TimeUnit.MINUTES);
        builder.writeTimeout(15, TimeUnit.MINUTES);

        if (!url.contains("v2_login_get_cards") && !url.contains("/v2_login_third_party")) {
            url.contains("v2_login");
        }

        try {
            Request request = null;
            OkHttpClient httpClient = builder.build();

            if (body == null) {
                Request.Builder req = new Request.Builder();
                req.url(url);
                req.header("User-Agent", "Android" + ';' + this.accountId + ';' + AppUtils.getAppVersionName(context));
                request = req.build();
            } else {
                // The POST User-Agent carries the locally stored token, or an empty last part when
                // there is none, instead of the account token that buildRequestBody uses.
                String token = AppUtils.getToken(context);
                if (token == null) {
                    token = "";
                }
                Request.Builder req = new Request.Builder();
                req.url(url);
                req.header("User-Agent", "Android" + ';' + this.accountId + ';' + AppUtils.getAppVersionName(context) + ';' + token);
                req.method("POST", body);
                request = req.build();
            }

            try {
                okhttp3.Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (SocketTimeoutException ste) {
                return null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing, empty or "null" id is replaced by the first active method, or else by the first
     * listed one. Example: with methods 2 inactive and 5 active it returns "5", and with neither
     * active it returns "2".
     */
    private String selectPaymentId(String paymentId, List<PaymentMethod> methods) {
        if (paymentId == null || paymentId.isEmpty() || paymentId.contentEquals("null")) {
            for (PaymentMethod item : methods) {
                if (item.isActive) {
                    return String.valueOf(item.id);
                }
            }

            return String.valueOf(methods.get(0).id);
        } else {
            return paymentId;
        }
    }

    /**
     * Same selection rule as selectPaymentId, applied to the sorted shipment methods.
     */
    private String selectShipmentId(String shipmentId, List<ShipmentMethod> methods) {
        if (shipmentId == null || shipmentId.isEmpty() || shipmentId.contentEquals("null")) {
            for (ShipmentMethod item : methods) {
                if (item.isActive) {
                    return String.valueOf(item.id);
                }
            }

            return String.valueOf(methods.get(0).id);
        } else {
            return shipmentId;
        }
    }

    /**
     * Sends a delete for each stored comment of the post that is marked mdelete 1. Local rows are
     * not changed here; getPostComments clears the post's stored comments afterwards when the
     * reload succeeds.
     */
    private void deletePendingComments(String feedId) {
        Cursor cursor = resolver.query(CardProvider.POST_COMMENT_URI, new String[]{"_id"}, " feed_id like ? and mdelete=1", new String[]{feedId}, null);
        while (cursor != null && cursor.moveToNext()) {
            String cid = cursor.getString(cursor.getColumnIndex("_id"));
            Bundle bundle = new Bundle();

            try {
                JSONObject root = queryJson("/v2_update_post_comment", cidActionKeys, new String[] {cid, "delete"});
                if (root != null && root.getString("result").contentEquals("Success")) {
                    bundle.putBoolean("status", true);
                }
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps one coupon object to feed table values, or returns null when a required field is
     * missing. source_id doubles as feed_id, and type is always coupon.
     */
    private ContentValues parseCoupon(JSONObject data, String cardId) {
        try {
            ContentValues values = new ContentValues();
            values.put("card_id", cardId);
            String sourceId = data.getString("source_id");
            long createdTime = data.getInt("created");
            values.put("feed_id", sourceId);
            values.put("detail", data.getString("detail"));
            values.put("created", Long.valueOf(createdTime));
            values.put("expired", data.getInt("expired"));
            data.getString("status");
            values.put("status", data.getString("status"));
            values.put("type", "coupon");
            values.put("image_url", data.getString("image"));
            values.put("source_id", data.getString("source_id"));
            values.put("begin_date", Long.valueOf(data.getLong("begin_date")));
            values.put("limit_no", Long.valueOf(data.getLong("limit_no")));
            values.put("limited", Boolean.valueOf(data.getString("limited").contentEquals("Y")));
            // A JSON null usable_day stores 255, which has every bit of the weekDaysMask range
            // set, so the coupon counts as usable on all days.
            if (data.isNull("usable_day")) {
                values.put("useflag", 255);
            } else {
                values.put("useflag", weekDaysMask(data.getJSONArray("usable_day")));
            }

            // Coupons without live_begin get fixed defaults: duration 0, type S, empty pass code,
            // use_date 0, live_begin -1 and received equal to created.
            if (data.has("live_begin")) {
                values.put("duration", data.getLong("duration"));
                values.put("duration_type", data.getString("duration_type"));
                values.put("pass_code", data.getString("pass_code"));
                values.put("use_date", data.getString("use_date"));
                values.put("live_begin", data.getLong("live_begin"));
                values.put("received", data.getLong("received"));
            } else {
                values.put("duration", "0");
                values.put("duration_type", "S");
                values.put("pass_code", "");
                values.put("use_date", "0");
                values.put("live_begin", -1);
                values.put("received", Long.valueOf(createdTime));
            }

            values.put("total", data.getLong("total_count"));
            values.put("avaiable", data.getLong("available_count"));
            values.put("updated", data.getLong("updated"));
            return values;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Names the feed type sent as app by getFeeds: 1 is comment, 2 is coupon, and any other value
     * is default.
     */
    private String taskTypeName(int id) {
        Log.d("mymy checktask apps getappstring", ";" + id);
        switch (id) {
            case 1:
                return "comment";
            case 2:
                return "coupon";
            default:
                return "default";
        }
    }

	

	/**
	 * Asks for the try products of a card. Any exception, a null reply included, gives status
	 * false with No Connection.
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

	/**
	 * Sends the confirm SMS, marks the card as waiting with subscribed W, and tells the listener
	 * which card, phone and order it is waiting for. It returns the order id unchanged.
	 */
	public String sendConfirmSms(SubscribeTask.SubscribeListener listener, String cardId,String phone,String orderId,String price) {
		// ---sends an SMS message to another device---
		String SENT = context.getString(R.string.action_sms_send);
		Intent sentIntent = new Intent(SENT);
		sentIntent.putExtra("cardprice", price);
		sentIntent.putExtra("confirmcode", orderId);
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				sentIntent, 0);

		String DELIVERED = context.getString(R.string.action_sms_deliver);
		Intent deliveryIntent = new Intent(DELIVERED);
		sentIntent.putExtra("cardprice", price);
		sentIntent.putExtra("code", orderId);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				deliveryIntent, 0);
		// Example: a price of "49" picks the suffix 504, so the SMS goes to 4210504 with the body
		// 7011 followed by the order id.
		String sendto = "4210";
		String code = statusMessages.get(Math.round(Float.parseFloat(price)));
		sendto+= code;

		SmsManager sms = SmsManager.getDefault();

		sms.sendTextMessage(sendto, null, "7011" + orderId, sentPI,
		deliveredPI);

		updateSubscription(cardId, "W");
		
		listener.watingSMS(cardId, phone, orderId);
		return orderId;

	}

	
	

	/**
	 * On code 200 it returns every credit with its amount and whether it can be bought; a 200
	 * reply without data gives an empty list. Other codes return the server msg, and no reply or
	 * bad JSON give the network error message.
	 */
	public CreditResponse getCredits(String card_id){
		CreditResponse rep = new CreditResponse();
		try {
			JSONObject res = queryJson("/v2_get_credits", cardIdParams, new String[] { card_id });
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
							// can_buy must be present; any text other than Y reads as not buyable.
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
	 * On success msg carries the barcode that was sent; otherwise it carries the server msg or the
	 * network error message.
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
	 * On code 200 it returns every price entry of data; the data array is required even when
	 * empty. Each entry lists the gateways it can be paid through.
	 */
	public CreditsPriceResponse getCreditsPrice(String card_id,String cdid){
		CreditsPriceResponse rep = new CreditsPriceResponse();
		try {
			JSONObject jobj = queryJson("/v2_get_credits_price", cdidKeys, new String[] { card_id,cdid });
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
							// A gateway array turns on only the flags of the names it lists,
							// comparing case exactly. Without the array, usingline defaults to
							// true and the other gateway flag to false.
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
	
	/**
	 * Sends action unlike, unlike unlikeFeed's delete, and on success clears liked and mliked in
	 * the general feed table.
	 */
	public Bundle unlikeCard(String feedId){
		Bundle res = updateFeed(feedId, "unlike");
		if(res.getBoolean("status")){
			ContentValues values = new ContentValues();
			values.put("liked", 0);
			values.put("mliked", 0);
			
			context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id like ? ", new String[]{feedId});
		}
		return res;
	}
	
	
	/**
	 * On code 200 it returns the current balance, the expiring amount and every history entry in
	 * server order. data and history are both required.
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
		// Sends three kinds of pending change in turn: pin, unpin and delete flags, then
		// notification changes, then hide changes. Server replies are not read, and the local
		// pending columns are not cleared here.
		Log.d("mymy updateCard","yoyo updatecard");
		
		resolver = context.getContentResolver();

		Cursor c = resolver
				.query(CardProvider.CARDS_URI,
						new String[] { "card_id", "flag" ,"mnoti","mhide"},
						"flag is not null and flag != '' ", null, null);
		if (c != null) {
			while (c.moveToNext()) {
				String flag = c
						.getString(c.getColumnIndex("flag"));

				String cardId = c.getString(c.getColumnIndex("card_id"));
				Log.d("mymy update card before",cardId+";"+flag);
				String action = null;
				// flag U sends unpin, P sends pin and D sends delete; any other non-empty flag
				// sends nothing.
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
		
		if (c != null) {
			c.close();
		}
		// mnoti 1 sends nonoti and 2 sends noti; other non-zero values send nothing.
		Cursor notis = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id","mnoti"}, "mnoti != 0", null, null);
		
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
			notis.close();
		}

		// mhide 1 sends unhide and 2 sends hide; other non-zero values send nothing.
		notis = resolver.query(CardProvider.CARDS_URI, new String[]{"card_id","mhide"}, "mhide != 0", null, null);
		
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
			notis.close();
		}
	}
		
		

    /**
     * Fetches one page of a card's feeds of the given type into the table chosen by getAppTaskUri.
     * A first-page request, with to and from both 0 or less, first sends pending deletions and
     * like changes. It updates the card's unread counts from the reply and returns length and the
     * oldest created value as to.
     */
    public Bundle getFeeds(String cardId, int feedType, long to, long from) {
        Bundle bundle = new Bundle();
        Uri taskUri = getAppTaskUri(feedType);
        JSONObject response;
        String[] projection;
        String[] selection;
        Uri cardsUri = CardProvider.CARDS_URI;
        Log.d("mymy getFeeds", feedType + ";" + cardId);
        // Any positive to or from requests an older or newer page and skips sending pending
        // changes.
        if (to > 0L || from > 0L) {
            try {
                response = queryJson("/v2_get_feeds", appKeys, new String[]{cardId, taskTypeName(feedType), String.valueOf(to), String.valueOf(from)});
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", e.getMessage());
                return bundle;
            }
        } else {
            // Push locally pending deletions and like changes before fetching a fresh list
            try {
                projection = new String[]{"card_id", "feed_id"};
                selection = new String[]{cardId};
                Cursor cursor = resolver.query(taskUri, projection, "card_id like ? and status = 'D'", selection, "created desc");
                if (cursor != null) {
                    Log.d("mymy getFeeds has delete", String.valueOf(cursor.getCount()));
                    while (cursor.moveToNext()) {
                        cursor.getString(cursor.getColumnIndex("card_id"));
                        unlikeFeed(cursor.getString(cursor.getColumnIndex("feed_id")));
                    }
                    cursor.close();
                }
                // mliked 2 is sent as a like and any other positive value as an unlike, the same
                // rule syncAllPosts uses for the general feed.
                Cursor cursor2 = resolver.query(taskUri, new String[]{"card_id", "feed_id", "mliked"}, "card_id like ? and mliked > 0", new String[]{cardId}, "created desc");
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        int mliked = cursor2.getInt(cursor2.getColumnIndex("mliked"));
                        if (mliked != 2) {
                            unlikeCard(cursor2.getString(cursor2.getColumnIndex("feed_id")));
                        } else {
                            likeFeed(cursor2.getString(cursor2.getColumnIndex("feed_id")));
                        }
                    }
                    cursor2.close();
                }
            } catch (Exception e) {
            }
            try {
                response = queryJson("/v2_get_feeds", appKeys, new String[]{cardId, taskTypeName(feedType)});
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", e.getMessage());
                return bundle;
            }
        }
        if (response == null) {
            bundle.putBoolean("status", false);
            bundle.putString("MSG", context.getString(R.string.MSG_NETWORK_ERROR));
            return bundle;
        }
        try {
            String msg = response.getString("msg");
            int code = 200;
            if (response.has("code")) {
                code = response.getInt("code");
            }
            // unreadFeeds sums the feed and helpdesk counts. A missing or unreadable count stores
            // 0 for that column without stopping the sync.
            int unreadFeeds = 0;
            if (!msg.contentEquals("OK")) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", msg);
                bundle.putInt("code", code);
                return bundle;
            }
            if (response.has("unread_apps")) {
                ContentValues values = new ContentValues();
                JSONObject unreadApps = response.getJSONObject("unread_apps");
                if (unreadApps.has("feed")) {
                    try {
                        int feeds = unreadApps.getInt("feed");
                        unreadFeeds = 0 + feeds;
                        values.put("unread_app_feeds", feeds);
                    } catch (Exception e) {
                        values.put("unread_app_feeds", 0);
                    }
                } else {
                    values.put("unread_app_feeds", 0);
                }
                if (unreadApps.has("helpdesk")) {
                    try {
                        int helpdesk = unreadApps.getInt("helpdesk");
                        unreadFeeds += helpdesk;
                        values.put("unread_app_helpdesk", helpdesk);
                    } catch (Exception e) {
                        values.put("unread_app_helpdesk", 0);
                    }
                } else {
                    values.put("unread_app_helpdesk", 0);
                }
                // For feedType 0, unless to and from are both 1, unread_app_feeds and the combined
                // unread_feeds are set to 0 while unread_app_helpdesk keeps its value. Example:
                // feed 3 and helpdesk 2 give unread_feeds 5 for feedType 1, but 0 for feedType 0
                // with to 0.
                if (feedType == 0 && (to != 1 || from != 1)) {
                    values.put("unread_app_feeds", 0);
                    unreadFeeds = 0;
                }
                values.put("unread_feeds", unreadFeeds);
                try {
                    resolver.update(cardsUri, values, "card_id like ?", new String[]{cardId});
                } catch (Exception e) {
                }
            }
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentValues values2 = new ContentValues();
            JSONArray feedArray = response.getJSONArray("feeds");
            int length = feedArray.length();
            // The card's stored rows of this type are cleared only on a request with to 0 whose
            // reply has feeds.
            if (to == 0 && length > 0) {
                resolver.delete(taskUri, "card_id like ?", new String[]{cardId});
            }
            Long oldest = null;
            for (int i = 0; i < length; i++) {
                JSONObject feed = feedArray.getJSONObject(i);
                values2.put("card_id", cardId);
                String feedId = feed.getString("feed_id");
                values2.put("feed_id", feed.getString("feed_id"));
                values2.put("detail", feed.getString("detail"));
                long created = feed.getInt("created");
                if (feedType == 0) {
                    // Each general feed row gets a pin value from System.nanoTime, which only
                    // grows, so later rows of a page get larger values.
                    values2.put("pin", Long.valueOf(System.nanoTime()));
                }
                if (oldest == null || created < oldest) {
                    oldest = created;
                }
                String type = feed.getString("type");
                values2.put("created", created);
                values2.put("expired", feed.getInt("expired"));
                values2.put("link", feed.getString("link"));
                values2.put("status", feed.getString("status"));
                values2.put("type", type);
                values2.put("readed", feed.getString("be_read"));
                values2.put("image_url", feed.getString("image"));
                values2.put("source_id", feed.getString("source_id"));
                if (feedType == 0 && type.contentEquals("post")) {
                    values2.put("liked", feed.getInt("liked") > 0 ? 1 : 0);
                    values2.put("commented", feed.getInt("commented") > 0 ? 1 : 0);
                    values2.put("like_count", feed.getInt("like_count"));
                    values2.put("comment_count", feed.getInt("comment_count"));
                }
                // Coupon feeds also need begin_date, used, limit_no, limited and a usable_day
                // array; a missing one throws JSONException and the bundle reports it.
                if (feedType == 2) {
                    values2.put("begin_date", feed.getLong("begin_date"));
                    values2.put("used", feed.getLong("used"));
                    values2.put("limit_no", feed.getLong("limit_no"));
                    values2.put("limited", feed.getString("limited").contentEquals("Y"));
                    values2.put("useflag", Integer.valueOf(weekDaysMask(feed.getJSONArray("usable_day"))));
                }
                // Update the existing row, then insert it in case it did not exist yet
                operations.add(ContentProviderOperation.newUpdate(taskUri).withSelection("feed_id like ?", new String[]{feedId}).withValues(values2).build());
                operations.add(ContentProviderOperation.newInsert(taskUri).withValues(values2).build());
            }
            resolver.applyBatch("com.synera.cards.yaowarat", operations);
            resolver.notifyChange(taskUri, null);
            bundle.putInt("length", length);
            // Example: created values 900 and 700 return to = 700, which the caller passes back as
            // to for the next older page.
            bundle.putLong("to", oldest == null ? 0L : oldest);
            bundle.putBoolean("status", true);
            bundle.putString("MSG", "OK");
            bundle.putInt("code", code);
        } catch (RemoteException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", "No Connection");
            // The unread badge is refreshed when the provider batch fails, since the unread counts
            // may already have been written above.
            CardSyncAdapterService.updateUnreadBadge(context);
        } catch (OperationApplicationException e2) {
            e2.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", "No Connection");
            CardSyncAdapterService.updateUnreadBadge(context);
        } catch (JSONException e3) {
            e3.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", e3.getMessage());
        }
        return bundle;
    }

    /**
     * Sends the new amount with the cart's last updated stamp and, on code 200, fills the full
     * cart from the reply. Any exception, a null reply included, gives status false with No
     * Connection.
     */
    public CartUpdateResponse updateCart(String cardId, String productId, int amount, long updated) {
        CartUpdateResponse response = new CartUpdateResponse();
        try {
            JSONObject json = queryJson("/v2_shop_updatecart", purchaseKeys, new String[]{cardId, productId, String.valueOf(amount), String.valueOf(updated)});
            response.code = json.getInt("code");
            if (response.code == 200) {
                JSONObject data = json.getJSONObject("data");
                response.status_cart = data.getString("status");
                response.status_name = data.getString("status_name");
                response.status_remark = data.getString("status_remark");
                response.currency = data.getString("currency");
                response.total_price = (float) data.getDouble("total_price");
                response.noted = data.getString("noted");
                response.id = data.getString("id");
                response.card_id = data.getString("card_id");
                response.updated = data.getLong("updated");
                response.status = true;
                response.paymentMethods = getPaymentMethods(data);
                response.shipmentMethods = getShipmentMethods(data);
                response.shipment_address = data.getString("shipping_address");
                response.shipment_fee = data.getDouble("shipping_fee");
                response.shipment_name = data.getString("shipping_name");
                response.payment_method = selectPaymentId(data.getString("payment_method"), response.paymentMethods);
                response.shipment_method = selectShipmentId(data.getString("shipping_method"), response.shipmentMethods);
                response.customerDetail = parseCustomerDetail(data);
                response.orders = parseOrders(data);
            } else {
                response.status = false;
                response.msg = json.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.status = false;
            response.msg = "No Connection";
        }
        return response;
    }

    /**
     * Fetches any URL with a GET and parses the body as a JSON object. It returns null for a
     * non-successful status, an I/O error or a body that is not a JSON object. Its User-Agent
     * carries the uuid where executeRequest puts the account id.
     */
    public JSONObject fetchJson(String url) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15L, TimeUnit.MINUTES);
        clientBuilder.readTimeout(15L, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(15L, TimeUnit.MINUTES);
        try {
            OkHttpClient client = clientBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("User-Agent", "Android;" + deviceUuid + ";" + AppUtils.getAppVersionName(context) + ";");
            okhttp3.Response response = client.newCall(requestBuilder.build()).execute();
            if (response.isSuccessful()) {
                return new JSONObject(response.body().string());
            }
            response.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the action to the server and, on msg Success, marks the online card as not subscribed.
     * For delete it also lowers its category's count and removes the card row. It returns the
     * server msg, or null on any exception, a null reply included.
     */
    public String updateOnlineCard(String cardId, String status) {
        Log.d("mymy updateOnlineCard", cardId + ";" + status);
        try {
            JSONObject response = queryJson("/v2_update_card", cardActionKeys, new String[]{cardId, status});
            if (response.getString("msg").contentEquals("Success")) {
                ContentValues values = new ContentValues();
                values.put("subscribed", "N");
                int result = resolver.update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?", new String[]{cardId});
                Log.d("mymy update onlineCard", "num=" + result);
                resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                if (status.contentEquals("delete")) {
                    Cursor cardCursor = resolver.query(CardProvider.CARDS_URI, new String[]{"category"}, "card_id LIKE ? ", new String[]{cardId}, null);
                    if (cardCursor.moveToNext()) {
                        String category = cardCursor.getString(cardCursor.getColumnIndex("category"));
                        Cursor cursor = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"numcard"}, "name LIKE ?", new String[]{category}, null);
                        // The category is matched by name. When several rows match, the last one's
                        // numcard is used.
                        int count = 0;
                        while (cursor.moveToNext()) {
                            count = cursor.getInt(cursor.getColumnIndex("numcard"));
                        }
                        // The count never drops below 0. Example: numcard 1 becomes 0, and numcard
                        // 0 stays 0.
                        int count2 = count - 1;
                        if (count2 < 0) {
                            count2 = 0;
                        }
                        ContentValues values2 = new ContentValues();
                        values2.put("numcard", Integer.valueOf(count2));
                        resolver.update(CardProvider.CATEGORIES_URI, values2, "name LIKE ?", new String[]{category});
                        resolver.notifyChange(CardProvider.CATEGORIES_URI, null);
                        AppUtils.broadcastAction(context, AppUtils.getStringById(context, R.string.action_update_category));
                    }
                    resolver.delete(CardProvider.CARDS_URI, "card_id LIKE ?", new String[]{cardId});
                    resolver.notifyChange(CardProvider.CARDS_URI, null);
                }
            }
            return response.getString("msg");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A negative fromRowId fetches messages from the start, and any other value is sent as the
     * position to fetch from. It returns saveMessages' result, or -1 when the call fails or result
     * is not a JSON array.
     */
    public long getHelpdeskMessages(String feedId, long fromRowId) {
        HelpdeskClient helpdeskClient = new HelpdeskClient(context, ApiConfig.baseUrl);
        HelpdeskClient.ApiResult result;
        Log.d("mymy get MSG", String.valueOf(fromRowId));
        if (fromRowId < 0) {
            result = helpdeskClient.request("api/helpdesk/getmsg", HelpdeskClient.FILTER_KEYS,
                  new String[] { feedId });
        } else {
            result = helpdeskClient.request("api/helpdesk/getmsg", HelpdeskClient.FILTER_KEYS,
                  new String[] { feedId, String.valueOf(fromRowId) });
        }
        if (result.success) {
            try {
                // The third argument is true for fromRowId 0 or below, so both a negative start
                // and 0 are passed as a first load.
                return helpdeskClient.saveMessages(result.json.getJSONArray("result"), feedId, fromRowId <= 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Sends the code alone when feedId is null. On result Success it returns status true with code
     * 200, or 0 when the reply's code text is empty. Any other result reports code 404 whatever
     * the server code. A null reply or any other exception gives the network error message.
     */
    public Bundle useCode(String code, String feedId) {
        Bundle response = new Bundle();
        try {
            JSONObject json;
            if (feedId == null) {
                json = queryJson("/v2_use_code", USE_CODE_KEYS, new String[] { code });
            } else {
                json = queryJson("/v2_use_code", USE_CODE_KEYS, new String[] { code, feedId });
            }
            String msg = json.getString("msg");
            String result = json.getString("result");
            String responseCode = "200";
            if (json.has("code")) {
                responseCode = json.getString("code");
            }

            if (result.contentEquals("Success")) {
                response.putString("msg", msg);
                response.putBoolean("status", true);

                if (responseCode == null || responseCode.isEmpty()) {
                    response.putInt("code", 0);
                } else {
                    response.putInt("code", 200);
                }
                response.putString("transaction_id", json.getString("code"));
            } else {
                response.putString("msg", msg);
                response.putBoolean("status", false);
                response.putInt("code", 404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            response.putBoolean("status", false);
        }
        return response;
    }

    /**
     * Replaces the whole news table only when the reply lists at least one item, so an empty list
     * keeps the stored news and still returns status true. The items are inserted in reverse
     * server order.
     */
    public Bundle fetchNews() {
        Bundle bundle = new Bundle();
        JSONObject json;
        try {
            json = queryJson("/v2_get_news", noParams, null);
            if (json != null && json.getString("msg").contentEquals("OK")) {
                bundle.putString("msg", "OK");
                JSONArray news = json.getJSONArray("news");
                Log.d("mymy getnews", news.length() + ";");
                int n = news.length();
                if (n > 0) {
                    ContentValues value = new ContentValues();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    JSONObject newsItem;
                    for (int i = n - 1; i >= 0; i--) {
                        newsItem = news.getJSONObject(i);
                        value.put("card_id", newsItem.getString("card_id"));
                        value.put("card_name", newsItem.getString("card_name"));
                        value.put("created", Integer.valueOf(newsItem.getString("created")));
                        value.put("img_path", newsItem.getString("img_path"));
                        value.put("link", newsItem.getString("link"));
                        value.put("news_id", newsItem.getString("news_id"));
                        value.put("size", newsItem.getString("size"));
                        value.put("type", newsItem.getString("type"));
                        operations.add(ContentProviderOperation.newInsert(CardProvider.NEWS_URI).withValues(value).build());
                    }
                    try {
                        // The delete runs at once through the resolver, before the batch of
                        // inserts is applied.
                        resolver.delete(CardProvider.NEWS_URI, null, null);
                        Log.d("mymy getnews insert", operations.size() + ";");
                        resolver.applyBatch("com.synera.cards.yaowarat", operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                bundle.putBoolean("status", true);
            } else {
                if (json != null) {
                    bundle.putString("msg", json.getString("msg"));
                    bundle.putBoolean("status", false);
                } else {
                    bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                    bundle.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            bundle.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            bundle.putBoolean("status", false);
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Without an id number only pp_id and card_id are sent. addin is false unless the server
     * answers 312. On code 200 it returns the card id, the new and now values, the transaction id
     * and the remark.
     */
    public Bundle usePointProduct(String pp_id, String card_id, String thaiid, String creditcardid) {
        JSONObject json;
        Bundle result = new Bundle();
        try {
            if (thaiid == null || thaiid.isEmpty()) {
                json = queryJson("/v2_use_point_product", paymentParams, new String[] {
                      pp_id, card_id
                });
            } else {
                json = queryJson("/v2_use_point_product", paymentParams, new String[] {
                      pp_id, card_id, thaiid, creditcardid
                });
            }

            result.putBoolean("addin", false);
            if (json == null) {
                result.putBoolean("status", false);
                result.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return result;
            }
            int code = json.getInt("code");
            switch (code) {
                case 200: {
                    result.putBoolean("status", true);
                    result.putString("card_id", json.getJSONObject("data").getString("card_id"));
                    result.putString("new", json.getJSONObject("data").getString("new"));
                    result.putString("now", json.getJSONObject("data").getString("now"));
                    result.putString("id", json.getJSONObject("data").getString("transaction_id"));
                    result.putString("remark", json.getJSONObject("data").getString("remark"));
                    result.putString("msg", json.getString("msg"));
                    return result;
                }
                // Code 312 returns the server msg with status false and addin true, so the caller
                // can tell it apart from other failures.
                case 312: {
                    result.putString("msg", json.getString("msg"));
                    result.putBoolean("status", false);
                    result.putBoolean("addin", true);
                    return result;
                }
                default: {
                    break;
                }
            }

            result.putString("msg", json.getString("msg"));
            result.putBoolean("status", false);
        } catch (JSONException e) {
            e.printStackTrace();
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        } catch (Exception e) {
            result.putString("msg", context.getString(R.string.MSG_NETWORK_ERROR));
            result.putBoolean("status", false);
        }
        return result;
    }

    /**
     * Upserts one page of online cards by _id, with ordering set to index plus offset, then
     * recounts numonline for every category and copies each category's name onto its online cards.
     * The recount runs even when the fetch failed, and the return value is the page length, or 0
     * when the page was never read.
     */
    public int syncOnlineCards(String category, int offset) {
        int cardCount = 0;
        JSONArray cards;
        try {
            JSONObject root = queryJson(
                  "/v2_get_online_cards", ONLINE_CARD_QUERY_KEYS,
                  new String[] { category, String.valueOf(offset) });
            cards = root.getJSONArray("cards");
            cardCount = cards.length();
            ContentValues value = new ContentValues();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < cardCount; i++) {
                Log.d("mymy online > 0:", ";" + i);
                JSONObject onlineCard = cards.getJSONObject(i);
                String cardId = onlineCard.getString("card_id");
                value.put("_id", cardId);
                value.put("name", onlineCard.getString("name"));
                value.put("cat_id", onlineCard.getString("cat_id"));
                value.put("subscribed", onlineCard.getString("subscribed"));
                value.put("description", onlineCard.getString("description"));
                value.put("price", onlineCard.getString("price"));
                value.put("image", onlineCard.getString("image"));
                value.put("merchant", onlineCard.getString("merchant"));
                value.put("statusonline", onlineCard.getString("status"));
                value.put("publish", "Y");
                value.put("has_helpdesk", 0);
                value.put("has_shop", 0);

                // Example: offset 20 gives the first card of the page ordering 20 and the fifth
                // ordering 24.
                value.put("ordering", Integer.valueOf(i + offset));
                Uri uri = CardProvider.CARDS_ONLINE_URI;
                Cursor cursor = resolver.query(uri, new String[] { "_id" },
                      "_id LIKE ?", new String[] { cardId }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(value)
                          .withSelection("_id LIKE ?", new String[] { cardId }).build());
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    operations.add(ContentProviderOperation.newInsert(uri).withValues(value).build());
                }
            }
            resolver.applyBatch("com.synera.cards.yaowarat", operations);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri = CardProvider.CATEGORIES_URI;
        Uri onlineCardsUri = CardProvider.CARDS_ONLINE_URI;
        // The single projection entry names two columns, read back as indexes 0 and 1.
        Cursor cursorC = resolver.query(uri, new String[] { "cat_id,name" },
              null, null, null);
        String catID;
        String catName;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        while (cursorC != null && cursorC.moveToNext()) {
            catID = cursorC.getString(0);
            catName = cursorC.getString(1);
            Cursor cursorCard = resolver.query(onlineCardsUri, new String[] { "_id" },
                  "cat_id LIKE ?", new String[] { catID }, null);
            int oCount = 0;
            if (cursorCard != null) {
                oCount = cursorCard.getCount();
            }

            ContentValues value = new ContentValues();
            ContentValues value2 = new ContentValues();
            value.put("numonline", Integer.valueOf(oCount));
            value2.put("category", catName);

            operations.add(ContentProviderOperation.newUpdate(uri).withValues(value)
                  .withSelection("cat_id LIKE ?", new String[] { catID }).build());
            operations.add(ContentProviderOperation.newUpdate(onlineCardsUri).withValues(value2)
                  .withSelection("cat_id LIKE ?", new String[] { catID }).build());
        }
        try {
            resolver.applyBatch("com.synera.cards.yaowarat", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        return cardCount;
    }

    /**
     * Marks the online card as waiting with subscribed W, the same state sendConfirmSms sets.
     */
    public void markCardPending(String card_id) {
        updateSubscription(card_id, "W");
    }

    /**
     * Fetches one online card's full detail and upserts it into the online card table by _id. It
     * returns self, subscribed and status true on success. No reply returns status false alone,
     * and a missing required field returns status false after being logged.
     */
    public Bundle fetchOnlineCardDetail(String card_id) {
        Bundle b = new Bundle();
        try {
            JSONObject r = queryJson("/v2_get_online_card_detail", cardIdParams,
                  new String[] { card_id });
            if (r == null) {
                b.putBoolean("status", false);
                return b;
            }
            ContentValues values = new ContentValues();
            values.put("benefits", r.getString("benefits"));
            values.put("cat_id", r.getString("cat_id"));
            values.put("code", r.getString("code"));
            values.put("created", r.getString("created"));
            values.put("description", r.getString("description"));
            values.put("expired", r.getString("expired"));
            values.put("greeting_msg", r.getString("greeting_msg"));
            values.put("merchant_name", r.getString("merchant_name"));
            values.put("merchant_tel", r.getString("merchant_tel"));
            values.put("merchant_url", r.getString("merchant_url"));
            values.put("mid", r.getString("mid"));
            values.put("name", r.getString("name"));
            values.put("need_verify", r.getString("need_verify"));
            values.put("period", r.getString("period"));
            values.put("image", r.getString("image"));
            values.put("price", r.getString("price"));
            values.put("status", r.getString("status"));
            if (r.has("subscribed")) {
                values.put("subscribed", r.getString("subscribed"));
            } else {
                values.put("subscribed", "N");
            }
            values.put("updated", r.getString("updated"));

            values.put("ooi_id", r.getString("ooi_id"));
            values.put("tags", r.getString("tags"));
            values.put("img_updated", r.getString("img_updated"));
            values.put("publish", r.getString("publish"));

            // self_subscribe is required and is stored as 1 or 0; the bundle's self flag repeats
            // the same test.
            if (r.getString("self_subscribe").contentEquals("Y")) {
                values.put("self_subscribe", 1);
            } else {
                values.put("self_subscribe", 0);
            }

            if (r.has("full")) {
                // full is optional and is stored under ffull as a boolean, compared without regard
                // to case.
                values.put("ffull", r.getString("full").equalsIgnoreCase("Y"));
            }

            if (r.has("level_id")) {
                String lid = r.getString("level_id");
                if (lid == null || lid.contentEquals("null")) {
                    lid = "";
                }
                Log.d("mymy level_id", lid);
                values.put("level_id", lid);
            }
            if (r.has("level")) {
                String lname = r.getString("level");
                // The level and branch texts null and false both become empty, while level_id and
                // referrer_code only drop null.
                if (lname == null || lname.contentEquals("null") || lname.contentEquals("false")) {
                    lname = "";
                }
                Log.d("mymy level", lname);
                values.put("level", lname);
            }
            if (r.has("branch")) {
                String branch = r.getString("branch");
                if (branch == null || branch.contentEquals("null") || branch.contentEquals("false")) {
                    branch = "";
                }
                Log.d("mymy level", branch);
                values.put("branch", branch);
            }
            if (r.has("referrer_code")) {
                String rcode = r.getString("referrer_code");
                if (rcode == null || rcode.contentEquals("null")) {
                    rcode = "";
                }
                Log.d("mymy refercode", rcode);
                values.put("referer_code", rcode);
            }

            if (r.has("plastic_card_img")) {
                String pimage = r.getString("plastic_card_img");
                if (pimage == null || pimage.contentEquals("null")) {
                    pimage = "";
                }
                Log.d("mymy pimage", pimage);
                values.put("plastic_card_img", pimage);
            }
            if (r.has("plastic_back")) {
                String pimageback = r.getString("plastic_back");
                Log.d("mymy url plastic_back", pimageback);
                if (pimageback == null || pimageback.contentEquals("null")) {
                    pimageback = "";
                }
                values.put("plastic_card_back_img", pimageback);
            }
            if (r.has("plastic_card_no")) {
                String plasticCode = r.getString("plastic_card_no");
                // plastic_card_no drops only the text false; a JSON null is stored as the text
                // null.
                if (plasticCode == null || plasticCode.contentEquals("false")) {
                    plasticCode = "";
                }
                Log.d("mymy refercode", plasticCode);
                values.put("plastic_code", plasticCode);
            }

            values.put("_id", card_id);

            boolean selfCard = r.getString("self_subscribe").contentEquals("Y");
            b.putBoolean("self", selfCard);
            if (r.has("verify_code")) {
                values.put("verify_code", r.getString("verify_code"));
            }
            // Updates by _id first and inserts only when no row matched, so one row per card is
            // kept.
            if (resolver.update(CardProvider.CARDS_ONLINE_URI, values, " _id like ? ",
                  new String[] { card_id }) < 1) {
                resolver.insert(CardProvider.CARDS_ONLINE_URI, values);
            }
            if (r.has("subscribed")) {
                if (r.getString("subscribed").contentEquals("Y")) {
                    b.putBoolean("subscribed", true);
                } else {
                    b.putBoolean("subscribed", false);
                }
            } else {
                b.putBoolean("subscribed", false);
            }

            b.putBoolean("status", true);
            resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
        } catch (JSONException e) {
            Log.d("mymy error getonline detail", e.getLocalizedMessage());
            e.printStackTrace();
            b.putBoolean("status", false);
        }
        return b;
    }}
