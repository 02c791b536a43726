package app.cards;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.yaowarat.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import oa.h0_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the card server and mirrors its answers into the CardProvider tables. Failures come back
 * as a status flag and message rather than as exceptions.
 */
public class QuotaDialogs {
    /**
     * At each call site, the value array lists its values in the same order as the key array it is
     * passed with, so keep both in step when editing.
     */
    private static final String[] appKeys = {"card_id", "app", "to", "from"};
    private static final String[] filterKeys = {"card_id", "filter", "offset"};
    private static final String[] rangeKeys = {"to", "from"};
    private static final String[] noKeys = new String[0];
    private static final String[] cardActionKeys = {"card_id", "action"};
    private static final String[] loginUserKeys = {"access_token", "user", "service", "model", "device_name", "os_version", "appid"};
    private static final String[] loginKeys = {"access_token", "service", "model", "device_name", "os_version", "appid"};
    private static final String[] serialKeys = {"serial", "card_id"};
    private static final String[] cdidKeys = {"card_id", "cdid"};
    public static final SparseArray<String> statusMessages = new SparseArray<>();
    private final String[] searchKeys = {"card_id", "offset", "keyword"};
    private final String[] offsetKeys = {"card_id", "offset"};
    private final String[] purchaseKeys = {"card_id", "product_id", "amount", "time"};
    private final String[] checkoutKeys = {"card_id", "note", "payment_method", "shipping_method", "omise_token"};
    private final String[] cardKeys = {"card_id"};
    private final String[] orderQrKeys = {"card_id", "order_id", "qr"};
    private final String baseUrl;
    private final Context context;
    private ContentResolver resolver;
    private final String deviceUuid;

