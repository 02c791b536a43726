package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * The image shapes that ImageLoader applies.
 */
public class ImageTransformations {

    /** Rounded corners of 16 dp, as the card crops have. */
    public static Transformation<Bitmap> create(Context context) {
        return new RoundedCorners((int) (context.getResources().getDisplayMetrics().density * 16));
    }
}
