package app.cards;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Client for the card service: syncs cards, store categories and coupons,
 * and sends the credit, order and subscription requests.
 */
public class CardApiClient {
    private static final String[] cardsParams = new String[]{"update", "lat", "lon"};
    private static final String[] appKeys = new String[]{"card_id", "app", "to", "from"};
    private static final String[] cardListParams = new String[]{"card_id", "filter", "offset"};
    private static final String[] couponParams = new String[]{"card_id", "coupon_id"};
    private static final String[] rangeKeys = new String[]{"to", "from"};
    private static final String[] feedCommentParams = new String[]{"feed_id", "action", "comment", "image"};
    private static final String[] noParams = new String[0];
    private static final String[] nearbySearchParams = new String[]{"category", "offset", "keyword", "lat", "lon"};
    private static final String[] nearbyParams = new String[]{"category", "offset", "mode", "lat", "lon"};
    private static final String[] browseParams = new String[]{"category", "offset", "keyword", "mode", "lat", "lon"};
    private static final String[] browseNearbyParams = new String[]{"category", "offset", "mode", "lat", "lon"};
    private static final String[] cardIdParams = new String[]{"card_id"};
    private static final String[] cardPassParams = new String[]{"card_id", "pass"};
    private static final String[] paymentParams = new String[]{"pp_id", "card_id", "thaiid", "creditcardid"};
    private static final String[] serialParams = new String[]{"serial", "card_id"};
    private static final String[] cardProfileParams = new String[]{"card_id", "card_barcode", "profile"};
    private static final String[] cardIdKeys = new String[]{"card_id"};
    private static final String[] promptPayParams = new String[]{"promptpay"};
    public static final SparseArray<String> statusMessages = new SparseArray<>();
    private final String[] searchKeys = new String[]{"card_id", "offset", "keyword"};
    private final String[] cardOffsetParams = new String[]{"card_id", "offset"};
    private final String[] cardCategoryParams = new String[]{"card_id", "offset", "category", "keyword"};
    private final String[] purchaseKeys = new String[]{"card_id", "product_id", "amount", "time"};
    private final String[] checkoutKeys = new String[]{"card_id", "note", "payment_method", "shipping_method", "omise_token"};
    private final String[] cardOnlyKeys = new String[]{"card_id"};
    private final String[] orderIdKeys = new String[]{"card_id", "order_id"};
    private final Context context;
    private final String accountId;
    private ContentResolver resolver;

    public Boolean syncCards() {
        Uri mCardUri = CardProvider.CARDS_URI;
        boolean newsync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("newsync", true);
        int changedTS = 0;
        if (!newsync) {
            changedTS = PreferenceManager.getDefaultSharedPreferences(context).getInt("lastchanged", 0);
        }
        androidx.appcompat.widget.b_2.e(":", changedTS, "mymy getChards changed");
        JSONObject json;
        try {
            double lat = AppUtils.getSavedLatitude(context);
            double lon = AppUtils.getSavedLongitude(context);
            if (!(lat > 900) && !(lon > 900))
                json = queryJson("/v2_get_cards", cardsParams, new String[]{"" + changedTS, "" + lat, "" + lon});
            else
                json = queryJson("/v2_get_cards", cardsParams, new String[]{"" + changedTS});

            if (json != null) {
                JSONArray cdList = json.getJSONArray("cards");

                addCards(cdList, getDeviceId(), changedTS);

                setNewLoginFlag(false);
                JSONObject nears = json.getJSONObject("near");
                Iterator its = nears.keys();
                // Nearby cards get rising values from the lowest int so that they sort first, in server order
                int o = Integer.MIN_VALUE;
                ContentValues valuesreset = new ContentValues();
                valuesreset.put("nears", 0);
                resolver.update(mCardUri, valuesreset, null, null);
                while (its.hasNext()) {
                    String key = (String) its.next();
                    ContentValues values = new ContentValues();
                    values.put("nears", o++);
                    resolver.update(mCardUri, values, "card_id like ?", new String[]{key});
                }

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
        if (newsync) AppUtils.setNewSync(context, false);

        return true;

    }

    public String[] syncStoreCategories() {
        String[] resultArray = null;
        Cursor cursor = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"cat_id"}, null, null, null);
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
                json.getInt("created");

                Uri destUri = CardProvider.COUPON_FEEDS_URI;

                ContentValues feedValues = parseCoupon(json, cardId);
                resolver.update(destUri, feedValues, "feed_id like ?", new String[]{sourceId});
                resolver.insert(destUri, feedValues);
                payload.putString("data", json.getString("list"));
            } else {
                payload.putBoolean("status", false);
                payload.putString("MSG", json.getString("msg"));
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

    public void setNewLoginFlag(boolean isNewLogin) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d("mymy recieve", "setisnew:" + isNewLogin);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isnewlogin", isNewLogin);
        editor.commit();
    }

