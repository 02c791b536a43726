/*
 * Sends one card and its image list to the server as a multipart form, then rewrites the local
 * card and image rows with the identifiers the server returns. syncCard reads the card's image
 * rows through CardImages and the card row through getCardColumn. It packs eleven values in
 * PARAM_KEYS order, adds account token and device uuid credentials, and posts them through
 * PostRequester. On a well-formed reply it deletes local image files, moves the card and its
 * images to the returned card id, and stores server image URLs per image order. The result is a
 * Bundle whose "status" flag callers check, or null when the card has no images.
 */
package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.config.ApiConfig;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CardSyncer {
    private String cardId;
    private String baseUrl;
    private Context context;
    /**
     * Each key names the form field for the value at the same index in the array syncCard builds,
     * so both must keep the same order and a length of eleven; "imagefile[]" is not sent under its
     * own name but expanded into one file part per path.
     */
    public static final String[] PARAM_KEYS = {"title", "tags", "nid", "fid", "imageId", "order", "defaultOrder",
            "createDate", "changeDate", "uniqueId", "imagefile[]"};
    private PostRequester requester;

    public CardSyncer(Context context, String baseUrl, String cardId) {
        this.context = context;
        this.requester = new PostRequester();
        this.baseUrl = baseUrl;
        this.cardId = cardId;
    }

    /**
     * Reads every img_url stored for this card and deletes the ones that are local paths, leaving
     * any value that starts with "http" alone. syncCard calls this before it overwrites img_url
     * with server URLs, because after that the local paths could no longer be read from the rows.
     */
    private void cacheImages() {
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor listCursor = contentResolver.query(CardProvider.IMAGES_URI, new String[]{"img_url"}, " card_id like ? ", new String[]{this.cardId}, null);
        while (listCursor != null && listCursor.moveToNext()) {
            String filename = listCursor.getString(0);
            if (!filename.startsWith("http")) {
                AppUtils.deleteFile(filename);
            }
        }
        if (listCursor != null) {
            listCursor.close();
        }
    }

    /**
     * Returns the named column from the first card row whose card_id matches this card's id used
     * as a LIKE pattern, or null when no row matches; syncCard uses it for name, category, created
     * and unique_id.
     */
    protected String getCardColumn(String field) {
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor listCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{field}, "card_id LIKE ?", new String[]{this.cardId}, null);
        String result = null;
        if (listCursor != null && listCursor.moveToNext()) {
            result = listCursor.getString(listCursor.getColumnIndex(field));
        }
        listCursor.close();
        return result;
    }

    /**
     * Looks up accounts of the type named by the account_type resource and returns the "token"
     * user data of the first one, or null when there is no such account. Every call queries
     * AccountManager again, and syncCard calls it several times per request.
     */
    protected String getToken() {
        AccountManager accountManager = AccountManager.get(this.context);
        Account[] accounts = accountManager.getAccountsByType(this.context.getResources().getString(R.string.account_type));
        String token = null;
        if (accounts.length > 0) {
            token = accountManager.getUserData(accounts[0], "token");
        }
        Log.d("mymy gettoken", token != null ? "found" : "none");
        return token;
    }

    /**
     * Delegates to CardApiClient.getDeviceUuid and logs before and after the lookup.
     */
    protected String getUuid() {
        Log.d("mymy getuuid", "start");
        String uuid = CardApiClient.getDeviceUuid(this.context);
        Log.d("mymy getuuid", "end:" + uuid);
        return uuid;
    }

    /**
     * Returns null when the card has no images, after committing pending deletions. Otherwise
     * returns a Bundle with "status", plus "cardid", "fids", "orders" and "version" when the
     * server reply was parsed. If image rows exist but the list is empty and nothing is pending,
     * no request is sent and status is true.
     */
    public Bundle syncCard() {
        ArrayList<HashMap<String, String>> files;
        ContentResolver cr = this.context.getContentResolver();
        int countcardimage = new CardImages(this.context, this.cardId).getImageCount();
        String[] signInfo = null;
        if (countcardimage > 0) {
            CardImages images = new CardImages(this.context, this.cardId);
            files = (ArrayList<HashMap<String, String>>) images.getImageList();
            if (files.size() >= 1 || images.hasPendingUpload()) {
                //list data all file for sync
                ArrayList<String> fids = new ArrayList<String>();
                ArrayList<String> imageIds = new ArrayList<String>();
                ArrayList<String> orders = new ArrayList<String>();
                ArrayList<String> defaultOrders = new ArrayList<String>();
                ArrayList<String> photoPaths = new ArrayList<String>();
                // One entry per image row keeps fids, imageIds, orders and defaultOrders
                // index-aligned; photoPaths skips rows without img_url and can be shorter.
                for (HashMap<String, String> file1 : files) {
                    HashMap<String, String> file = file1;
                    fids.add(file.get("fid"));
                    // The id sent for each image is local_id followed by status, so local_id 12
                    // with status N is sent as 12N.
                    imageIds.add(file.get("local_id") + file.get("status"));
                    orders.add(file.get("img_order"));
                    defaultOrders.add(file.get("defaultOrder"));
                    if (file.get("img_url") != null) {
                        photoPaths.add(file.get("img_url"));
                    }
                }


                String name = getCardColumn("name");
                String tags = getCardColumn("category");
                // An id starting with TMP is sent as an empty nid, so that local id is never
                // posted.
                String cardId = this.cardId.startsWith("TMP") ? "" : this.cardId;
                // Each list is joined with commas, so fids 5 and 9 become "5,9"; the server reply
                // uses the same comma form.
                String fid = AppUtils.joinWithSeparator(",", fids.toArray(new String[0]));
                String imageId = AppUtils.joinWithSeparator(",", imageIds.toArray(new String[0]));
                String order = AppUtils.joinWithSeparator(",", orders.toArray(new String[0]));
                String defaults = AppUtils.joinWithSeparator(",", defaultOrders.toArray(new String[0]));
                String paths = AppUtils.joinWithSeparator(",", photoPaths.toArray(new String[0]));
                // Order here must match PARAM_KEYS; changeDate is the current time in whole
                // seconds, so 12345678 ms becomes 12345.
                signInfo = new String[]{
                        name,
                        tags,
                        cardId,
                        fid,
                        imageId,
                        order,
                        defaults,
                        getCardColumn("created"),
                        String.valueOf(System.currentTimeMillis() / 1000L),
                        getCardColumn("unique_id"),
                        paths
                };
            }
            // Rows with status DU are removed for this card whether or not a request follows.
            cr.delete(CardProvider.IMAGES_URI, " card_id like ? and status like 'DU'", new String[]{this.cardId});
            String[] params = signInfo;
            Bundle perform;
            if (params == null) {
                Log.d("mymy syncphotocard argument null", this.cardId);
                perform = new Bundle();
                perform.putBoolean("status", true);
            } else {
                Log.d("mymy syncphotocard argument not null", this.cardId);
                String[] paramNames = PARAM_KEYS;
                String service = "cardapp/cardapp_sync/post_android";
                Log.d("mymy postsync command", service);


                // generateAPIParam start
                Log.d("mymy generateAPIParam", "yoyo");
                RequestBody request;
                boolean hasParams = (params.length > 0) ? true : false;
                if (hasParams) {
                    Log.d("mymy generateAPIParam", "hasparam");
                    int length = params.length;
                    Log.d("mymy generateAPIParam", "hasmultipart");
                    MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
                    requestBuilder.setType(MultipartBody.FORM);
                    for (int key = 0; key < length; ++key) {
                        // Null values, such as a card column with no row, are left out of the form
                        // entirely.
                        if (params[key] != null) {
                            Log.d("mymy generateAPIParam", "param" + key);
                            if (paramNames[key].equalsIgnoreCase("image")) {
                                requestBuilder.addFormDataPart("image", params[key], RequestBody.create(MediaType.get("image/jpg"), new File(params[key])));
                                continue;
                            }
                            if (paramNames[key].equalsIgnoreCase("imagefile[]")) {
                                // A joined path string of at most one character is treated as no
                                // files.
                                if (params[key] == null || params[key].length() <= 1)
                                    continue;
                                // Paths become parts imagefile0, imagefile1 and so on, so
                                // "a.jpg,b.jpg" gives imagefile0 for a.jpg and imagefile1 for
                                // b.jpg, each read from disk as image/jpg.
                                String[] files1 = params[key].split(",");
                                int i = 0;
                                for (String fileName : files1) {
                                    Log.d("mymy ximage", i + ";" + fileName);
                                    requestBuilder.addFormDataPart("imagefile" + i, fileName, RequestBody.create(MediaType.get("image/jpg"), new File(fileName)));
                                    i++;
                                }
                                continue;
                            }
                            requestBuilder.addFormDataPart(paramNames[key], params[key]);
                        }
                    }

                    Log.d("mymy generateAPIParam", "end param");
                    Log.d("mymy generateAPIParam", "has token");
                    if (this.getToken() != null) {
                        requestBuilder.addFormDataPart("token", this.getToken());
                    }
                    requestBuilder.addFormDataPart("uuid", this.getUuid());
                    requestBuilder.addFormDataPart("password", "token://"+this.getToken());
                    requestBuilder.addFormDataPart("username", "uuid://"+this.getUuid());

                    Log.d("mymy generateAPIParam", "end has token");
                    Log.d("mymy generateAPIParam", "build params");
                    request = requestBuilder.build();
                    Log.d("mymy generateAPIParam", "end param2");
                } else {
                    Log.d("mymy generateAPIParam", "no param");
                    // Builds a URL-encoded form that carries only the credential fields.
                    FormBody.Builder requestBuilder = new FormBody.Builder();
                    if(this.getToken()!=null){
                        requestBuilder.add("password", "token://" + this.getToken());
                    }
                    requestBuilder.add("username", "uuid://" + this.getUuid());

                    request = requestBuilder.build();
                }
                new FormBody.Builder();
                Log.d("mymy generateAPIParam", "end generaterequest");
                // generateAPIParam end


                Bundle myresponse = new Bundle();
                // The URL is this.baseUrl plus the service path; the reply Bundle is read for the
                // response body under "data".
                Bundle syncResponse = requester.postRequest(this.baseUrl + "cardapp/cardapp_sync/post_android", request);
                String rawData = syncResponse.getString("data");
                if (rawData != null) {
                    Log.d("mymy postsync json rawdata", rawData);
                    // response data: cardid:fids:orders:version
                    String[] temp = rawData.split(":");
                    // Exactly four parts are required, so "77:5,9:1,2:3" yields card id 77, fids
                    // "5,9", orders "1,2" and version 3; any extra colon or missing part marks the
                    // sync as failed.
                    if (temp.length == 4) {
                        myresponse.putString("cardid", temp[0]);
                        myresponse.putString("fids", temp[1]);
                        myresponse.putString("orders", temp[2]);
                        myresponse.putString("version", temp[3]);
                        myresponse.putBoolean("status", true);
                    } else {
                        myresponse.putBoolean("status", false);
                    }
                } else {
                    myresponse.putBoolean("status", false);
                }
                if (myresponse.getBoolean("status")) {
                    // Any exception in the local updates flips status to false, but provider
                    // changes made before it stay in place.
                    try {
                        cacheImages();

                        // Fids and orders are paired by index, so the reply must list at least as
                        // many fids as orders; a shorter fid list throws inside the try.
                        String[] updateOrders = myresponse.getString("orders").split(",");
                        String[] updateFid = myresponse.getString("fids").split(",");
                        ContentValues updateFields = new ContentValues();
                        updateFields.put("card_id", myresponse.getString("cardid"));//card id ล่าสุด
                        // The card row moves to the server's id first; the image rows stay under
                        // the old id until the update below.
                        cr.update(CardProvider.CARDS_URI, updateFields, " card_id like ? ", new String[]{this.cardId});//card id ล่าสุด
                        int size = updateOrders.length;
                        // Runs before the image rows are moved to the new id, so rows marked 'D'
                        // are removed under the old id.
                        cr.delete(CardProvider.IMAGES_URI, " card_id like ? and status like 'D'", new String[]{this.cardId});
                        updateFields = new ContentValues();
                        updateFields.put("status", "N");
                        updateFields.put("card_id", myresponse.getString("cardid"));//card id ล่าสุด
                        // All remaining image rows of the card are marked N and moved to the new
                        // id, so the loop below finds them by the new id.
                        cr.update(CardProvider.IMAGES_URI, updateFields, " card_id like ? ", new String[]{this.cardId});
                        for (int j = 0; j < size; j++) {
                            // The image URL uses ApiConfig.baseUrl rather than this.baseUrl, and
                            // embeds the account token and device uuid as query parameters.
                            String imageurl = ApiConfig.baseUrl + "client/getphotocardimg/" + updateFid[j] + "/full?token=" + CardApiClient.getAccountToken(this.context) + "&uuid=" + CardApiClient.getDeviceUuid(this.context);
                            Log.d("mymy postsync imageurl", updateFid[j] + ";" + updateOrders[j] + ";" + j);
                            // updateFields is reused, so each update also re-applies status 'N'
                            // and the new card id; image_id is cleared when no row matches.
                            updateFields.put("fid", updateFid[j]);
                            updateFields.put("img_url", imageurl);
                            // The image_id lookup matches fid across all image rows, not only this
                            // card's.
                            Cursor cur = cr.query(CardProvider.IMAGES_URI, new String[]{"fid", "image_id"}, "fid like ?", new String[]{updateFid[j]}, null);
                            if (cur != null && cur.getCount() > 0) {
                                cur.moveToFirst();
                                updateFields.put("image_id", cur.getString(1));
                            } else {
                                updateFields.remove("image_id");
                            }
                            if (cur != null) {
                                cur.close();
                            }
                            // Each fid and URL lands on the row of the new card id whose img_order
                            // equals the order at the same index in the reply.
                            cr.update(CardProvider.IMAGES_URI, updateFields, " card_id like ? and img_order = ?", new String[]{myresponse.getString("cardid"), updateOrders[j]});//card id ล่าสุด
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        myresponse.putBoolean("status", false);
                    }
                }
                perform = myresponse;
            }
            Log.d("mymy syncphoto:", this.cardId + " success");
            return perform;
        }
        //no card image
        CardImages images = new CardImages(this.context, this.cardId);
        images.commitDeletions();
        return null;
    }
}
