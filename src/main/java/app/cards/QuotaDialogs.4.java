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
import app.config.ApiConfig;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Holds the helpdesk, card, news and point-usage queries, and the code that stores
// their results in the local card data.
public class QuotaDialogs {
    private final Context context;
    private final String[] searchKeys = { "card_id", "offset", "keyword" };
    private final String[] purchaseKeys = { "card_id", "product_id", "amount", "time" };
    private static final String[] noParams = {};

    private static final String[] ONLINE_CARD_QUERY_KEYS = { "category", "offset", "keyword", "mode", "lat", "lon" };
    private static final String[] cardIdParams = { "card_id" };

    private static final String[] USE_CODE_KEYS = { "code", "feed_id" };
    private static final String[] CARD_FILTER_KEYS = { "card_id", "filter" };
    private static final String[] TRANSACTION_STATUS_KEYS = { "tid", "status" };
    private static final String[] paymentParams = { "pp_id", "card_id", "thaiid", "creditcardid" };
    private final String[] orderDetailParams = { "card_id", "order_id", "qr" };

    private ContentResolver resolver;
    public static final SparseArray<String> statusMessages = new SparseArray<String>();

    /**
     * Fetches helpdesk messages for one feed and stores them. Returns whatever saveMessages
     * returns, or -1 when the request fails or the reply has no "result" array.
     */
    public long getHelpdeskMessages(String feedId, long fromRowId) {
        HelpdeskClient helpdeskClient = new HelpdeskClient(context, ApiConfig.baseUrl);
        HelpdeskClient.ApiResult result;
        Log.d("mymy get MSG", String.valueOf(fromRowId));
        // A negative row id sends only the feed id. Zero or more also sends the row id as the
        // second filter value.
        if (fromRowId < 0) {
            result = helpdeskClient.request("api/helpdesk/getmsg", HelpdeskClient.FILTER_KEYS,
                  new String[] { feedId });
        } else {
            result = helpdeskClient.request("api/helpdesk/getmsg", HelpdeskClient.FILTER_KEYS,
                  new String[] { feedId, String.valueOf(fromRowId) });
        }
        if (result.success) {
            try {
                // The last argument is true for any id of 0 or below, so a call with 0 sends "0"
                // to the server but is handled like the negative first-load case.
                return helpdeskClient.saveMessages(result.json.getJSONArray("result"), feedId, fromRowId <= 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Redeems a code and reports the outcome in a Bundle with "msg", "status" and, except on
     * exceptions, "code".
     */
    public Bundle useCode(String code, String feedId) {
        Bundle response = new Bundle();
        try {
            JSONObject json;
            // With no feed id only the code is sent, so the value array is shorter than
            // USE_CODE_KEYS.
            if (feedId == null) {
                json = queryJson("/v2_use_code", USE_CODE_KEYS, new String[] { code });
            } else {
                json = queryJson("/v2_use_code", USE_CODE_KEYS, new String[] { code, feedId });
            }
            String msg = json.getString("msg");
            String result = json.getString("result");
            // Defaults to "200" when the reply has no "code" field.
            String code2 = "200";
            if (json.has("code")) {
                code2 = json.getString("code");
            }

            if (result.contentEquals("Success")) {
                response.putString("msg", msg);
                response.putBoolean("status", true);

                // The stored code is 0 only when the server sends an empty code. Any other value,
                // or no code at all, gives 200.
                if (code2 == null || code2.isEmpty()) {
                    response.putInt("code", 0);
                } else {
                    response.putInt("code", 200);
                }
                // This reads "code" directly with no default, so a success reply without it throws
                // and falls into the network-error branch below.
                response.putString("transaction_id", json.getString("code"));
            } else {
                response.putString("msg", msg);
                response.putBoolean("status", false);
                // Every non-"Success" result is reported as 404, whatever the server sent.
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
     * Replaces the local news table with the server's list. "status" is true whenever the reply
     * says "OK", even if the local write below fails.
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
                // An empty list leaves the existing news untouched, because the delete below only
                // runs when there is at least one item.
                if (n > 0) {
                    ContentValues value = new ContentValues();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    JSONObject j2;
                    // Walks the array from last to first, so the server's last item is inserted
                    // first.
                    for (int i = n - 1; i >= 0; i--) {
                        j2 = news.getJSONObject(i);
                        // The same ContentValues is reused on each pass. Every key is set again
                        // each time, so no field carries over from the previous item.
                        value.put("card_id", j2.getString("card_id"));
                        value.put("card_name", j2.getString("card_name"));
                        value.put("created", Integer.valueOf(j2.getString("created")));
                        value.put("img_path", j2.getString("img_path"));
                        value.put("link", j2.getString("link"));
                        value.put("news_id", j2.getString("news_id"));
                        value.put("size", j2.getString("size"));
                        value.put("type", j2.getString("type"));
                        operations.add(ContentProviderOperation.newInsert(CardProvider.NEWS_URI).withValues(value).build());
                    }
                    try {
                        // The delete runs outside the batch, so if applyBatch then fails the news
                        // table is left empty.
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
                    String errormsg = context.getResources().getString(R.string.MSG_NETWORK_ERROR);
                    bundle.putString("msg", errormsg);
                    bundle.putBoolean("status", false);
                }
            }
        } catch (JSONException e) {
            androidx.browser.browseractions.a_2.f(context, R.string.MSG_NETWORK_ERROR, bundle,
                  "msg");
            bundle.putBoolean("status", false);
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Spends points on a product. "addin" is false unless the server answers 312, and "status" is
     * true only for 200.
     */
    public Bundle usePointProduct(String pp_id, String card_id, String thaiid, String creditcardid) {
        JSONObject json;
        Bundle result = new Bundle();
        try {
            // Without a Thai ID only the first two payment parameters are sent, and the card
            // number is dropped too.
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
                // 312 is the one failure with its own flag. The caller can tell it apart from
                // other failures through "addin".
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
            androidx.browser.browseractions.a_2.f(context, R.string.MSG_NETWORK_ERROR, result,
                  "msg");
            result.putBoolean("status", false);
        } catch (Exception e) {
            androidx.browser.browseractions.a_2.f(context, R.string.MSG_NETWORK_ERROR, result,
                  "msg");
            result.putBoolean("status", false);
        }
        return result;
    }

    /**
     * Stores one page of online cards, then recounts cards per category. Returns the number of
     * cards in the reply, or 0 if the request or parsing failed before the count was read.
     */
    public int syncOnlineCards(String category, int offset) {
        int cardCount = 0;
        JSONArray json;
        try {
            JSONObject json1 = queryJson(
                  "/v2_get_online_cards", ONLINE_CARD_QUERY_KEYS,
                  new String[] { category, String.valueOf(offset) });
            json = json1.getJSONArray("cards");
            cardCount = json.length();
            ContentValues value = new ContentValues();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < cardCount; i++) {
                Log.d("mymy online > 0:", ";" + i);
                JSONObject onlineCard = json.getJSONObject(i);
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

                // Ordering continues across pages. For example, with offset 20 the third card (i =
                // 2) gets ordering 22.
                value.put("ordering", Integer.valueOf(i + offset));
                Uri uri = CardProvider.CARDS_ONLINE_URI;
                // Decides per card whether to update or insert by checking for an existing row
                // with that id first. All writes then go in one batch.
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
        // This recount always runs, even when the fetch above failed, so category totals reflect
        // whatever cards are stored locally.
        Uri uri = CardProvider.CATEGORIES_URI;
        Uri uri1 = CardProvider.CARDS_ONLINE_URI;
        // The projection is one string naming two columns. Column 0 is read as cat_id and column 1
        // as name.
        Cursor cursorC = resolver.query(uri, new String[] { "cat_id,name" },
              null, null, null);
        String catID;
        String catName;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        while (cursorC != null && cursorC.moveToNext()) {
            catID = cursorC.getString(0);
            catName = cursorC.getString(1);
            Cursor cursorCard = resolver.query(uri1, new String[] { "_id" },
                  "cat_id LIKE ?", new String[] { catID }, null);
            int oCount = 0;
            if (cursorCard != null) {
                oCount = cursorCard.getCount();
            }

            ContentValues value = new ContentValues();
            ContentValues value2 = new ContentValues();
            value.put("numonline", Integer.valueOf(oCount));
            value2.put("category", catName);

            // Two updates per category: the online-card count on the category row, and the
            // category name copied onto each card in it.
            operations.add(ContentProviderOperation.newUpdate(uri).withValues(value)
                  .withSelection("cat_id LIKE ?", new String[] { catID }).build());
            operations.add(ContentProviderOperation.newUpdate(uri1).withValues(value2)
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

    public void markCardPending(String card_id) {
        // "W" is the subscription state written for a pending card.
        updateSubscription(card_id, "W");
    }

    /**
     * Fetches one online card's details and upserts them into the online-card table. Only JSON
     * errors are caught here.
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
            // A missing "subscribed" field is stored as "N" and reported as false below.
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

            // Stored as 1 or 0. Any value other than "Y" counts as not self-subscribed.
            if (r.getString("self_subscribe").contentEquals("Y")) {
                values.put("self_subscribe", 1);
            } else {
                values.put("self_subscribe", 0);
            }

            if (r.has("full")) {
                // "full" is stored under the column "ffull" as a boolean, and only when the reply
                // has it.
                values.put("ffull", r.getString("full").equalsIgnoreCase("Y"));
            }

            if (r.has("level_id")) {
                String lid = r.getString("level_id");
                // The literal text "null" from the server is stored as an empty string.
                if (lid == null || lid.contentEquals("null")) {
                    lid = "";
                }
                Log.d("mymy level_id", lid);
                values.put("level_id", lid);
            }
            if (r.has("level")) {
                String lname = r.getString("level");
                // For level and branch, both "null" and "false" are blanked.
                if (lname == null || lname.contentEquals("null") || lname.contentEquals("false")) {
                    lname = "";
                }
                Log.d("mymy level", lname);
                values.put("level", lname);
            }
            if (r.has("branch")) {
                String lname = r.getString("branch");
                if (lname == null || lname.contentEquals("null") || lname.contentEquals("false")) {
                    lname = "";
                }
                Log.d("mymy level", lname);
                values.put("branch", lname);
            }
            if (r.has("referrer_code")) {
                String rcode = r.getString("referrer_code");
                if (rcode == null || rcode.contentEquals("null")) {
                    rcode = "";
                }
                Log.d("mymy refercode", rcode);
                // The column name is spelled "referer_code", unlike the JSON key.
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
                String gcoupon = r.getString("plastic_card_no");
                if (gcoupon == null || gcoupon.contentEquals("false")) {
                    gcoupon = "";
                }
                Log.d("mymy refercode", gcoupon);
                values.put("plastic_code", r.getString("plastic_card_no"));
            }

            // The row id is the requested card id, not a value from the reply.
            values.put("_id", card_id);

            boolean selfCard = r.getString("self_subscribe").contentEquals("Y");
            b.putBoolean("self", selfCard);
            if (r.has("verify_code")) {
                values.put("verify_code", r.getString("verify_code"));
            }
            // Tries an update first and inserts only when no row matched, so repeated calls never
            // add a second row for the same card.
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
            // Observers of the online-card table are notified only after a successful write.
            resolver.notifyChange(CardProvider.CARDS_ONLINE_URI, null);
        } catch (JSONException e) {
            Log.d("mymy error getonline detail", e.getLocalizedMessage());
            e.printStackTrace();
            b.putBoolean("status", false);
        }
        return b;
    }
}