    public Bundle syncFeeds(String cardId, long offset, int valid) {
        new CardDatabaseHelper(context).getWritableDatabase().getVersion();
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
        if (offset <= 0) {
            // Coupons marked deleted locally are unliked on the server before the first page loads
            try {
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
            androidx.browser.browseractions.a_2.f(context, com.synera.cards.yaowarat.R.string.MSG_NETWORK_ERROR, payload,
                    "MSG");
            return payload;
        }
        try {
            String msg = json.getString("msg");
            int code = json.has("code") ? json.getInt("code") : 200;
            if (code == 200) {
                int feedCount = 0;
                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
                ContentValues values = new ContentValues();

                if (json.has("data")) {
                    JSONArray feeds = json.getJSONArray("data");

                    feedCount = feeds.length();

                    if (offset == 0 && feedCount > 0) {
                        resolver.delete(contentUri, "card_id like ?", new String[]{cardId});
                    }
                    offset += feedCount;
                    for (int i = 0; i < feedCount; i++) {
                        JSONObject feed = feeds.getJSONObject(i);
                        values.put("card_id", cardId);
                        String sourceId = feed.getString("source_id");
                        feed.getInt("created");
                        values = parseCoupon(feed, cardId);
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
        payload.putInt("valid", valid);
        payload.putBoolean("status", false);
        payload.putString("MSG", "No Connection");
        return payload;
    }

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
                    updateResult.paymentMethods = parsePaymentMethods(jsonCard);

                    updateResult.payment_method = jsonCard.getString("payment_method");
                    updateResult.payment_method = selectPaymentId(updateResult.payment_method, updateResult.paymentMethods);

                    updateResult.shipmentMethods = parseShipmentMethods(jsonCard);
                    updateResult.shipment_address = jsonCard.getString("shipping_address");
                    updateResult.shipment_fee = jsonCard.getDouble("shipping_fee");
                    updateResult.shipment_name = jsonCard.getString("shipping_name");
                    updateResult.shipment_method = jsonCard.getString("shipping_method");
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

    public Bundle fetchCreditsByPromptPay(String phonenumber) throws JSONException {
        Bundle bundle = new Bundle();
        JSONObject json = queryJson("/v2_get_credits_by_promptpay", promptPayParams, new String[]{phonenumber});

        int code = json.getInt("code");
        String msg = json.getString("msg");
        bundle.putInt("code", code);
        bundle.putString("msg", msg);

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
                return "sms" + json.getString("code");
            }
            return json.getString("msg");
        } catch (JSONException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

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
            response = parseProductResponse(cardId, cardCode, shipping, json);
        } catch (Exception e) {
            response.status = false;
            response.msg = context.getString(com.synera.cards.yaowarat.R.string.MSG_NETWORK_ERROR);
            e.printStackTrace();
        }
        return response;
    }

    public void markSubscribed(String cardId) {
        ContentValues values = new ContentValues();
        values.put("subscribed", "Y");
        int num = resolver.update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?",
                new String[]{cardId});
        androidx.appcompat.widget.b_2.e("num=", num, "mymy update subscriptiononlineCard");
        resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
    }
}
