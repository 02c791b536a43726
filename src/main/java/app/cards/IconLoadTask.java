/*
 * Builds the icon URL for one card and loads it as a bitmap into a notification through
 * NotificationImageTarget, using the given builder, manager and id. run picks a size bucket from
 * screen density. It then reads the card's image path from the online cards provider, or falls
 * back to a URL built from the card id. Finally it asks the image loader for a square bitmap 64 dp
 * on a side.
 */
package app.cards;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;

class IconLoadTask implements Runnable {
    final Context context;
    final String cardId;
    final int notificationId;
    final NotificationManager manager;
    final NotificationCompat.Builder builder;

    IconLoadTask(Context context, String cardId, int notificationId, NotificationManager manager, NotificationCompat.Builder builder) {
        this.context = context;
        this.cardId = cardId;
        this.notificationId = notificationId;
        this.manager = manager;
        this.builder = builder;
    }

    @Override
    public void run() {
        Context context = this.context;
        String cardId = this.cardId;
        float density = context.getResources().getDisplayMetrics().density;
        // Density maps to a bucket of 1 to 4: above 3 gives 4, above 2 gives 3 and above 1 gives
        // 2, so a density of 2.75 gives 3.
        int size = 1;
        if(density > 3)
            size = 4;
        else if(density > 2)
            size = 3;
        else if(density > 1)
            size = 2;
        //query
        String url = "";
        Cursor cardCur = context.getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"image", "img_updated", "level", "level_id"}, "_id like ?", new String[]{cardId}, null);
        try {
        if (cardCur != null && cardCur.getCount() > 0) {
            cardCur.moveToFirst();
            // Every "full" or "crop" in the stored path becomes "icon"; the path then gets the
            // size bucket and img_updated, plus level_id only when level is non-empty.
            String imageUrl = cardCur.getString(0).replace("full", "icon").replace("crop", "icon");
            url = ApiConfig.baseUrl + imageUrl + "/" + size + "/" + cardCur.getString(1);
            String level = cardCur.getString(2);
            String levelId = cardCur.getString(3);
            if (level != null && !level.isEmpty()) {
                url = url + "?level=" + levelId; //append level id
            }
        } else {
            // With no matching row, "OL" is stripped from the id to build the fallback URL.
            url = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL","") + "/icon/" + size + "/";
        }
        } finally {
            if (cardCur != null) {
                cardCur.close();
            }
        }

        // 64 dp in pixels, so density 3 gives 192 by 192.
        int width = Math.round(64 * (context.getResources().getDisplayMetrics().density));
        int height = width;
        ImageRequestManager imRequestManager = ImageLoaders.getImageRequestManager(context.getApplicationContext());
        ImageRequestBuilder<Bitmap> bitmapBuilder = imRequestManager.asBitmap();
        bitmapBuilder.fromString(url);
        bitmapBuilder.overrideSize(width, height)
                .into(new NotificationImageTarget(builder, manager, notificationId));
    }

}
