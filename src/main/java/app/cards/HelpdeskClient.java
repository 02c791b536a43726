/*
 * Sends helpdesk API calls as HTTP POST requests and stores the returned messages in the local
 * messages content provider. request turns parallel key and value arrays into a multipart body for
 * the post-message call, or a URL-encoded form for other calls. It adds the account token and
 * device uuid, posts through PostRequester and parses the reply's "data" string as JSON.
 * saveMessages writes a JSON array of messages to the provider in one batch and returns the oldest
 * timestamp it saw.
 */
package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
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

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DebugLog;

public class HelpdeskClient {

    private PostRequester httpClient;
    private String baseUrl;
    private Context context;


    /**
     * request reads keys[i] together with data[i], so a data array sent with one of these key
     * lists must hold its values in this order.
     */
    public static final String[] MESSAGE_KEYS = new String[]{"card_id", "msg", "image"};
    public static final String[] FILTER_KEYS = new String[]{"card_id", "to", "from", "lastupdate", "limit"};

    /**
     * Inner class to handle helpdesk api result
     */
    public class ApiResult{
        /**
         * True when the response was parsed as JSON
         */
        public Boolean success;
        /**
         * Json response
         */
        public JSONObject json;
    }

    public HelpdeskClient(Context context, String baseUrl){
        this.context = context;
        httpClient = new PostRequester();
        this.baseUrl = baseUrl;
    }

    /**
     * Reads the "token" user data of the first account of the app's account type, and returns null
     * when there is no such account.
     */
    protected String getToken() {
        String token = null;
        AccountManager mgr = AccountManager.get(context);
        Account[] accts = mgr.getAccountsByType(context.getResources().getString(R.string.account_type));
        if (accts.length > 0) {
            token = mgr.getUserData(accts[0], "token");
        }
        return token;
    }

    protected String getDeviceId() {
        return CardApiClient.getDeviceUuid(context);
    }


    /**
     * keys and data are parallel arrays, and keys needs at least data.length entries. Only the
     * exact api "api/helpdesk/checkinvalidapp" skips token and uuid. Only "api/helpdesk/postmsg"
     * with a non-empty data array goes as multipart. Every other call is a URL-encoded form posted
     * to baseUrl + api.
     */
    protected ApiResult request(String api, String[] keys, String[] data){
        Boolean needToken = !api.contentEquals("api/helpdesk/checkinvalidapp");
        boolean isMsg = api.contentEquals("api/helpdesk/postmsg");

        okhttp3.RequestBody body;
        if (data.length > 0) {
            int dataLength = data.length;
            if (isMsg){
                okhttp3.MultipartBody.Builder multiPart = new okhttp3.MultipartBody.Builder();
                multiPart.setType(okhttp3.MultipartBody.FORM);

                for (int i = 0; i < dataLength; i++) {
                    if(data[i] != null) {
                        // Null values are dropped from the multipart body. A key equal to "image",
                        // in any letter case, marks data[i] as a file path: the path becomes the
                        // part's file name and the file's content is uploaded as image/jpg.
                        if (keys[i].equalsIgnoreCase("image")) {
                            multiPart.addFormDataPart("image",data[i], okhttp3.RequestBody.create(okhttp3.MediaType.get("image/jpg"), new File(data[i])));
                        }else{
                            multiPart.addFormDataPart(keys[i], data[i]);
                        }
                    }
                }
                if (needToken) {
                    String mt = this.getToken();
                    if (mt != null) {
                        multiPart.addFormDataPart("token", mt);
                    }
                    // The uuid is added whenever needToken holds, even when no token was found.
                    multiPart.addFormDataPart("uuid", this.getDeviceId());
                }
                body = multiPart.build();
            }else{
                okhttp3.FormBody.Builder formEncoding = new okhttp3.FormBody.Builder();
                // Every pair is added here; the null skip applies only to the multipart branch.
                for (int i = 0; i < dataLength; i++) {
                    DebugLog.d(new StringBuilder().append(keys[i]).append(";"), data[i], "mymy param");
                    formEncoding.add(keys[i], data[i]);
                }
                if (needToken) {
                    String t = this.getToken();
                    // The form branch leaves out a null token, as the multipart branch does.
                    if (t != null) {
                        formEncoding.add("token", t);
                    }
                    formEncoding.add("uuid", this.getDeviceId());
                    DebugLog.d(new StringBuilder().append("uuid;"), this.getDeviceId(), "mymy param");
                }
                body = formEncoding.build();
            }
        }else{
            // With an empty data array needToken is not consulted: the token, when present, and
            // the uuid are sent for any api.
            okhttp3.FormBody.Builder formEncoding = new okhttp3.FormBody.Builder();
            if (this.getToken() != null) {
                formEncoding.add("token", this.getToken());
            }
            formEncoding.add("uuid", this.getDeviceId());
            body = formEncoding.build();
        }
        ApiResult ret = new ApiResult();
        Bundle res = httpClient.postRequest(baseUrl + api, body);
        // success starts false and becomes true only after the JSON parse finishes. Any exception
        // while reading the Bundle or parsing leaves success false and json null.
        ret.success = false;
        try {
            String rawdata = res.getString("data");
            Log.d("mymy helpdeskjson Command",api+";");

            for (int i = 0; i < data.length; i++) {
                Log.d("mymy helpdeskjson param",keys[i]+"="+data[i]);
            }
            Log.d("mymy helpdeskjson rawdata",rawdata);

            ret.json = new JSONObject(rawdata);
            ret.success = true;
        } catch(JSONException e) {
                e.getLocalizedMessage();
        } catch(Exception e) {
            e.getLocalizedMessage();
        }
        return ret;
    }

