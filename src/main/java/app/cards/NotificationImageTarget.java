package app.cards;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Posts a card notification once Glide has loaded the card's icon, with the icon as its large
 * icon. Card notifications are posted only here, so a failed load still posts it, without the icon.
 */
class NotificationImageTarget extends CustomTarget<Bitmap> {
    final NotificationCompat.Builder builder;
    final NotificationManager manager;
    final int notificationId;

    NotificationImageTarget(NotificationCompat.Builder builder, NotificationManager manager, int notificationId) {
        this.builder = builder;
        this.manager = manager;
        this.notificationId = notificationId;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        builder.setLargeIcon(resource);
        manager.notify(notificationId, builder.build());
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        manager.notify(notificationId, builder.build());
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
