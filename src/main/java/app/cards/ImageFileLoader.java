package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * A local image file waiting to be sent (a comment's picked picture), and the decoders of local
 * images. toString() gives the path that the constructor takes back.
 */
public class ImageFileLoader {

    private static final int THUMB_DP = 38;
    private static final int MAX_IMAGE_PX = 2048;

    private final Context context;
    private final String path;

    public ImageFileLoader(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /** The file that is uploaded. */
    public String getFile() {
        return path;
    }

    /** The file to delete once the image is replaced. */
    public String getCacheName() {
        return path;
    }

    /** The composer-button thumbnail of the image. */
    public Bitmap loadBitmap() {
        int size = (int) (THUMB_DP * context.getResources().getDisplayMetrics().density);
        return decodeSampledFile(path, size);
    }

    @Override
    public String toString() {
        return path;
    }

    /**
     * Decodes the file at a power-of-two reduction that keeps both sides at least {@code reqPx};
     * null when the file is missing or not an image.
     */
    public static Bitmap decodeSampledFile(String path, int reqPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqPx);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The image at {@code uri}, at most 2048 px a side, turned upright as its EXIF orientation
     * says.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri) throws IOException {
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int inSample = 1;
        while (Math.max(options.outWidth, options.outHeight) / inSample > MAX_IMAGE_PX) {
            inSample *= 2;
        }
        options.inSampleSize = inSample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int sampleSize(int width, int height, int reqPx) {
        int inSample = 1;
        if (reqPx <= 0) {
            return inSample;
        }
        while (width / (inSample * 2) >= reqPx && height / (inSample * 2) >= reqPx) {
            inSample *= 2;
        }
        return inSample;
    }
}
