/*
 * Extends Glide's request builder so that each option or load call returns the builder cast back
 * to ImageRequestBuilder. Each override only calls the parent method and casts; nothing is stored
 * here. Most overrides still declare a raw parent return type. clone, fromString, overrideSize and
 * placeholder(int) declare ImageRequestBuilder itself. A cast holds only while the parent returns
 * this object or a copy of the same class.
 */
package app.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder {

    /**
     * Package-private; ImageRequestManager.as creates these with its Glide instance, itself as
     * request manager, the requested resource class and its context.
     */
    ImageRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions optionalCenterCrop() {
        // Callers that need the concrete type still cast, since the declared return type is the
        // raw BaseRequestOptions.
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions optionalCenterInside() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions optionalFitCenter() {
        return (ImageRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions override(int width, int height) {
        // overrideSize below makes the same call with the concrete return type.
        return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions placeholder(@Nullable Drawable drawable) {
        return (ImageRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions priority(@NonNull Priority priority) {
        return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions set(@NonNull Option option, @NonNull Object value) {
        // The raw Option lets a value of any type through; Glide keeps it under that option key.
        return (ImageRequestBuilder<TranscodeType>) super.set(option, value);
    }
    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions signature(@NonNull Key signature) {
        // The signature key becomes part of the cache key, as with the image_version signature
        // ImageLoader sets.
        return (ImageRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions skipMemoryCache(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions transform(@NonNull Transformation transformation) {
        return (ImageRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions decode(@NonNull Class decodeClass) {
        return (ImageRequestBuilder<TranscodeType>) super.decode(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions useAnimationPool(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder addListener(@Nullable RequestListener req) {
        // Returns the parent's result cast to this class, so later calls in a chain keep this
        // builder type.
        return (ImageRequestBuilder<TranscodeType>) super.addListener(req);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder apply(@NonNull BaseRequestOptions options) {
        // Merges the given options into this builder's own options.
        return (ImageRequestBuilder<TranscodeType>) super.apply(options);
    }

    @CheckResult
    @NonNull
    @Override
    public BaseRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable File file) {
        // Same pattern as addListener: the parent's return value is cast back to this class.
        return (ImageRequestBuilder<TranscodeType>) super.load(file);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable Object model) {
        // load(Object) is the catch-all model overload; load(String) and load(File) cover the
        // specific model types.
        return (ImageRequestBuilder<TranscodeType>) super.load(model);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable String uri) {
        return (ImageRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    @CheckResult
    public ImageRequestBuilder<TranscodeType> clone() {
        // Glide's clone copies the builder with its options and keeps the runtime class, so the
        // cast holds.
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> fromString(@Nullable String uri) {
        // Same call as load(String), under a name that declares the concrete type.
        return (ImageRequestBuilder<TranscodeType>) super.load(uri);
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        // Same call as override(width, height) with the concrete return type.
        return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> placeholder(@DrawableRes int resId) {
        // Unlike placeholder(Drawable), this overload declares the concrete builder type as its
        // return type.
        return (ImageRequestBuilder<TranscodeType>) super.placeholder(resId);
    }

}