    /**
     * If delexist is set, every row whose card_id matches cardId is deleted first. Messages are
     * visited from the last array entry to the first. Each becomes an update when a row with its
     * msg_id exists, otherwise an insert. Returns the smallest timestamp, or -1 for an empty
     * array. Example: timestamps 300, 100, 200 are visited as 200, 100, 300, so timeOld goes -1,
     * 200, 100, 100 and 100 is returned.
     */
    protected long saveMessages(JSONArray messages, String cardId, boolean delexist) throws JSONException {
        ContentResolver resolver = context.getContentResolver();
        if (delexist) {
            resolver.delete(CardProvider.MSGS_URI, "card_id LIKE ?", new String[]{cardId});
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        JSONObject msg;
        long timeOld = -1;
        long ts;
        String msgId;
        ContentValues values;

        for(int i = messages.length() - 1; i >= 0; i--){
            values = new ContentValues();
            // A message missing any field read below throws JSONException before the batch runs,
            // so no message is written, though a delexist delete has already happened.
            msg = messages.getJSONObject(i);
            msgId = msg.getString("msg_id");
            ts = msg.getLong("timestamp");

            Log.d("mymy json update msg", msgId+";"+ts+";"+msg.getString("msg"));

            // timeOld is negative only before the first message, so the first timestamp is taken
            // as is.
            if (timeOld > ts || timeOld < 0) {
                timeOld = ts;
            }

            values.put("card_id", cardId);
            values.put("image", msg.getString("image"));
            values.put("msg", msg.getString("msg"));
            values.put("usertype", msg.getString("user_type"));
            values.put("username", msg.getString("username"));
            values.put("msg_id", msgId);
            values.put("status", "A");
            values.put("timestamp", ts);

            Uri requestUri;
            requestUri = CardProvider.MSGS_URI;

            // The existence check runs before the batch is applied, so two entries with the same
            // msg_id that are not yet stored both become inserts.
            Cursor c = resolver.query(requestUri, new String[]{"msg_id"},
                    "msg_id LIKE ?", new String[]{msgId}, null);
            if (c != null && c.getCount() > 0) {
                ops.add(ContentProviderOperation.newUpdate(requestUri)
                        .withValues(values)
                        .withSelection("msg_id LIKE ?", new String[]{msgId})
                        .build());
                c.close();
            } else {
                if (c != null) {
                    c.close();
                }
                ops.add(ContentProviderOperation.newInsert(requestUri).withValues(values).build());
            }
        }
        // Batch failures are printed and swallowed. notifyChange runs only after a successful
        // batch, and timeOld is returned either way.
        try {
            resolver.applyBatch("com.synera.cards.yaowarat", ops);
            resolver.notifyChange(CardProvider.MSGS_URI, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        Log.d("mymy older time",String.valueOf(timeOld));
        return timeOld;
    }
}
