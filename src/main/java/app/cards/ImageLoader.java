/*
 * Loads image URIs into ImageViews through Glide, choosing a fixed size, a custom crop or a
 * rounded-corner transformation by a cropping code. loadPlaceholder, loadWithDrawable and
 * loadWithMode all end in loadImage. loadImage builds request options with a cache signature from
 * the remote image_version value and starts the load on the view. getInstance keeps one lazily
 * created instance together with the context of its first call. SquareCropTransformation cuts a
 * centred rectangle sized from the source height and the target aspect ratio, paints it with
 * rounded corners and can rotate it a quarter turn.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.view.ImageTransformations;

import java.security.MessageDigest;

public class ImageLoader {
    private Context context;
    private static ImageLoader instance = null;
    private Long imageVersion = 1L;

    public ImageLoader(Context context) {
        this.context = context;
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // The remote image_version value goes into the object passed to signature on every load.
        imageVersion = FirebaseRemoteConfig.getInstance().getLong("image_version");
    }

    /**
     * Later calls return the same instance whatever context they pass.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public void loadPlaceholder(String uri, ImageView view, @DrawableRes int placeholderId, int width, int height, int cropping) {
        // Resolves the resource id to a Drawable, then takes the same path as loadWithMode.
        Drawable placeholderDrawable = ContextCompat.getDrawable(context, placeholderId);
        this.loadWithMode(uri, view, placeholderDrawable, width, height, cropping);
    }

    public void loadWithDrawable(String uri, ImageView view, Drawable placeholderDrawable, int width, int height) {
         this.loadWithMode(uri, view, placeholderDrawable, width, height, SquareCropTransformation.FIXED_CROP);
    }

    public void loadWithMode(String uri, ImageView view, Drawable placeholderDrawable, int width, int height, int cropping) {
        // resize is false on this path, so ASSYM_CROP loads made here are not rotated.
        this.loadImage(uri, view, placeholderDrawable, width, height, cropping, false);
    }

    public void loadImage(String uri, ImageView view, Drawable placeholderDrawable, int width, int height, int cropping, boolean resize) {
        try {
            Log.d("mymy loadDrawable",uri);
            // Cached entries made under one image_version stop matching the signature once the
            // remote value changes. DATA writes the fetched source data to disk rather than the
            // transformed result.
            BaseRequestOptions options = new RequestOptions()
                    .signature(new MediaStoreSignature("image", imageVersion, 0))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate();

            if (placeholderDrawable != null) {
                options = options.placeholder(placeholderDrawable);
            }

            // Cropping codes other than the three constants add neither a size override nor a
            // transformation.
            switch (cropping) {
                case SquareCropTransformation.FIXED_CROP:
                    // A fixed crop with a zero or negative size loads at Glide's default size.
                    if (width>0 && height>0){
                        options.override(width, height);
                    }
                    break;
                case SquareCropTransformation.ASSYM_CROP:
                    options.transform(new SquareCropTransformation(context, resize));
                    break;
                case SquareCropTransformation.ROUND_CORNER:
                    options.transform(ImageTransformations.create(context));
                    break;
            }

            // The request is bound to the view's own context. Any exception while building or
            // starting it is swallowed.
            Glide.with(view.getContext()).load(uri).apply(options).into(view);
        } catch (Exception e) {
            // do nothing
        }
    }

   private static class SquareCropTransformation extends BitmapTransformation {
        public static final short FIXED_CROP = 0;
        public static final short ASSYM_CROP = 1;
        public static final short ROUND_CORNER = 2;
        /**
         * landscape comes from the constructor's portrait argument. When true, the target sides
         * are read swapped and the output is rotated 90 degrees.
         */
        boolean landscape = false;
        int radius = 1;

        public SquareCropTransformation(Context context, boolean portrait) {
            this.landscape = portrait;
            // The corner radius is 16 dp in pixels, e.g. 32 at density 2.0.
            this.radius = (int)(context.getResources().getDisplayMetrics().density * 16);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The key is the same for every instance, whatever landscape and radius are.
            messageDigest.update("cropssquare transformation".getBytes());
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight){
            int lshort, ashort;
            if (landscape) {
                ashort = outHeight;
                lshort = outWidth;
            } else {
                ashort = outWidth;
                lshort = outHeight;
            }
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();

            // After this swap ashort holds the longer target side and lshort the shorter.
            if (ashort < lshort) {
                int c = lshort;
                lshort = ashort;
                ashort = c;
            }
            // Example: a 1000x760 source gives scale 2.0. A 400x200 target gives ratio 2.0, not
            // below the threshold, so lshort = 321*2 = 642 and ashort = 642*2 = 1284, clamped to
            // 1000. That yields a 1000x642 crop at x = 0, y = 59. A 400x300 target gives ratio
            // 1.33, below it, so ashort = 517*2 = 1034, capped at 1000, and lshort = 1000/1.33 =
            // 750.
            double scale = ((double)height/380);
            double ratio = ((double)ashort/lshort);
            boolean asw = true;
            if (lshort > ashort) {
                asw = false;
                ratio = ((double)lshort/ashort);
            }
            if (ratio < 1.61803398875) {
                int newashort = (int)(517*scale);
                if (newashort > width ) newashort = width;
                lshort = (int)(newashort/ratio);
                if (!asw) {
                    lshort = (int)(newashort*ratio);
                }
                ashort = newashort;
            } else {
                int newlshort = (int)(321*scale);
                if (newlshort > height ) newlshort = height;
                ashort = (int)(newlshort*ratio);
                if (!asw) {
                    ashort = (int)(newlshort/ratio);
                }
                lshort = newlshort;
            }
            // These clamps keep the crop inside the source, so x and y never go negative.
            if (lshort > height) {
                lshort = height;
            }
            if (ashort > width) {
                ashort = width;
            }
            int x = (width - ashort) / 2;
            int y = (height - lshort) / 2;

            // createBitmap can return the source itself when the crop covers all of it, which is
            // why cropped is recycled only when it differs.
            Bitmap cropped = Bitmap.createBitmap(toTransform, x, y, ashort, lshort);

            // pool.get reuses a pooled bitmap of this size and config when one exists.
            Bitmap result = pool.get(ashort, lshort, Bitmap.Config.ARGB_8888);
            // A new bitmap is created when get returns null.
            if (result == null) {
                result = Bitmap.createBitmap(ashort, lshort, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            RectF rect = new RectF(0.0f, 0.0f, ashort, lshort);
            // Only the rounded rectangle is painted; the clamped shader maps the crop one to one
            // onto the output.
            canvas.drawRoundRect(rect, radius, radius, paint);
            if (cropped != toTransform) {
                cropped.recycle();
            }

            if (landscape) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // The rotated bitmap has width and height swapped, lshort by ashort.
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
            }
            return result;
        }
    }
}
