/*
 * A final Glide RequestOptions subclass whose overrides call the parent and cast the result back
 * to ImageRequestOptions, so chained option calls keep this type. disallowHardwareConfig and
 * dontAnimate set their Glide options through this class's set instead of the parent methods.
 * copyFrom merges another options object into this one. ImageRequestManager.setRequestOptions uses
 * copyFrom to convert plain RequestOptions.
 */
package app.cards;

import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Holds no fields of its own; all option state lives in the parent.
 */
public final class ImageRequestOptions extends RequestOptions {

    @NonNull
    @Override
    public RequestOptions lock() {
        // Returns this instance with the declared type. In Glide, a locked options object rejects
        // later changes unless autoClone has been set.
        super.lock();
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions optionalCenterCrop() {
        return (ImageRequestOptions) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions optionalFitCenter() {
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions override(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }


    @CheckResult
    @NonNull
    @Override
    public RequestOptions placeholder(@DrawableRes int resId) {
        return (ImageRequestOptions) super.placeholder(resId);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions placeholder(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.placeholder(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions priority(@NonNull Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions set(@NonNull Option option, @NonNull Object value) {
        return (ImageRequestOptions) super.set(option, value);
    }
    @CheckResult
    @NonNull
    @Override
    public RequestOptions signature(@NonNull Key signature) {
        return (ImageRequestOptions) super.signature(signature);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        return (ImageRequestOptions) super.skipMemoryCache(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        // Merges the other options into this object; copyFrom makes the same call with a concrete
        // return type.
        return (ImageRequestOptions) super.apply(options);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions transform(@NonNull Transformation transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    public RequestOptions autoClone() {
        // Glide's autoClone locks this object and makes later changes act on copies. Those copies
        // are still this class, since clone keeps the runtime class.
        return (ImageRequestOptions) super.autoClone();
    }

    @CheckResult
    @Override
    public RequestOptions clone() {
        // Copies every option value into a new object of this class.
        return (ImageRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions decode(@NonNull Class decodeClass) {
        return (ImageRequestOptions) super.decode(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions useAnimationPool(boolean flag) {
        return (ImageRequestOptions) super.useAnimationPool(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions disallowHardwareConfig() {
        // Goes through set, so the set override in this class and its cast also apply here.
        return (ImageRequestOptions) set(Downsampler.ALLOW_HARDWARE_CONFIG, Boolean.FALSE);
    }

    @CheckResult
    @NonNull
    public ImageRequestOptions copyFrom(@NonNull BaseRequestOptions<?> options) {
        // Changes and returns this object. ImageRequestManager calls it on a new instance, so the
        // caller's options object stays as it was.
        return (ImageRequestOptions) super.apply(options);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        // The strategy decides whether source data, the transformed result, both or neither go to
        // the disk cache.
        return (ImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions dontAnimate() {
        // Like disallowHardwareConfig(), this is routed through this class's set override.
        return (ImageRequestOptions) set(GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        // The strategy picks how decoded images are scaled toward the requested size.
        return (ImageRequestOptions) super.downsample(strategy);
    }

}
