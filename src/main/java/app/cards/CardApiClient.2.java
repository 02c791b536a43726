package app.cards;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.synera.cards.client.models.CartOrder;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the card server endpoints. Each call passes a key array and a value array that pair
 * up by position. Most methods catch their own failures and report them through a status flag, a
 * "No Connection" message or a null return; getPoint instead lets JSONException reach the caller.
 */
public class CardApiClient {

    /**
     * Key arrays are positional. A caller may pass fewer values than keys, which leaves the
     * trailing keys without a value, so the order of names here must match the order values are
     * built in.
     */
    private static final String CARD_APP_RANGE_KEYS[] = {"card_id","app","to","from"};

    private static final String CARD_FILTER_OFFSET_KEYS[] = {"card_id","filter","offset"};
    private static final String CARD_COUPON_KEYS[] = {"card_id","coupon_id"};

    private static final String UPDATE_FEED_KEYS[] = {"feed_id","action","comment","image"};  // used in updatefeed
    private static final String ONLINE_CARDS_KEYWORD_KEYS[] = {"category","offset","keyword","lat","lon"};  // used in getonlinecards
    private static final String ONLINE_CARDS_FEATURED_KEYS[] = {"category","offset","mode","lat","lon"};  // used in getonlinecards
    private static final String ONLINE_CARDS_KEYWORD_MODE_KEYS[] = {"category","offset","keyword","mode","lat","lon"};  // used in getonlinecards
    private static final String ONLINE_CARDS_MODE_KEYS[] = {"category","offset","mode","lat","lon"};  // used in getonlinecards
    private static final String LOGIN_THIRD_PARTY_KEYS[] = {"access_token","user","service","model","device_name","os_version","appid"}; // used in third party login
    private static final String GET_POINT_KEYS[] = {"card_id","filter"}; // get_point
    private static final String CARD_TOTP_LEVEL_KEYS[] = {"card_id","totp","level"};
    private static final String SERIAL_CARD_KEYS[] = {"serial","card_id"};
    private static final String SERIAL_CARD_ALT_KEYS[] = {"serial","card_id"};
    private static final String CARD_ID_KEYS[] = {"card_id"};
    private static final String POST_COMMENTS_KEYS[] = {"pid","to","from"}; // get_post_comments
    private static final String REWARDS_KEYS[] = {"card_id"}; // get_rewards
    private static final String CARD_REFERRER_KEYS[] = {"card_id","referrer_code"};
    private static final String CARD_BARCODE_PROFILE_KEYS[] = {"card_id","card_barcode","profile"};
    private static final String CARD_BARCODE_KEYS[] = {"card_id","card_barcode"};
    private static final String CUSTOM_UPDATED_KEYS[] = {"custom_id","updated"};
    private static final String SINGLE_CARD_KEYS[] = {"card_id"};
    private static final String CARD_CDID_KEYS[] = {"card_id","cdid"};

    private final String cardOffsetKeywordKeys[] = {"card_id","offset","keyword"};
    private final String productsForYouKeys[] = {"card_id","offset"}; // getproductsforyou

    private final String cardProductAmountKeys[] = {"card_id","product_id","amount","time"};
    private final String ordersKeys[] = {"card_id"}; // getorders
    private final String orderDetailKeys[] = {"card_id","order_id","qr"}; // getorderdetail
    private final String categoryKeys[] = {"card_id"}; // getcategory


    private final Context context;

    private ContentResolver resolver;

    private final String baseUrl;


    private final String appId;
    public static final SparseArray<String> STRINGS_BY_ID = new SparseArray<>();

