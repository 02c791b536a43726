/*
 * Lists the stored photos of one card from the CardProvider images table and lets the user reorder
 * them, pick a cover photo and add or remove photos. Every edit goes through the same cycle:
 * markAllUpdated flags the card row with status U, CardImages (syncQueue) writes the change, then
 * reloadCursor requeries and notifies the list. A single shared Cursor backs all reads, and each
 * getter moves it to the requested row first, so callers must not rely on its position between
 * calls. reloadCursor also keeps exactly one cover by choosing row 0 when none is marked, and
 * getView rewrites img_order when it finds rows out of sequence.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import app.cards.CardImages;
import app.cards.ImageFileLoader;
import app.cards.ImageLoader;

import com.bumptech.glide.Glide;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoCardAdapter extends BaseAdapter {
    /**
     * Used both as the query filter for images and as the key for updating the card row.
     */
    private String cardId = null;
    public final Context context;
    private float density;
    public Cursor cursor;
    /**
     * Local id of the photo last chosen through setCoverPhoto; stays 0 until then, which
     * resetCover treats as nothing to undo.
     */
    private int selectedLocalId = 0;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final CardImages syncQueue;

    public PhotoCardAdapter(Activity context, String cardId) {
        this.cardId = cardId;
        Log.d("mymy cardId", cardId);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.context = context;
        this.imageLoader = ImageLoader.getInstance(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.syncQueue = new CardImages(context, cardId);
        reloadCursor();
    }

    /**
     * The card is flagged updated before the photo is added so the card row and its new image both
     * look changed.
     */
    public void addPhoto(String uri) {
        markAllUpdated();
        this.syncQueue.addPhoto(uri);
        reloadCursor();
    }

    /**
     * Each getter moves the shared cursor; with no cursor, getImageId and getLocalId return null
     * and getImageOrder returns 0.
     */
    public String getImageId(int position) {
        if (this.cursor != null) {
            this.cursor.moveToPosition(position);
            return this.cursor.getString(this.cursor.getColumnIndex("image_id"));
        }
        return null;
    }

    public String getLocalId(int position) {
        if (this.cursor != null) {
            this.cursor.moveToPosition(position);
            return this.cursor.getString(this.cursor.getColumnIndex("local_id"));
        }
        return null;
    }

    public int getImageOrder(int position) {
        if (this.cursor != null) {
            this.cursor.moveToPosition(position);
            return this.cursor.getInt(this.cursor.getColumnIndex("img_order"));
        }
        return 0;
    }

    /**
     * The defaultOrder column is read as text; only the exact string "1" counts as cover. A null
     * value, "0" or a missing cursor (status stays "") all give false.
     */
    public boolean isDefault(int position) {
        String status = "";
        if (this.cursor != null) {
            this.cursor.moveToPosition(position);
            status = this.cursor.getString(this.cursor.getColumnIndex("defaultOrder"));
        }
        if (status == null || !status.contentEquals("1")) {
            return false;
        }
        return true;
    }

    /**
     * Closing the old cursor first releases it before the new query replaces it.
     */
    public void reloadCursor() {
        if (this.cursor != null) {
            this.cursor.close();
        }
        if (this.cardId != null) {
            Log.d("mymy photoid", this.cardId);
            // Rows whose status begins with D are left out, and rows come back sorted by
            // img_order, so list position 0 is the lowest order value.
            this.cursor = this.context.getContentResolver().query(CardProvider.IMAGES_URI, new String[]{"img_url", "image_id", "local_id", "defaultOrder", "img_order"}, "card_id LIKE ? and status not like 'D%' ", new String[]{this.cardId}, "img_order asc");
        }
        // Counts rows with defaultOrder "1"; with zero covers and at least one row,
        // ensureCoverPhoto makes row 0 the cover and reloads again.
        int defaultCount = 0;
        for (int i = 0; i < getCount(); i++) {
            if (isDefault(i)) {
                defaultCount++;
            }
        }
        // no cover photo yet: make the first one the cover
        if (defaultCount == 0) {
            ensureCoverPhoto(0);
        }
        notifyDataSetChanged();
    }

    public void clearAll() {
        markAllUpdated();
        this.syncQueue.deleteCard();
        reloadCursor();
    }

    /**
     * Zero until a query has produced a cursor.
     */
    @Override
    public int getCount() {
        if (this.cursor == null) {
            return 0;
        }
        Log.d("mymy getCount", this.cursor.getCount() + ":");
        return this.cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Uses the local_id column as a stable id rather than the position.
     */
    @Override
    public long getItemId(int position) {
        this.cursor.moveToPosition(position);
        return this.cursor.getLong(this.cursor.getColumnIndex("local_id"));
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Positions the cursor for the url read further down.
        this.cursor.moveToPosition(position);

        if (view == null) {
            view = this.inflater.inflate(R.layout.item_photocard, parent, false);
        }
        ImageView imgView = (ImageView) view.findViewById(R.id.lv_card_image);
        ImageButton defaultButton = (ImageButton) view.findViewById(R.id.bt_default);
        if (isDefault(position)) {
            defaultButton.setImageResource(R.drawable.ic_check_active);
        } else {
            defaultButton.setImageResource(R.drawable.ic_check);
        }
        // A fresh listener is set on each call so a recycled view marks the cover at its current
        // position.
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoCardAdapter.this.ensureCoverPhoto(position);
            }
        });
        // A url starting with "http" is loaded from the network with a loading placeholder;
        // anything else is treated as a local file path.
        String url = this.cursor.getString(this.cursor.getColumnIndex("img_url"));
        if (url.startsWith("http")) {
            // Target size is 150 density-independent pixels, e.g. 150 * 2.0 = 300 px on a density
            // 2.0 screen.
            this.imageLoader.loadWithDrawable(url, imgView, ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.card_thumbnail_loading, null), 0, (int) (150.0f * this.density));
        } else {
            // Clearing Glide on the view first stops a pending remote load on a recycled view from
            // replacing the locally decoded bitmap.
            Glide.with(this.context).clear(imgView);
            imgView.setImageBitmap(ImageFileLoader.decodeSampledFile(url, (int) (this.density * 150.0f)));
        }
        // renumber the stored image order when it is out of sequence
        if (position + 1 != getImageOrder(position)) {
            // Every row whose img_order is not its position plus one is rewritten, e.g. orders 1,
            // 3, 4 become 1, 2, 3, then the list reloads.
            markAllUpdated();
            for (int i = 0; i < getCount(); i++) {
                if (i + 1 != getImageOrder(i)) {
                    this.syncQueue.setImageOrder(getImageId(i), i + 1);
                }
            }
            reloadCursor();
        }
        return view;
    }

    /**
     * Stores the chosen local id so resetCover can later call undoDelete on the queue.
     */
    public void setCoverPhoto(int position) {
        markAllUpdated();
        // local_id is read as text and parsed; a value that is not a number throws
        // NumberFormatException.
        int localId = Integer.valueOf(getLocalId(position)).intValue();
        this.syncQueue.markDeleted(localId);
        this.selectedLocalId = localId;
        reloadCursor();
    }

    /**
     * Builds the image ids in current order, moves one, then rewrites img_order only for the span
     * between the two positions. Example with A, B, C, D moving 0 to 2: the new order is B, C, A,
     * D and positions 0 to 2 get orders 1, 2, 3 while D keeps 4.
     */
    public void moveItem(int oldPosition, int newPosition) {
        if (newPosition != oldPosition) {
            markAllUpdated();
            List<String> newOrder = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                newOrder.add(getImageId(i));
            }
            String movedItem = newOrder.get(oldPosition);
            newOrder.remove(oldPosition);
            newOrder.add(newPosition, movedItem);
            int fixStart = oldPosition;
            int fixEnd = newPosition;
            if (fixStart > fixEnd) {
                fixStart = newPosition;
                fixEnd = oldPosition;
            }
            while (fixStart <= fixEnd) {
                this.syncQueue.setImageOrder(newOrder.get(fixStart), fixStart + 1);
                fixStart++;
            }
            reloadCursor();
        }
    }

    /**
     * Sets status U on the card row matched by cardId; the images table is not touched here.
     */
    public void markAllUpdated() {
        ContentResolver contentResolver = this.context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "U");
        contentResolver.update(CardProvider.CARDS_URI, contentValues, "card_id like ?", new String[]{this.cardId});
    }

    /**
     * Does nothing on an empty list or when the row is already the cover; otherwise sets it as
     * default and reloads, which also refreshes the list.
     */
    public void ensureCoverPhoto(int position) {
        if (getCount() > 0 && !isDefault(position)) {
            this.syncQueue.setDefaultImage(Integer.valueOf(getLocalId(position)));
            reloadCursor();
        }
    }

    /**
     * Same as markAllUpdated but also sets the flag column to U.
     */
    public void markAllDirty() {
        ContentResolver contentResolver = this.context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "U");
        contentValues.put("flag", "U");
        contentResolver.update(CardProvider.CARDS_URI, contentValues, "card_id like ?", new String[]{this.cardId});
    }

    public void resetCover() {
        if (this.selectedLocalId > 0) {
            this.syncQueue.undoDelete();
            reloadCursor();
        }
    }
}
