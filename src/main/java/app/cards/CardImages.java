/*
 * Keeps the image rows of one card in step through the content provider: adding a photo file,
 * reordering, marking and undoing deletions, choosing the default image that becomes the card's
 * thumb, and listing images. Every query filters on the card id given at construction, using LIKE.
 * A deletion is first only marked, as "DA" or "DU", and the later images' orders are shifted down.
 * commitDeletions then removes DA rows and turns DU into "D", and markDeleted and getImageList
 * call it first. So undoDelete only finds marks made since the last commit.
 */
package app.cards;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.UrlUtils;

import com.synera.cards.client.providers.CardProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CardImages {
    /**
     * Bound into LIKE clauses as a pattern, so any % or _ in the id would also match other cards'
     * rows.
     */
    private String cardId;
    private Context context;
    private ContentResolver resolver;

    public CardImages(Context context, String cardId) {
        this.context = context;
        this.cardId = cardId;
        this.resolver = context.getContentResolver();
    }

    // ใช้สำหรับแก้ไข order ของรูปที่ เก็บไว้
    private void shiftImageOrder(int from, int to, int change) {
        // Adds change to the img_order of each of this card's rows, whatever its status, whose
        // order is above from and, unless to is 0, at most to. For example, from 2, to 0 and
        // change -1 turn orders 3 and 4 into 2 and 3.
        Cursor c1 = resolver.query(CardProvider.IMAGES_URI, new String[] {"image_id", "img_url", "img_order", "status"}, "card_id like ? ", new String[] {this.cardId}, null);
        while(c1 != null && c1.moveToNext()) {
            String imageId = c1.getString(c1.getColumnIndex("image_id"));
            String status = c1.getString(c1.getColumnIndex("status"));

            int order = c1.getInt(c1.getColumnIndex("img_order"));
            if(order > from && (to == 0 || order <= to)) {
                ContentValues cv = new ContentValues();
                // A touched row with status N is switched to U, as in setDefaultImage.
                if(status.contentEquals("N")) {
                    cv.put("status", "U");
                }
                cv.put("img_order", order+change);
                resolver.update(CardProvider.IMAGES_URI,cv, "image_id like ?", new String [] {imageId});
            }
        }
        if(c1 != null) { c1.close(); }
    }

    private void setThumbId(String thumbId) {
        ContentValues values = new ContentValues();
        values.put("thumb_id", thumbId);
        // Writes the card row's thumb_id, which setDefaultImage fills with a local path or a
        // server-relative path.
        resolver.update(CardProvider.CARDS_URI, values, " card_id like ? ", new String[]{this.cardId});
    }

    public int addPhoto(String original_path) {
        ContentResolver contentResolver = this.context.getContentResolver();
        ContentValues values = new ContentValues();

        int max_order = 0;
        int local_id = 0;
        String image_id = null;

        Cursor c1;
        // The highest order among rows not marked deleted, plus one, puts the new photo after the
        // last visible one; with no such rows it gets order 1.
        c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"img_order"}, "card_id like ? and status NOT LIKE 'D%'", new String[]{this.cardId}, "img_order desc");
        if(c1 != null && c1.moveToNext()) {
            max_order = c1.getInt(0);
        }
        if(c1 != null) c1.close();
        max_order ++;

        // local_id is taken over all rows, deleted ones included. With visible orders 1 to 3 and a
        // deleted row of local_id 5, the photo gets order 4, local_id 6 and fid cardId_6.
        c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"local_id"}, "card_id like ?", new String[]{this.cardId}, "local_id desc");
        if(c1 != null && c1.moveToNext()) {
            local_id = c1.getInt(0);
        }
        if(c1 != null) c1.close();
        local_id ++;

        try {
            // image_id is the lowercase hex MD5 of the source path. If encoding or digest lookup
            // fails it stays null and the row is still built with a null id.
            byte[] bytes = original_path.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] array = digest.digest(bytes);
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte anArray : array) {
                // Masking with 0xff gives the byte as 0 to 255, so %02x always writes two digits,
                // such as ff for -1.
                sb.append(String.format("%02x", anArray & 0xff));
            }
            image_id = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }


        values.put("image_id", image_id);
        values.put("card_id", this.cardId);
        values.put("img_order", max_order);
        values.put("local_id", local_id);
        values.put("status", "A");
        values.put("fid", this.cardId+"_"+local_id);
        values.put("defaultOrder", 0);

        //  move file
        String local_path;
        String s_local_id = String.valueOf(local_id);
        // The target in the cache dir combines the current time, card id, "#" and local id, so
        // repeated adds of the same path get distinct files.
        local_path = context.getCacheDir()+"/"+System.currentTimeMillis()+"-"+this.cardId+"#"+s_local_id+".jpg";

        Log.e("mymy newphoto error","success:"+local_path);
        Log.e("mymy newphoto error","old:"+original_path);
        File oldFile = new File(original_path);
        File newFile = new File(local_path);
        boolean success;
        // If the target exists or renameTo fails, local_path becomes null and no row is inserted.
        if(newFile.exists()) {
            success = false;
        } else {
            success = oldFile.renameTo(newFile);
        }
        if(success) {
            Log.e("mymy newphoto error","success"+local_path);
        } else {
            local_path = null;
            //TODO Notify fail to user
        }

        if(local_path != null) {
            values.put("img_url", local_path);
            contentResolver.insert(CardProvider.IMAGES_URI, values);
            contentResolver.notifyChange(CardProvider.IMAGES_URI, null);
        }
        // Returns 0 whether or not the row was inserted.
        return 0;
    }

    // ใช้สำหรับเรียงรูปใหม่
    public void setImageOrder(String imageId, int order) {
        ContentValues values = new ContentValues();
        values.put("img_order", order);
        // Only this row's order is written; no other row is shifted.
        resolver.update(CardProvider.IMAGES_URI, values, "image_id like ?", new String[] {imageId});
    }

    public boolean hasPendingUpload() {
        Cursor c1 = resolver.query(CardProvider.CARDS_URI, new String[]{"status"}, "card_id like ?", new String [] {this.cardId}, null);
        if(c1 != null && c1.moveToFirst()) {
            String thumbStatus = c1.getString(0);
            // True only when the card row's status is exactly "U"; a missing row gives false.
            if (thumbStatus.contentEquals("U")) { c1.close(); return true; }
        }
        if(c1 != null) c1.close();
        return false;
    }

    public int getImageCount() {
        int count;
        // Counts every row of the card, including N rows and those marked or committed as deleted.
        Cursor c1 = resolver.query(CardProvider.IMAGES_URI, new String [] {"img_url"}, "card_id LIKE ? ", new String[] {this.cardId}, null);
        count = c1.getCount();
        c1.close();
        return count;
    }

    public void markDeleted(int local_id) {
        int pos = 0;
        // Committing first turns earlier marks into removals or "D", so after this call only this
        // image can carry a pending mark.
        commitDeletions();
        Cursor c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"fid"}, "card_id like ? and local_id like ?", new String[]{this.cardId, String.valueOf(local_id)}, "img_order desc");
        // A row whose fid is not "0" is marked DU, which commit turns into "D". Otherwise,
        // including when no row matches, the row is marked DA and commit removes it.
        if ((c1 != null) && c1.moveToNext() && !c1.getString(0).contentEquals("0")) {
            c1.close();
            c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"img_order", "fid"}, "card_id like ? and local_id like ?", new String[]{this.cardId, String.valueOf(local_id)}, null);
            if (c1 != null && c1.moveToNext()) {
                pos = c1.getInt(0);
                ContentValues cv = new ContentValues();
                cv.put("status", "DU");
                resolver.update(CardProvider.IMAGES_URI, cv, "card_id like ? and local_id like ?", new String[]{this.cardId, String.valueOf(local_id)});
            }
            if(c1 != null) c1.close();

            // The marked row keeps its old order while later ones move down by one to close the
            // gap.
            shiftImageOrder(pos, 0, -1);
        } else {
            if(c1 != null) c1.close();
            c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"img_order"}, "card_id like ? and local_id like ?", new String[]{this.cardId, String.valueOf(local_id)}, null);
            if (c1 != null && c1.moveToNext()) {
                pos = c1.getInt(0);
                ContentValues cv = new ContentValues();
                cv.put("status", "DA");
                resolver.update(CardProvider.IMAGES_URI, cv, "card_id like ? and local_id like ?", new String[]{this.cardId, String.valueOf(local_id)});
            }
            if(c1 != null) c1.close();
            shiftImageOrder(pos, 0, -1);
        }

        // If the deleted image was the default, or none is default, the lowest-ordered image not
        // marked deleted becomes default. If none remains, setDefaultImage(0) only clears the old
        // default.
        c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"local_id"}, "card_id like ? and defaultOrder = 1", new String[]{this.cardId}, null);
        if(c1 != null && c1.moveToNext()) pos = c1.getInt(0);
        else pos = 0;
        if(c1 != null) c1.close();
        if(pos == local_id || pos == 0) {
            c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"local_id"}, "card_id like ? and status NOT LIKE 'D%'", new String[]{this.cardId}, "img_order asc");
            setDefaultImage(c1 != null && c1.moveToNext() ? c1.getInt(0) : 0);
            if(c1 != null) c1.close();
        }
    }


    public void commitDeletions() {
        // DA rows are removed outright, while DU rows stay as "D" so getImageList can report them
        // with a "-" fid.
        resolver.delete(CardProvider.IMAGES_URI, " card_id like ? and status like 'DA'", new String[]{this.cardId});
        ContentValues values = new ContentValues();
        values.put("status", "D");
        resolver.update(CardProvider.IMAGES_URI, values, " card_id like ? and status like 'DU'", new String[] {this.cardId});
    }

    public Collection<HashMap<String,String>> getImageList() {
        // Commits pending marks first, so no DA or DU row is listed; rows with status N are left
        // out, and the rest come in local_id order.
        commitDeletions();

        Cursor c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"status", "fid", "local_id", "img_order", "defaultOrder", "img_url"}, "card_id like ? and status <> 'N'", new String[] {this.cardId}, "local_id asc");
        ArrayList<HashMap<String, String>> mFiles = new ArrayList<HashMap<String, String>>();
        while (c1 != null && c1.moveToNext()) {
            String file_status = c1.getString(c1.getColumnIndex("status"));
            String file_id = c1.getString(c1.getColumnIndex("fid"));

			/*
			 * If image is marked for delete, prefix its file_id with "-" to signal order
			 * form that it must be deleted.
			 */
            String local_id = c1.getString(c1.getColumnIndex("local_id"));
            String img_order = c1.getString(c1.getColumnIndex("img_order"));
            String defaultOrder = c1.getString(c1.getColumnIndex("defaultOrder"));
            String img_url = c1.getString(c1.getColumnIndex("img_url"));
            if(file_status.contentEquals("D")) {
                file_id = UrlUtils.concat("-", file_id);
                // Deleted entries report order 0 and not default, whatever is stored.
                img_order = "0";
                defaultOrder = "0";
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("status", file_status);
            map.put("fid", file_id);
            map.put("local_id", local_id);
            map.put("img_order", img_order);
            map.put("defaultOrder", defaultOrder);
            // Remote urls starting with http are reported as null, so only local file paths appear
            // in the map.
            if(!img_url.startsWith("http"))
                map.put("img_url", img_url);
            else
                map.put("img_url", null);
            mFiles.add(map);
        }
        if(c1 != null) {
            c1.close();
        }
        return mFiles;
    }

    public void deleteCard() {
        // Ids starting with TMP lose their card and image rows at once. Other cards are only
        // flagged D, with changed set to the current Unix time in seconds.
        if(this.cardId.substring(0, 3).contentEquals("TMP")) {
            resolver.delete(CardProvider.IMAGES_URI, " card_id like ?", new String[] {this.cardId});
            resolver.delete(CardProvider.CARDS_URI, " card_id like ?", new String[] {this.cardId});
        } else {
            ContentValues values = new ContentValues();
            int changed = (int)(System.currentTimeMillis() / 1000);
            values.put("flag", "D");
            values.put("changed", changed);
            context.getContentResolver().update(CardProvider.CARDS_URI, values, "card_id like ?", new String[] {this.cardId});
        }
    }

    public void setDefaultImage(int local_id) {
        // Clears defaultOrder on every current default row before setting the new one, so at most
        // one row keeps defaultOrder 1 afterwards.
        Cursor c1 = resolver.query(CardProvider.IMAGES_URI, new String[] {"local_id", "status"}, "card_id like ? and defaultOrder = 1", new String [] {this.cardId}, null);
        while((c1 != null) && c1.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("defaultOrder", 0);
            String status = c1.getString(c1.getColumnIndex("status"));
            if (status.contentEquals("N")) { cv.put("status", "U"); }
            resolver.update(CardProvider.IMAGES_URI, cv, "card_id like ? and local_id like ?", new String[] {this.cardId,String.valueOf(c1.getString(c1.getColumnIndex("local_id")))});
        }
        c1.close();

        // If no row has this local_id, as with 0, the old default is only cleared and thumb_id
        // keeps its value.
        c1 = resolver.query(CardProvider.IMAGES_URI, new String[] {"local_id", "status", "img_url", "fid" }, "card_id like ? and local_id like ?", new String [] {this.cardId, String.valueOf(local_id)}, null);
        if((c1 != null) && c1.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("defaultOrder", 1);
            String img_url = c1.getString(c1.getColumnIndex("img_url"));
            // A local image's path becomes the thumb. For a remote one, the thumb is built from
            // the fid, as with fid C1_2, giving client/getphotocardimg/C1_2/crop.
            if(!img_url.startsWith("http")) {
                setThumbId(img_url);
            }
            else {
                setThumbId("client/getphotocardimg/" + c1.getString(c1.getColumnIndex("fid")) + "/crop");
            }
            String status = c1.getString(c1.getColumnIndex("status"));
            if (status.contentEquals("N")) {
                cv.put("status", "U");
            }
            resolver.update(CardProvider.IMAGES_URI, cv, "card_id like ? and local_id like ?", new String [] {this.cardId, String.valueOf(local_id)});
        }
        if (c1 != null) c1.close();
    }

    public void undoDelete() {
        // Matches only two-character statuses starting with D, pending marks such as DA or DU, not
        // committed "D" rows; only the first row returned is restored.
        Cursor c1 = resolver.query(CardProvider.IMAGES_URI, new String[]{"img_order", "status", "local_id"}, "card_id like ? and status like 'D_'", new String[] {this.cardId}, null);
        if((c1 != null) && c1.moveToNext()) {
            int order = c1.getInt(0);
            String status = c1.getString(1);
            int l_id = c1.getInt(2);

            // With order 0 nothing is changed, and the row stays marked.
            if(order > 0) {
                CardDatabase cd = CardDatabase.getInstance(context);
                SQLiteDatabase db = cd.getReadableDatabase();
                // Written through CardDatabase directly rather than the resolver. It moves the
                // card's other rows at or above the deleted order up by one, undoing markDeleted's
                // shift: orders 1, 2, 3 become 1, 3, 4 for a row restored at 2.
                String sql = "UPDATE image\n" +
                        "SET img_order = img_order + 1\n" +
                        "WHERE card_id LIKE ? and local_id <> ? and img_order >= ?";
                db.execSQL(sql, new Object[] {this.cardId, l_id, order});
                // restore the status the image had before it was marked deleted
                status = String.valueOf(status.charAt(1));
                ContentValues cv = new ContentValues();
                cv.put("status", status);
                resolver.update(CardProvider.IMAGES_URI, cv, "card_id like ? and local_id = ?", new String[] {this.cardId, String.valueOf(l_id)});
            }
        }
        if(c1 != null) c1.close();
    }
}
