/*
 * Returns Glide's request manager for the given context, cast to ImageRequestManager.
 */
package app.cards;

import android.content.Context;

import androidx.annotation.NonNull;

public final class ImageLoaders {

    @NonNull
    public static ImageRequestManager getImageRequestManager(@NonNull Context context) {
        return (ImageRequestManager) com.bumptech.glide.Glide.with(context);
    }
}