    public Bundle getFeeds(String cardId, int feedType, long to, long from) {
        Bundle bundle = new Bundle();
        Uri taskUri = getTaskUri(feedType);
        JSONObject response;
        String[] projection;
        String[] selection;
        Uri cardsUri = CardProvider.CARDS_URI;
        Log.d("mymy getFeeds", feedType + ";" + cardId);
        // A positive to or from means an older page is being requested with a range. Otherwise
        // this is a first load, and pending local changes are pushed before the list is replaced.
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
                // Any exception while pushing local changes is swallowed, so the fetch below still
                // runs.
                projection = new String[]{"card_id", "feed_id"};
                selection = new String[]{cardId};
                // Each row marked with status 'D' for this card is passed to unlikeFeed by its
                // feed_id.
                Cursor cursor = resolver.query(taskUri, projection, "card_id like ? and status = 'D'", selection, "created desc");
                if (cursor != null) {
                    Log.d("mymy getFeeds has delete", String.valueOf(cursor.getCount()));
                    while (cursor.moveToNext()) {
                        cursor.getString(cursor.getColumnIndex("card_id"));
                        unlikeFeed(cursor.getString(cursor.getColumnIndex("feed_id")));
                    }
                }
                Cursor cursor2 = resolver.query(taskUri, new String[]{"card_id", "feed_id", "mliked"}, "card_id like ? and mliked > 0", new String[]{cardId}, "created desc");
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        int mliked = cursor2.getInt(cursor2.getColumnIndex("mliked"));
                        // An mliked value of 2 goes to likeFeed, and any other positive value goes
                        // to unlikeCard.
                        if (mliked != 2) {
                            unlikeCard(cursor2.getString(cursor2.getColumnIndex("feed_id")));
                        } else {
                            likeFeed(cursor2.getString(cursor2.getColumnIndex("feed_id")));
                        }
                    }
                }
            } catch (Exception e) {
            }
            try {
                // Only the card id and type name are sent here, with no range values.
                response = queryJson("/v2_get_feeds", appKeys, new String[]{cardId, taskTypeName(feedType)});
            } catch (JSONException e) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", e.getMessage());
                return bundle;
            }
        }
        // A null response is reported as a network error, using the localized message.
        if (response == null) {
            bundle.putBoolean("status", false);
            androidx.browser.browseractions.a_2.f(context, R.string.MSG_NETWORK_ERROR, bundle, "MSG");
            return bundle;
        }
        try {
            String status = response.getString("msg");
            // When the response has no code, 200 is assumed.
            int code = 200;
            if (response.has("code")) {
                code = response.getInt("code");
            }
            int unreadFeeds = 0;
            // Only an exact "OK" counts as success. Any other text is returned as the message,
            // together with the code.
            if (!status.contentEquals("OK")) {
                bundle.putBoolean("status", false);
                bundle.putString("MSG", status);
                bundle.putInt("code", code);
                return bundle;
            }
            if (response.has("unread_apps")) {
                ContentValues values = new ContentValues();
                JSONObject unreadApps = response.getJSONObject("unread_apps");
                if (unreadApps.has("feed")) {
                    try {
                        int feeds = unreadApps.getInt("feed");
                        // unread_feeds is the sum of the feed and helpdesk counts, so feed 3 and
                        // helpdesk 2 give 5. A count that fails to parse is stored as 0 and not
                        // added.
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
                // For feedType 0, any range other than to=1 and from=1 clears the total as well.
                // In that case feed 3 and helpdesk 2 store unread_feeds 0, and unread_app_helpdesk
                // keeps 2.
                if (feedType == 0 && (to != 1 || from != 1)) {
                    values.put("unread_app_feeds", 0);
                    unreadFeeds = 0;
                }
                values.put("unread_feeds", unreadFeeds);
                // A failure to update the card row is ignored, and the feed list is still written.
                try {
                    resolver.update(cardsUri, values, "card_id like ?", new String[]{cardId});
                } catch (Exception e) {
                }
            }
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentValues values2 = new ContentValues();
            JSONArray feedArray = response.getJSONArray("feeds");
            int length = feedArray.length();
            // Cached rows for this card are cleared only on a first load that returned items. An
            // empty response leaves the existing cache in place.
            if (to == 0 && length > 0) {
                resolver.delete(taskUri, "card_id like ?", new String[]{cardId});
            }
            // Tracks the smallest created value, which is returned as "to" for requesting the next
            // page. It stays 0 when the page is empty.
            Long oldest = null;
            for (int i = 0; i < length; i++) {
                JSONObject feed = feedArray.getJSONObject(i);
                values2.put("card_id", cardId);
                String feedId = feed.getString("feed_id");
                values2.put("feed_id", feed.getString("feed_id"));
                values2.put("detail", feed.getString("detail"));
                long created = feed.getInt("created");
                if (feedType == 0) {
                    // Each row gets a fresh nanoTime, so rows later in the array get larger pin
                    // values within this process.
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
                if (feedType == 2) {
                    values2.put("begin_date", feed.getLong("begin_date"));
                    values2.put("used", feed.getLong("used"));
                    values2.put("limit_no", feed.getLong("limit_no"));
                    // Stored as true only when the server sends exactly "Y".
                    values2.put("limited", feed.getString("limited").contentEquals("Y"));
                    values2.put("useflag", Integer.valueOf(weekDaysMask(feed.getJSONArray("usable_day"))));
                }
                // Update the existing row, then insert it in case it did not exist yet
                operations.add(ContentProviderOperation.newUpdate(taskUri).withSelection("feed_id like ?", new String[]{feedId}).withValues(values2).build());
                operations.add(ContentProviderOperation.newInsert(taskUri).withValues(values2).build());
            }
            // The authority passed here must match the one the CardProvider is registered under,
            // or the batch cannot be applied.
            resolver.applyBatch("com.synera.cards.yaowarat", operations);
            // Observers are notified once, after the whole batch has been applied.
            resolver.notifyChange(taskUri, null);
            bundle.putInt("length", length);
            bundle.putLong("to", oldest == null ? 0L : oldest);
            bundle.putBoolean("status", true);
            bundle.putString("MSG", "OK");
            bundle.putInt("code", code);
        } catch (RemoteException e) {
            // Provider and batch failures are reported as "No Connection" and refresh the unread
            // badge. JSON errors do not refresh the badge.
            e.printStackTrace();
            bundle.putBoolean("status", false);
            bundle.putString("MSG", "No Connection");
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
     * Any exception, including a missing field in a 200 response, yields status false with "No
     * Connection". For any other code, the server's msg is returned.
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
                response.paymentMethods = parsePaymentMethods(data);
                response.shipmentMethods = parseShipmentMethods(data);
                response.shipment_address = data.getString("shipping_address");
                response.shipment_fee = data.getDouble("shipping_fee");
                response.shipment_name = data.getString("shipping_name");
                // The selected payment and shipping methods are resolved against the method lists
                // parsed just above, so those lists must be filled first.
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

    public JSONObject fetchJson(String url) {
        // Each of the three builder calls below is given a 15-minute duration.
        oa.b0_2.a_2 clientBuilder = new oa.b0_2.a_2();
        clientBuilder.b(15L, TimeUnit.MINUTES);
        clientBuilder.C(15L, TimeUnit.MINUTES);
        clientBuilder.B(15L, TimeUnit.MINUTES);
        try {
            oa.b0_2 client = new oa.b0_2(clientBuilder);
            oa.d0_2.a_2 requestBuilder = new oa.d0_2.a_2();
            requestBuilder.h(url);
            // Sent as "Android;<device uuid>;<app version>;", including the trailing semicolon.
            requestBuilder.c("User-Agent", "Android;" + deviceUuid + ";" + AppUtils.getAppVersionName(context) + ";");
            h0_2 response = ((ta.e_2) client.b(requestBuilder.b())).q();
            // The body is parsed only when this check passes. Otherwise, and on any IO or parse
            // failure, null is returned.
            if (response.k()) {
                return new JSONObject(response.a().f());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the server's msg, or null on any exception. Local rows change only when msg is
     * exactly "Success".
     */
    public String updateOnlineCard(String cardId, String status) {
        Log.d("mymy updateOnlineCard", cardId + ";" + status);
        try {
            JSONObject response = queryJson("/v2_update_card", cardActionKeys, new String[]{cardId, status});
            if (response.getString("msg").contentEquals("Success")) {
                ContentValues values = new ContentValues();
                // The online card is marked unsubscribed for every successful action, not only for
                // delete.
                values.put("subscribed", "N");
                int result = resolver.update(CardProvider.CARDS_ONLINE_URI, values, "_id LIKE ?", new String[]{cardId});
                Log.d("mymy update onlineCard", "num=" + result);
                resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                if (status.contentEquals("delete")) {
                    Cursor provider = resolver.query(CardProvider.CARDS_URI, new String[]{"category"}, "card_id LIKE ? ", new String[]{cardId}, null);
                    if (provider.moveToNext()) {
                        String category = provider.getString(provider.getColumnIndex("category"));
                        Cursor cursor = resolver.query(CardProvider.CATEGORIES_URI, new String[]{"numcard"}, "name LIKE ?", new String[]{category}, null);
                        int count = 0;
                        // If several categories match, the last row's count is used. When none
                        // match, the count stays 0.
                        while (cursor.moveToNext()) {
                            count = cursor.getInt(cursor.getColumnIndex("numcard"));
                        }
                        // The count drops by one and never goes below zero, so 5 becomes 4 and 0
                        // stays 0.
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
                    // The card rows are deleted even when no category row was found for the card.
                    resolver.delete(CardProvider.CARDS_URI, "card_id LIKE ?", new String[]{cardId});
                    resolver.notifyChange(CardProvider.CARDS_URI, null);
                }
            }
            return response.getString("msg");
        } catch (Exception e) {
            return null;
        }
    }
}