    /**
     * Returns a populated response only when the code is 200 and the data carries "status". A 200
     * without "status" still sets status true but leaves the detail fields unset and the payment
     * and customer data null.
     */
    public CartUpdateResponse getOrderDetail(final String cardId, final String orderId, final String qrcodedata) {

        CartUpdateResponse responseDetail = new CartUpdateResponse();
        try {
            JSONObject jobj = callApi("/v2_shop_getorderdetail", this.orderDetailKeys, new String[]{cardId, orderId, qrcodedata});
            // A null reply from callApi fails here with NullPointerException, which the second
            // catch reports as "No Connection".
            responseDetail.code = jobj.getInt("code");
            if (responseDetail.code == 200) {
                JSONObject dataObj = jobj.getJSONObject("data");
                // Every field below is read with a strict getter, so one missing key throws and
                // the whole detail falls back to the "No Connection" failure.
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
                    responseDetail.paymentMethods = this.parsePaymentMethods(dataObj);
                    // The payment methods must be parsed first, because resolving the chosen
                    // method looks it up in that list.
                    responseDetail.payment_method = resolvePaymentMethod(dataObj.getString("payment_method"), responseDetail.paymentMethods);

                    responseDetail.shipmentMethods = this.parseShipmentMethods(dataObj);
                    responseDetail.shipment_address = dataObj.getString("shipping_address");
                    responseDetail.shipment_fee = dataObj.getDouble("shipping_fee");
                    responseDetail.shipment_name = dataObj.getString("shipping_name");
                    responseDetail.tracking_number = dataObj.getString("tracking_number");
                    responseDetail.tracking_url = dataObj.getString("tracking_url");
                    // Same ordering rule as payment: the shipment list is parsed before the chosen
                    // method is resolved against it.
                    responseDetail.shipment_method = resolveShipmentMethod(dataObj.getString("shipping_method"), responseDetail.shipmentMethods);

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
     * Status comes only from code == 200, but "msg" is read on every reply. A missing "data" gives
     * an empty list with size 0. On any exception, status is false and data is not set here.
     */
    public Response<List<CartOrder>> getOrders(final String cardId) {
        final Response<List<CartOrder>> response = new Response<List<CartOrder>>();
        try {
            JSONObject jobj = this.callApi("/v2_shop_getorders", this.ordersKeys, new String[]{cardId});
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
     * A null or empty filter sends only card_id, so the "filter" key goes out without a value.
     * JSONException is thrown to the caller.
     */
    public JSONObject getPoint(String card_id, String filter) throws JSONException {
        String[] values;
        if (filter != null && !filter.isEmpty()) {
            values = new String[]{card_id, filter};
        } else {
            values = new String[]{card_id};
        }
        return this.callApi("/v2_get_point", GET_POINT_KEYS, values);
    }


    /**
     * A 200 reply without "data" leaves response.data unset. Every exception, including a null
     * reply, becomes "No Connection" and is not logged.
     */
    public Response<List<ShopCategory>> getProductCategories(final String cardId) {
        final Response<List<ShopCategory>> response = new Response<List<ShopCategory>>();
        try {
            final JSONObject jobj = this.callApi("/v2_shop_productcategory", this.categoryKeys, new String[]{cardId});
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

    public Response<ArrayList<Order>> getProductsForYou(String card_id, int offset) {
        try {
            JSONObject jobj = this.callApi("/v2_get_products_foryou", this.productsForYouKeys, new String[]{card_id, String.valueOf(offset)});
            return parseProductsResponse(card_id, "", true, jobj);
        } catch (Exception e) {
            e.printStackTrace();
            Response<ArrayList<Order>> response_products = new Response<>();
            response_products.status = false;
            response_products.msg = "No Connection";
            return response_products;
        }
    }


    /**
     * Returns null when the reply is null, the code is not 200 or the JSON is malformed. Returns
     * an empty list for a 200 reply without "data".
     */
    public ArrayList<Rewards> getRewards(String cardId) {


        ContentResolver resolver = this.resolver;
        Uri selfUri = CardProvider.CARDS_URI;

        String rw_cards[] = new String[]{"name"};
        String[] rw_ids = new String[]{
                cardId
        };
        // The card name comes from the local provider, not the server. It stays "" when no row
        // matches, and every reward carries that name.
        Cursor cardCursor = resolver.query(selfUri, rw_cards, "_id like ?", rw_ids, null);
        String cardName = "";
        if ((cardCursor != null) && (cardCursor.getCount() > 0)) {
            cardCursor.moveToFirst();
            cardName = cardCursor.getString(0);
        }
        // The cursor is closed before the network call, whether or not a row was found.
        if (cardCursor != null) {
            cardCursor.close();
        }
        ArrayList<Rewards> rewards_result = null;
        JSONObject jobj = null;
        try {
            jobj = this.callApi("/v2_get_rewards", REWARDS_KEYS, new String[]{cardId});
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
     * Returns null on a null reply or any exception, including a non-integer "price". Callers must
     * therefore treat null as failure and an empty list as no results.
     */
    public ArrayList<OnlineCard> getOnlineCards(final int offset, final String keyword, String cat, final boolean shopDetail, final boolean mark) {
        final ArrayList<OnlineCard> res = new ArrayList<OnlineCard>();
        try {
            final double lat = AppPreferences.getLatitude(this.context);
            final double lng = AppPreferences.getLongitude(this.context);
            Log.d("mymy location", lat + "," + lng);
            JSONObject data = null;
            JSONArray cards = null;
            String[] values = null;
            // Featured mode sends only category, offset and mode, so lat and lon stay unpaired
            // even when a location is known.
            if (shopDetail) {
                values = new String[]{cat, String.valueOf(offset), "featured"};
            } else if (mark && keyword != null) {
                // With no known location, the 4 values cover only the first 4 of the 6 keys, so
                // lat and lon are not sent.
                if (lat > 900.0 || lng > 900.0) {
                    values = new String[]{cat, String.valueOf(offset), keyword, "notown"};
                } else {
                    values = new String[]{cat, String.valueOf(offset), keyword, "notown", String.valueOf(lat), String.valueOf(lng)};
                }
            } else {
                // coordinates above 900 mean no known location
                if (lat > 900.0 || lng > 900.0) {
                    // With no location, the mode key is never sent here. A keyword fills the third
                    // slot of the keyword keys, and otherwise only category and offset go out.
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
                        // A negative offset switches to "nearby" mode. Any offset of 0 or more
                        // asks for "all".
                        if (offset < 0) {
                            values = new String[]{cat, String.valueOf(offset), "nearby", String.valueOf(lat), String.valueOf(lng)};
                        } else {
                            values = new String[]{cat, String.valueOf(offset), "all", String.valueOf(lat), String.valueOf(lng)};
                        }
                    }
                }
            }

            // The key set chosen here must follow the same branch order as the value arrays above,
            // or values land under the wrong names.
            if (shopDetail) {
                data = callApi("/v2_get_online_cards", ONLINE_CARDS_FEATURED_KEYS, values);
            } else if (mark && keyword != null) {
                data = callApi("/v2_get_online_cards", ONLINE_CARDS_KEYWORD_MODE_KEYS, values);
            } else if (keyword != null) {
                data = callApi("/v2_get_online_cards", ONLINE_CARDS_KEYWORD_KEYS, values);
            } else if (mark) {
                data = callApi("/v2_get_online_cards", ONLINE_CARDS_MODE_KEYS, values);
            } else {
                data = callApi("/v2_get_online_cards", ONLINE_CARDS_MODE_KEYS, values);
            }

            if (data == null) return null;

            // The card list may arrive under "data" or "cards". If neither is present, the result
            // is an empty list rather than a failure.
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
                // Only an exact "Y" sets selfSubscribe. This match and those for "status" and
                // "full" are case-sensitive, unlike "subscribed".
                onlineCard.selfSubscribe = self_subscribe.contentEquals("Y");

                Log.d("mymy online > 0:", ";" + i);
                onlineCard.id = jcards.getString("card_id");
                // Order continues from the requested offset. For example, offset 20 gives the
                // third card order 22, and a negative "nearby" offset gives negative orders.
                onlineCard.order = i + offset;
                onlineCard.name = jcards.getString("name");
                onlineCard.description = jcards.getString("description");
                // A price that is not an integer string throws NumberFormatException, and the
                // generic catch then discards the whole list.
                onlineCard.price = Integer.valueOf(jcards.getString("price"));
                onlineCard.iconurl = jcards.getString("image");
                final String estatus = jcards.getString("subscribed");
                // "Y" means subscribed (status 2) and "W" means waiting (status 1). A waiting card
                // never reads "expired" and its expireStatus is 0. Anything else is status 0.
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

                // NEW, HOT and UNVERIFIED map to 1, 2 and 3. Any other status maps to 0.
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

    public String getPrimaryValue() {
        return readPrimaryValue(this.context);
    }

    public String getSecondaryValue() {
        return readSecondaryValue(this.context);
    }

    /**
     * Without an image, only 3 values are sent and the "image" key is left unpaired.
     */
    public Bundle postFeedComment(String feed_id, String comment, String param_image) {
        Bundle res = new Bundle();
        try {
            JSONObject jobj = null;
            if (param_image != null) {
                Log.d("mymy image", param_image);
                jobj = callApi("/v2_update_feed", UPDATE_FEED_KEYS, new String[]{feed_id, "comment", comment, param_image});
            } else {
                Log.d("mymy image", "null");
                jobj = callApi("/v2_update_feed", UPDATE_FEED_KEYS, new String[]{feed_id, "comment", comment});
            }
            // A null reply or a result other than "Success" leaves "status" absent from the
            // bundle, not false. Only the JSON error path writes false explicitly.
            if (jobj != null) {
                String result = jobj.getString("result");
                if (result.contentEquals("Success")) {
                    res.putBoolean("status", true);
                    ContentValues value = new ContentValues();
                    value.put("commented", 1);
                    // The local feed row is marked commented only after the server confirms
                    // success.
                    this.resolver.update(CardProvider.FEEDS_URI, value, " feed_id like ?", new String[]{feed_id});
                }
            }
        } catch (JSONException e) {
            res.putBoolean("status", false);
            e.printStackTrace();
        }
        return res;
    }

    public Bundle loginThirdParty(String accessToken, String serviceName, String appSource) {
        Bundle res = new Bundle();
        try {
            // Values map by position onto the key list: accessToken, serviceName, "fb", then the
            // device details and appSource.
            JSONObject jobj = callApi("/v2_login_third_party", LOGIN_THIRD_PARTY_KEYS, new String[]{accessToken, serviceName, "fb", DeviceInfo.getModel(), DeviceInfo.getDeviceName(), DeviceInfo.getOsVersion(), appSource});
            if (jobj != null) {
                String msg = jobj.getString("msg");
                if ((msg != null) && msg.contentEquals("OK")) {
                    res.putString("token", jobj.getString("token"));
                    res.putString("uid", jobj.getString("uid"));

                    res.putString("user", jobj.getString("user"));
                    // Consent is changed only when the server sends it. Only "Y", in any case,
                    // counts as given.
                    if (jobj.has("consent")) AppPreferences.setConsent(this.context, jobj.getString("consent").equalsIgnoreCase("Y"));
                    res.putBoolean("status", true);
                    this.updateLoginState(0);
                    AppPreferences.setLoggedIn(this.context, true);
                } else {
                    // On failure the error text is stored under "token", so callers must check
                    // "status" before treating "token" as a credential.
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

    public Bundle getUid() {

        Bundle res = new Bundle();
        try {
            // This call sends no parameters at all.
            JSONObject jobj = this.callApi("/v2_get_uid", new String[0], new String[0]);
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
            androidx.browser.browseractions.a_2.f(this.context, R.string.MSG_NETWORK_ERROR, res, "msg");
            res.putBoolean("status", false);
        } catch (Exception e) {
            androidx.browser.browseractions.a_2.f(this.context, R.string.MSG_NETWORK_ERROR, res, "msg");
            res.putBoolean("status", false);
        }
        return res;

    }

    /**
     * The range is sent as "to" = until and "from" = from. With until > 0 only, just "to" is sent.
     * With until <= 0, the full list is reloaded even if from is positive.
     */
    public Bundle getPostComments(String pid, long from, long until) {
        Bundle result = new Bundle();
        try {

            JSONObject jobj = null;


            if ((from > 0) && (until > 0))
                jobj = callApi("/v2_get_post_comments", POST_COMMENTS_KEYS, new String[]{pid, String.valueOf(until), String.valueOf(from)});
            else if (until > 0)
                jobj = callApi("/v2_get_post_comments", POST_COMMENTS_KEYS, new String[]{pid, String.valueOf(until)});
            else {
                // Local comment state is reset before the full reload request goes out.
                resetCommentsState(pid);
                jobj = callApi("/v2_get_post_comments", POST_COMMENTS_KEYS, new String[]{pid});
            }
            if (jobj == null) {
                result.putBoolean("status", false);
                result.putString("msg", this.context.getResources().getString(R.string.MSG_NETWORK_ERROR));
                return result;
            }
            String msg = jobj.getString("msg");
            Log.d("mymy msg getpostcomment", msg);
            if (msg.contentEquals("OK")) {

                // On a full reload, the stored comments for this feed are deleted only after an OK
                // reply, so a failed fetch keeps the old cache.
                if (until <= 0) {
                    resolver.delete(CardProvider.POST_COMMENTS_URI, " feed_id like ?", new String[]{pid});
                }

                result.putBoolean("status", true);
                result.putString("msg", msg);
                JSONArray comments = jobj.getJSONArray("comments");
                int len = comments.length();

                // Both counters are required. A reply missing either one throws before the feed
                // row is updated or any comment is stored.
                int comment_count = jobj.getInt("comment_count");
                int like_count = jobj.getInt("like_count");



                ContentValues value = new ContentValues();

                value.put("like_count", like_count);
                value.put("comment_count", comment_count);
                resolver.update(CardProvider.FEEDS_URI, value, " feed_id like ?", new String[]{pid});


                // Min and max record the oldest and newest "created" values in this page. Both
                // stay -1 when the page has no comments.
                long min = -1;
                long max = -1;

                for (int i = 0; i < len; ++i) {
                    JSONObject jcomments = comments.getJSONObject(i);

                    ContentValues valuese = new ContentValues();
                    long created = Long.valueOf(jcomments.getString("created"));
                    if ((min < 0) || (min > created)) min = created;
                    if ((max < 0) || (max < created)) max = created;
                    // The "cid" becomes the row id. A non-numeric cid throws
                    // NumberFormatException, which is reported as a network error, but rows
                    // already written in this loop are kept.
                    valuese.put("_id", Integer.valueOf(jcomments.getString("cid")));
                    valuese.put("comment", jcomments.getString("comment"));
                    valuese.put("name", jcomments.getString("name"));
                    valuese.put("created", created);
                    valuese.put("image", jcomments.getString("image"));
                    valuese.put("feed_id", pid);
                    valuese.put("uid", jcomments.getString("uid"));

                    // This is an upsert: update by id first, and insert only when no existing row
                    // matched.
                    int rows = resolver.update(CardProvider.POST_COMMENTS_URI, valuese, " _id like ?", new String[]{jcomments.getString("cid")});
                    Log.d("mymy data", ";" + rows);
                    if (rows < 1) {
                        resolver.insert(CardProvider.POST_COMMENTS_URI, valuese);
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
            androidx.browser.browseractions.a_2.f(this.context, R.string.MSG_NETWORK_ERROR, result, "msg");
            result.putBoolean("status", false);
        } catch (Exception e2) {
            androidx.browser.browseractions.a_2.f(this.context, R.string.MSG_NETWORK_ERROR, result, "msg");
            result.putBoolean("status", false);
        }
        return result;
    }

}
