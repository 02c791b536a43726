package cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import api.ApiConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuotaDialogs {

	private ContentResolver contentResolver;
	private final Context context;

	private final String baseUrl;

	public QuotaDialogs(Context context0,String baseUrl1) {
		baseUrl = baseUrl1;
		context = context0;
		contentResolver = context0.getContentResolver();
		// The device ID and app id are fixed for the life of this object.
		deviceUuid = getDeviceUuid(context0);
		accountId = AppUtils.getDebugAppId(context0);
	}

	private void saveLastChanged(int value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lastchanged", value);
		// commit() writes synchronously, so the value is saved before the caller goes on.
		editor.commit();
	}

	private void updateSubscribed(String id, String subscribed) {
		ContentValues values = new ContentValues();
		values.put("subscribed", subscribed);
		Uri uri = CardProvider.SUBSCRIPTIONS_URI;
		contentResolver.update(uri, values, "_id LIKE ?", new String[]{id});
		// Observers of the subscriptions URI are told to reload after the update.
		contentResolver.notifyChange(uri, null);
	}


	private final static String[] cardsParams = {"update", "lat", "lon"};

    private final static String[] appKeys = {"card_id", "app", "to", "from"};
    private final static String[] cardListParams = {"card_id", "filter", "offset"};
    private final static String[] couponParams = {"card_id", "coupon_id"};
    private final static String[] rangeKeys = {"to", "from"};
    private final static String[] feedCommentParams = {"feed_id", "action", "comment", "image"};
    private final static String[] noParams = {};
    private final static String[] ONLINE_CARD_QUERY_KEYS = {"category", "offset","keyword","mode","lat","lon"};
    private final static String[] nearbySearchParams = {"category", "offset", "keyword", "lat", "lon"};
    private final static String[] nearbyParams = {"category", "offset", "mode", "lat", "lon"};
    private final static String[] browseParams = {"category", "offset", "keyword", "mode", "lat", "lon"};
    private final static String[] browseNearbyParams = {"category","offset","mode","lat","lon"};
    private final static String[] cardIdParams = {"card_id"};
    private final static String[] cardPassParams = {"card_id", "pass"};
    private final static String[] cardCommentParams = {"card_id", "comment", "image"};
    private final static String[] cardActionKeys = {"card_id", "action"};
    private final static String[] registerKeys = {"version", "os","custom_id"};
    private final static String[] pushKeys = {"service", "push_token", "custom_id"};
    private final static String[] loginParams = {"access_token", "user", "service", "model", "device_name", "os_version", "appid"};
    private final static String[] registerKeysNoUser = {"access_token", "service", "model", "device_name", "os_version", "appid"};
    private static final String[] USE_CODE_KEYS = {"code", "feed_id"};
	private static final String[] CARD_FILTER_KEYS = {"card_id", "filter"};
	private static final String[] TRANSACTION_STATUS_KEYS = {"tid" ,"status"};
    private final static String[] paymentParams = {"pp_id", "card_id", "thaiid", "creditcardid"};
    private final static String[] totpParams = {"card_id", "totp", "level"};
    private final static String[] serialKeys = {"serial", "card_id"};
    private final static String[] serialCardParams = {"serial", "card_id"};
    private final static String[] cardIdKeys = {"card_id"};
    private final static String[] pidRangeParams = {"pid", "to", "from"};
    private final static String[] cidActionKeys = {"cid", "action"};
    private final static String[] cardIdOnlyParams = {"card_id"};
    private final static String[] referralParams = {"card_id", "referrer_code"};
    private final static String[] cardProfileParams = {"card_id", "card_barcode", "profile"};
    private final static String[] cardBarcodeParams = {"card_id", "card_barcode"};
    private final static String[] customIdKeys = {"custom_id", "updated"};
    private final static String[] cardIdKeys2 = {"card_id"};
	private final static String[] cdidKeys = {"card_id","cdid"};
    private final static String[] cdidParams = {"card_id", "cdid"};
    private final static String[] cdidPidParams = {"card_id", "cdid", "cdpid"};
    private final static String[] promptPayParams = {"promptpay"};

    private final String[] searchKeys = {"card_id", "offset","keyword"};
	private final String[] cardOffsetParams = {"card_id", "offset"};
	private final String[] cardCategoryParams = {"card_id", "offset", "category", "keyword"};
	private final String[] cardFortryParams = {"card_id", "fortry"};
	private final String[] purchaseKeys = {"card_id","product_id", "amount", "time"};
	private final String[] checkoutKeys = {"card_id","note","payment_method", "shipping_method", "shipping_address","omise_token"};
	private final String[] orderKeys = {"card_id", "note", "payment_method", "shipping_method","return_uri" ,"shipping_address", "order_id"};
	private final String[] orderKeys2 = {"card_id", "note", "payment_method", "shipping_method","return_uri" , "order_id"};
	private final String[] checkoutKeys2 = {"card_id", "note", "payment_method", "shipping_method","omise_token" };

	public static final SparseArray<String> statusMessages;

	static {
		statusMessages = new SparseArray<String>();
		statusMessages.put(10,"501");
		statusMessages.put(20,"502");
		statusMessages.put(30,"503");
		statusMessages.put(49,"504");
		statusMessages.put(79,"507");
		statusMessages.put(99,"509");
        statusMessages.put(149,"514");

	}

	private final String[] cardIdKeys3 = {"card_id"};
	private final String[] orderDetailParams = {"card_id","order_id","qr"};
	private final String[] cardIdOnlyKeys = {"card_id"};
	private final String[] orderIdKeys = {"card_id", "order_id"};
	private final String accountId;
	private final String deviceUuid;

	public static String getAccountToken(Context context0) {
		String serverToken = null;
		String localToken = null;

		AccountManager accountManager = AccountManager.get(context0);
		Account[] accounts =accountManager.getAccountsByType(
					context0.getResources().
					getString(R.string.account_type));

		// Only the first account of the app's type is read.
		if (accounts.length > 0) {
				serverToken = accountManager.getUserData(accounts[0],"token");
		}


		localToken=AppUtils.getToken(context0);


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








    private void addCards(JSONArray cardArray,String token,int lastChange ) throws JSONException{
		Log.d("mymy addcards","start");
		Uri carduri = CardProvider.CARDS_URI;
		int changed;
		String cardId,status;
		String category,categoryId,thumb_id,img_url;
		JSONObject jsonObject;
		JSONArray cardPhotoArray;
		int maxlocal_id;
		ContentValues values;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Integer one = 1;

		// Cards are processed from the last array entry to the first. The batch operations are
		// queued in that reverse order.
		for (int i = cardArray.length()-1; i >= 0; i--) {
			values = new ContentValues();
			jsonObject = cardArray.getJSONObject(i);
			boolean isOnlineCard = jsonObject.getString("card_id").startsWith("OL");

			cardId = jsonObject.getString("card_id");
			Log.d("mymy addcards", cardId  + ";" + isOnlineCard);
			values.put("card_id", cardId);
			status = jsonObject.getString("status");

			Log.d("mymy addcards0.3", cardId  + ";" +status);

			if (status.contentEquals("A")||status.contentEquals("U")) {
				categoryId = jsonObject.getString("cat_id");
				category = jsonObject.getString("category");
				Log.d("mymy addcards0.4", cardId  + ";" +categoryId);
				// getString turns a JSON null into the text "null". A card without a category is
				// filed under "others"/"8" and forced to "U", so it becomes an update instead of
				// an insert.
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
				// sscreated is written only when the server sends it, so an update keeps any
				// stored value.
				if (jsonObject.has("sscreated")) {
					values.put("sscreated", jsonObject.getInt("sscreated"));
				}
				values.put("created", jsonObject.getInt("created"));
				values.put("expire_date", jsonObject.getInt("expire_date"));



				Log.d("mymy addcards2", cardId  + ";");

				// unique_id is optional. If it is missing or not an integer, the column is left
				// unset and the card is still saved.
				try {
					values.put("unique_id", jsonObject.getInt("unique_id"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				changed = jsonObject.getInt("changed");
				values.put("changed", changed);
				if (changed > lastChange) {
					lastChange = changed;
				}

				Log.d("mymy addcards3", cardId  + ";");

				if (isOnlineCard) {
					Log.d("mymy  add online", cardId);

					thumb_id = jsonObject.getString("images")+"/crop";
					img_url = jsonObject.getString("images")+"/full";
					Log.d("mymy card online",thumb_id);


					// The menu is stored as raw JSON text and only when present. Otherwise any
					// stored menu_config is kept.
					if (jsonObject.has("menu")) {
						JSONArray jsonArray0 = jsonObject.getJSONArray("menu");
						jsonArray0.toString();
						values.put("menu_config", jsonArray0.toString());
					}
					// Flags are set only for app names that appear in the list. Names that are not
					// listed leave their columns untouched, and unknown names are ignored.
					JSONArray app = jsonObject.getJSONArray("app");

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
							// This adds to any earlier coupon type instead of replacing it, so the
							// order of the app entries matters. "use_coupon_with_qr" then
							// "use_coupon_by_merchant" gives 2 + 3 = 5, but the reverse order
							// gives 2, because the later plain assignment overwrites the sum.
							couponType = couponType+3;
						} else if (appvalue.contentEquals("use_point_no_qr")) {
							// If more than one point mode is listed, the last one listed wins.
							values.put("type_point", 0);
						} else if (appvalue.contentEquals("use_point_with_qr")) {
							values.put("type_point", one);
						} else if (appvalue.contentEquals("use_point_by_merchant")) {
							values.put("type_point", 2);
						}

					}
					values.put("type_coupon", couponType);
					// The server sends "Y" for on, and anything else is stored as 0. mnoti and
					// mhide are reset to 0 on every sync.
					int notitoform = 0;
					if (jsonObject.getString("noti").contentEquals("Y")) {
						notitoform = 1;
					}
					int cardtype = CardConstants.CARD_TYPE;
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

					if (jsonObject.has("level_id")) {
						String level = jsonObject.getString("level_id");
						Log.d("mymy level", level);
						// A JSON null arrives as the text "null" and is stored as an empty string.
						// The same holds for branch below.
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
					int cardtype = CardConstants.CARD_TYPE;
					values.put("card_type",one);

					cardPhotoArray = jsonObject.getJSONArray("images");

					int lastpostition = cardPhotoArray.length()-1;
					Log.d("mymy_card photo",String.valueOf(lastpostition)+";");
					thumb_id = jsonObject.getString("images_thumb");


					// This delete runs at once, not inside the batch. The card's old images are
					// gone even if the batch below later fails.
					contentResolver.delete(CardProvider.CARD_IMAGES_URI, "card_id like ?", new String[] {jsonObject.getString("card_id")});
					String image_id;
					String fid;
					JSONObject image;
					int defaultitem;
					int maxOrder = 1;
					boolean haschecked=false;
					// The photo array is walked from the end. local_id counts up from 1 in that
					// order, so with 3 images the last array entry gets local_id 1 and the first
					// gets 3.
					for (int position = lastpostition; position >= 0; position--) {
						image = cardPhotoArray.getJSONObject(position);
						Log.d("mymy_card photo d", position+";"+image.getInt("thumb"));
						// The URL carries the current token and uuid, and image_id is its hash. A
						// new token therefore gives every image a new image_id.
						img_url = ApiConfig.BASE_URL + image.getString("path")+"?token="+token+"&uuid="+deviceUuid;

						image_id = md5(img_url);
						maxlocal_id = image.getInt("order");
						fid=image.getString("fid");
						defaultitem=image.getInt("thumb");


						ContentValues imageValues = new ContentValues();
						imageValues.put("card_id", jsonObject.getString("card_id"));
						imageValues.put("img_order", maxlocal_id);
						imageValues.put("img_url", img_url);
						imageValues.put("image_id", image_id);
						imageValues.put("status", "N");
						imageValues.put("fid",fid);
						imageValues.put("local_id",maxOrder);
						maxOrder++;


						if (defaultitem==1) {
							haschecked=true;
						}

						// the last image becomes the default one when none is marked as thumb
						if (position==0&&!haschecked) {
							defaultitem=1;
						}

						imageValues.put("defaultOrder",defaultitem);


						operations.add(ContentProviderOperation.newInsert(CardProvider.CARD_IMAGES_URI).withValues(imageValues).build());
					}
					// Photo cards take their thumbnail only from images_thumb. The last image URL
					// is cleared so it is never used as a fallback.
					img_url=null;
				}
				if (thumb_id!=null && thumb_id.length()>1) {
					values.put("thumb_id", thumb_id);
				} else if (img_url!=null && img_url.length()>1) {
					values.put("thumb_id", img_url);
				}
				values.put("name", jsonObject.getString("name"));

				// "A" inserts a new row, and "U" (including a forced one) updates the row matching
				// card_id. Only "D" deletes, and any other status is skipped.
				if (status.contentEquals("A")) {
					operations.add(ContentProviderOperation.newInsert(carduri).withValues(values).build());
				} else {
					operations.add(ContentProviderOperation.newUpdate(carduri).withValues(values).withSelection("card_id like ?", new String[] {jsonObject.getString("card_id")}).build());
				}

			} else if (status.contentEquals("D")){
				operations.add(ContentProviderOperation.newDelete(carduri).withSelection("card_id like ?", new String[] {cardId}).build());
			}
		}
		Log.d("mymy addcards","end0");
		try {
			contentResolver.applyBatch("com.synera.cards.yaowarat", operations);
		}  catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		// The highest "changed" value is saved even when the batch threw and was only logged. The
		// next sync then starts after cards that were never written.
		saveLastChanged(lastChange);
		Log.d("mymy addcards","end1");

	}


	private JSONObject queryJson(String url0, String[] keys, String[] values) throws JSONException {
        long mmtime;
        String json;
        long mmtime1;

        mmtime=System.currentTimeMillis();


        Log.d("jsonQuery:", baseUrl+url0);


        json=executeRequest(baseUrl+url0, buildRequestBody(url0, keys, values));



        Log.d("jsonQuery2:", baseUrl+url0);

        Log.d("mymy rawjson",";"+json);
        JSONObject myjsonObjectResult=null;

        // The time logged below covers the request and the parsing of the reply.
        if (json!=null&&!json.isEmpty()) {
			// A body that is not valid JSON throws to the caller. An empty or missing reply
			// returns null instead.
			myjsonObjectResult = new JSONObject(json);
			try {
				String msg=myjsonObjectResult.getString("msg");
				// An "Access Denied" reply removes every account of this app's type, not just the
				// current one. A reply without "msg" only logs the JSONException.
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

        mmtime1=System.currentTimeMillis();

        Log.d("jsonQuerytime:", baseUrl + url0+";"+(mmtime1 - mmtime));
        return myjsonObjectResult;
    }

	private oa.g0_2 buildRequestBody(String url0, String[] keys, String[] values) {
		StringBuilder queryString = new StringBuilder("?");
		Log.d("mymy param", url0);
		oa.g0_2 body;
		// keys must be at least as long as values, because only values.length is used to index
		// both arrays. An empty values array takes the plain branch below.
		if (keys != null && values != null && values.length > 0) {
			int len = values.length;
			// comment and feed updates may carry an image, so they are sent as multipart
			if (!url0.contains("/v2_add_card_comment") && !url0.contains("/v2_update_feed")) {
				oa.t_2.a_2 formBuilder = new oa.t_2.a_2();
				for (int i = 0; i < len; i++) {
					queryString.append(keys[i]);
					queryString.append("=");
					queryString.append(values[i]);
					queryString.append("&");
					Log.d("mymy param", keys[i] + ";" + values[i]);
					// A null value is left out of the body but still appears as "null" in the
					// logged query string.
					if (values[i] != null) {
						formBuilder.a(keys[i], values[i]);
					}
				}
				// Only an exact "login" path skips token and uuid. The empty-parameter branch
				// below always adds the uuid.
				if (!url0.contentEquals("login")) {
					String token = getToken();
					if (token != null) {
						formBuilder.a("token", token);
						queryString.append("token=");
						// The real token goes in the body, but only asterisks reach the log.
						queryString.append("***");
						queryString.append("&");
						Log.d("mymy param", "token;***");
					}
					formBuilder.a("uuid", getUuid());
					queryString.append("uuid=");
					queryString.append(getUuid());
					queryString.append("&");
					Log.d("mymy param", "uuid;" + getUuid());
				}
				queryString.append("locale=").append(AppUtils.getLocale(context)).append("&").append("version=")
						.append(AppUtils.getVersion(context)).append("&");
				Log.d("mymy queryString:", baseUrl + url0 + queryString);
				formBuilder.a("locale", AppUtils.getLocale(context));
				formBuilder.a("version", AppUtils.getVersion(context));
				body = formBuilder.c();
			} else {
				oa.a0_2.a_2 multipartBuilder = new oa.a0_2.a_2();
				multipartBuilder.f(oa.a0_2.g);
				for (int i = 0; i < len; i++) {
					if (values[i] != null) {
						// For the "image" key, the value is a local file path, and the file is
						// sent as image/jpg.
						if (keys[i].equalsIgnoreCase("image")) {
							multipartBuilder.c(oa.w_2.l("Content-Disposition", "form-data; name=\"image\""),
									oa.g0_2.d(oa.z_2.e("image/jpg"), new File(values[i])));
							multipartBuilder.b("image", values[i], oa.g0_2.d(oa.z_2.e("image/jpg"), new File(values[i])));
						} else {
							multipartBuilder.a(keys[i], values[i]);
						}
					}
				}
				multipartBuilder.a("token", getToken());
				multipartBuilder.a("uuid", getUuid());
				multipartBuilder.a("locale", AppUtils.getLocale(context));
				multipartBuilder.a("version", AppUtils.getVersion(context));
				body = multipartBuilder.e();
			}
		} else {
			oa.t_2.a_2 formBuilder = new oa.t_2.a_2();
			if (getToken() != null) {
				formBuilder.a("token", getToken());
			}
			formBuilder.a("uuid", getUuid());
			formBuilder.a("locale", AppUtils.getLocale(context));
			formBuilder.a("version", AppUtils.getVersion(context));
			body = formBuilder.c();
		}
		return body;
	}

    /**
     * The result is 32 lowercase hex characters. It is null if UTF-8 or MD5 is unavailable.
     */
    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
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
	 * Each day sets one bit, from MON = 1 to SUN = 64, so a full week is 127. ["MON","WED","SUN"]
	 * gives 1 | 4 | 64 = 69. Unknown names are ignored, and repeated names change nothing.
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
	public static boolean isNewLogin(Context context0) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context0);
		// This is true until the flag has been stored as false.
		return settings.getBoolean("isnewlogin", true);

	}

	public static String getDeviceUuid(Context context0) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context0);
		// The ID is read once and cached under "muuid". If ANDROID_ID comes back null, null is
		// stored and the ID is read again on the next call.
		String myUUID = settings.getString("muuid", null);
		if (myUUID == null) {
			myUUID = Settings.Secure.getString(context0.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context0).edit();
			editor.putString("muuid", myUUID);
			editor.commit();

		}
		return myUUID;
	}

	private Uri getAppTaskUri(int type) {
		Log.d("mymy checktask apps geturi", type + ";");
		// 1 maps to the first task table and 2 to the second. Every other value, including 0 and
		// negatives, maps to the general table.
		if (type != 1) {
			if (type != 2) {
				return CardProvider.APP_TASKS_URI;
			}
			return CardProvider.SECOND_APP_TASKS_URI;
		}
		return CardProvider.FIRST_APP_TASKS_URI;
	}

}
