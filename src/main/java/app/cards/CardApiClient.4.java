package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;
import config.ApiConfig;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardApiClient {

    /**
     * In each key array, the values passed with it follow the same order as the keys.
     */
    private static final String[] locationUpdateKeys = {"update", "lat", "lon"};

    private static final String[] feedActionKeys = {"feed_id", "action", "comment", "image"};

    private static final String[] ONLINE_CARD_QUERY_KEYS = new String[]{"category", "offset", "keyword", "mode", "lat", "lon"};

    private static final String[] registerKeys = {"version", "os", "custom_id"};


    private static final String[] pushKeys = {"service", "push_token", "custom_id"};

    private static final String[] TRANSACTION_STATUS_KEYS = {"tid", "status"};

    private static final String[] serialCardKeys = {"serial", "card_id"};

    private static final String[] cardBarcodeKeys = {"card_id", "card_barcode", "profile"};


    public static final SparseArray<String> statusMessages = new SparseArray<>();

    private final String[] cardFeedSearchKeys = {"card_id", "offset", "keyword"};
    private final String[] cardOffsetKeys = {"card_id", "offset"};
    private final String[] purchaseKeys = {"card_id", "product_id", "amount", "time"};
    private final String[] checkoutKeys = {"card_id", "note", "payment_method", "shipping_method", "return_uri",
            "shipping_address", "order_id"};
    private final String[] cardIdParams = {"card_id"};
    private final String[] orderKeys = {"card_id", "order_id"};
    private final Context context;
    private ContentResolver resolver;
    private final String accountId;

    // Returns flags: 1 = forced upgrade, 0x10 = online disabled or check failed.
    public int checkAppVersion(String appVersion) {

        int ret = 0;
        try {

            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;


            JSONObject jsonObject = queryJson("/v2_check_version", registerKeys, new String[]{version, "android", accountId});
            // A missing response or a msg other than "OK" is treated like disabled online mode.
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
                // Flags combine. If both force_upgrade and disable_online are "Y", the result is
                // 0x11.
                if (name.contentEquals("force_upgrade") && value.contentEquals("Y")) {
                    ret |= 1;
                } else if (name.contentEquals("disable_online") && value.contentEquals("Y")) {
                    ret |= 0x10;
                }
            }
            // Consent and profile flags are applied only when a device id exists. The fullname
            // below is applied either way.
            if (jsonObject.has("consent") && getDeviceId() != null) {
                AppUtils.setConsentComplete(context, jsonObject.getString("consent").equalsIgnoreCase("Y"));
                AppUtils.broadcastAction(context, "update_consent");
            }
            if (jsonObject.has("profile_complete") && getDeviceId() != null) {
                boolean profileComplete = jsonObject.getBoolean("profile_complete");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("profileComplete", profileComplete);
                // commit() writes synchronously, so receivers of the broadcast read the new value.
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
        // Reached only after a caught exception, so a failed check also reads as online disabled.
        return 0x10;
    }

    public JSONObject confirmUsePoint(String tid, String status) throws JSONException {
        JSONObject result = queryJson("/v2_confirm_use_point", TRANSACTION_STATUS_KEYS, new String[]{tid, status});
        return result;
    }


    public boolean postHelpdeskMessage(String tid, String msg, String lang) {
        boolean ok = false;
        HelpdeskClient client = new HelpdeskClient(context, ApiConfig.SERVER);
        // lang is sent only when given, so the value array has either two or three entries.
        HelpdeskClient.ApiResult result = client.request("api/helpdesk/postmsg", HelpdeskClient.MESSAGE_KEYS, lang == null ? new String[]{tid, msg} : new String[]{tid, msg, lang});

        if (result.success) {
            try {
                // Success requires both a successful request and a "result" of exactly "Success".
                if (result.json.getString("result").contentEquals("Success")) {
                    ok = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ok;
    }


    private static final String[] cdidPidParams = {"card_id", "cdid", "cdpid"};

    public Bundle createCreditsOrder(String cardId, String cdid, String cdpid) {
        Bundle result = new Bundle();
        try {
            JSONObject json = queryJson("/v2_create_credits_order", cdidPidParams, new String[]{cardId, cdid, cdpid});
            // status is true only for code 200. In that case the web and app entries come from
            // "data", and otherwise the server's msg is passed on.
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


    private static final String[] cardIdKeys = {"card_id"};

    public Bundle getQrVerifyCode(String card_id) {
        Bundle bundle = new Bundle();

        try {
            JSONObject result = queryJson("/v2_get_qr_verify_code", cardIdKeys, new String[]{card_id});
            if (result == null) {
                bundle.putBoolean("status", false);
                bundle.putString("msg", context.getResources().getString(R.string.MSG_NETWORK_ERROR));
            } else {

                if (result.getInt("code") == 200) {
                    bundle.putBoolean("status", true);
                    // The data field "code" is stored under "otp".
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


    public boolean registerPush(String gcmId) {


        boolean ret = false;
        try {
            // The push service name is always "fcm", and the account id is sent as custom_id.
            JSONObject jsonObject = queryJson("/v2_register_push", pushKeys, new String[]{"fcm", gcmId, accountId});

            // A null response or any msg other than "OK" returns false.
            if (jsonObject != null && jsonObject.getString("msg").contentEquals("OK")) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public void requestAccountSync() {
        Log.d("onPerformSync:Yo yo0:", "requestSync");


        AccountManager am = AccountManager.get(context);
        String accountType = context.getResources().getString(R.string.account_type);
        Account[] accounts = am.getAccountsByType(accountType);
        // Does nothing when no account of this type exists. Otherwise only the first account is
        // synced.
        if (accounts.length > 0) {
            Bundle b = new Bundle();
            // Expedited together with manual asks the sync manager to run now, even when automatic
            // sync is turned off.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            Account account = accounts[0];
            String authority = context.getResources().getString(R.string.account_authority);

            ContentResolver.requestSync(accounts[0], authority, b);
        }

    }


    public Bundle unlikeFeed(String feedId) {
        Bundle result = updateFeed(feedId, "delete");
        // Local rows are reset only after the server confirms. Clearing mliked stops syncAllPosts
        // from sending this change again.
        if (result.getBoolean("status")) {
            ContentValues values = new ContentValues();
            values.put("liked", 0);
            values.put("mliked", 0);
            context.getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id like ? ",
                    new String[]{feedId});
        }
        return result;
    }

    public void deleteCard(final String cardId) {
        Uri uri = CardProvider.COUPON_FEEDS_URI;
        resolver.delete(uri, "card_id like ?",
                new String[]{cardId});
    }


    private static final String[] rangeKeys = {"to", "from"};

    public Bundle syncAllPosts(long from, long to) {
        Uri uri = CardProvider.FEEDS_URI;
        JSONObject json = null;
        Bundle bundle = new Bundle();


        try {

            // Only a full reload (both bounds zero or less) first pushes pending local like/unlike
            // changes, so the server's like state already includes them when the feed is fetched.
            if (from <= 0 && to <= 0) {
                // Push pending local like/unlike changes before reloading the feed
                try {

                    final String[] Projection = new String[]{"card_id", "feed_id", "mliked"};

                    Cursor cursor = resolver.query(uri, Projection, " mliked > 0", null, "created desc");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int mliked = cursor.getInt(cursor.getColumnIndex("mliked"));
                            String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
                            // mliked 2 is a pending like. Any other positive value is sent through
                            // the unlike path.
                            if (mliked == 2) {
                                likeFeed(feed_id);
                            } else {
                                unlikeCard(feed_id);
                            }
                        }
                    }
                } catch (Exception e) {
                }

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

                // A single ContentValues is reused for every feed. Every key is put again on each
                // pass, so no value carries over from the previous feed.
                ContentValues values = new ContentValues();

                Long last_update = null;
                JSONArray feeds = json.getJSONArray("feeds");
                final int j = feeds.length();
                // Cached posts are cleared only when starting from zero and the server returned at
                // least one feed, so an empty or failed page keeps the old cache.
                if (from == 0 && j > 0) {
                    resolver.delete(uri, "type like ?", new String[]{"post"});
                }
                for (int i = 0; i < j; i++) {
                    JSONObject obj = feeds.getJSONObject(i);

                    // Online cards are stored with an "OL" prefix on their card id.
                    values.put("card_id", "OL" + obj.getString("card_id"));
                    final String feed_id = obj.getString("feed_id");
                    values.put("feed_id", obj.getString("feed_id"));
                    values.put("detail", obj.getString("detail"));


                    final long created = obj.getInt("created");
                    // Tracks the oldest created time on this page. For created values 1700, 1500
                    // and 1600 the result is 1500, returned as "to" for the next older page.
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
                        // Each feed queues an update matched by feed_id and then an insert with
                        // the same values.
                        operations.add(ContentProviderOperation.newUpdate(uri)
                                .withSelection("feed_id like ?", new String[]{feed_id})
                                .withValues(values)
                                .build());
                    }
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values)
                            .build());

                }

                // The authority string must match the provider behind CardProvider.FEEDS_URI, or
                // the batch fails with OperationApplicationException.
                resolver.applyBatch("com.synera.cards.yaowarat", operations);
                resolver.notifyChange(uri, null);
                bundle.putInt("length", j);
                // Zero when the page was empty.
                bundle.putLong("to", last_update == null ? 0 : last_update);
                bundle.putBoolean("status", true);
                bundle.putString("MSG", "OK");
                return bundle;

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            bundle.putBoolean("status", false);
            // Provider failures are reported to the caller as "No Connection".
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
        String url;
        // Both coordinates must be below 300 to be sent. Otherwise the search runs on the keyword
        // alone.
        if (lat < 300.0 && lon < 300.0) {
            url = String.format("https://search.synera.com/mapsearch/json/search?locale=th&lat=%f&lon=%f&keyword=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    lat, lon, keyword);
        } else {
            url = String.format("https://search.synera.com/mapsearch/json/search?locale=th&keyword=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    keyword);
        }
        Log.d("mymy search ooi url", url);
        String response = executeRequest(url, null);
        return response;
    }

    public ResultResponse getCardByCustomId(String custom_id) {
        ResultResponse result = new ResultResponse();
        try {
            JSONObject json = queryJson("/v2_get_card_by_custom_id", customIdKeys, new String[]{custom_id});
            if (json != null) {
                if (json.getInt("code") == 200) {
                    JSONObject data = json.getJSONObject("data");

                    // On code 200 the returned card is stored locally, and its id is handed back
                    // in result.id.
                    String card_id = saveCard(data);

                    result.id = card_id;
                    result.code = 200;
                    result.msg = "ok";
                } else {
                    result.code = json.getInt("code");
                    result.msg = json.getString("msg");
                }
            } else {
                // 403 is used for both a missing response and any exception, with the network
                // error message.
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
        String url;
        // Both coordinates must be below 300 to be sent. Otherwise the search runs on the tag
        // alone.
        if (lat < 300.0 && lon < 300.0) {
            url = String.format("https://search.synera.com/mapsearch/json/search?locale=th&lat=%f&lon=%f&tag=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    lat, lon, tag);
        } else {
            url = String.format("https://search.synera.com/mapsearch/json/search?locale=th&tag=%s&span=360&limit=1&key=YOUR_MAP_API_KEY&version=2",
                    tag);
        }

        Log.d("mymy search ooi url", url);
        String response = executeRequest(url, null);
        return response;
    }

    /**
     * Used by getCardByCustomId, which passes only the custom_id value.
     */
    private static final String[] customIdKeys = new String[]{"custom_id", "updated"};


}
