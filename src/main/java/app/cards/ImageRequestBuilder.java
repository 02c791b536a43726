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

import java.io.File;

/**
 * Subclass of Glide's RequestBuilder whose overrides cast the parent's result back to this class,
 * so chains keep the ImageRequestBuilder type. Each cast needs the parent to return this builder
 * or another ImageRequestBuilder. Anything else throws ClassCastException.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder {

    /**
     * The constructor is package-private, so code outside app.cards gets instances through
     * ImageRequestManager.as.
     */
    ImageRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 N() {
        return (ImageRequestBuilder<TranscodeType>) super.N();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 O() {
        return (ImageRequestBuilder<TranscodeType>) super.O();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 P() {
        return (ImageRequestBuilder<TranscodeType>) super.P();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 R(int width, int height) {
        return (ImageRequestBuilder<TranscodeType>) super.R(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 U(@Nullable Drawable drawable) {
        return (ImageRequestBuilder<TranscodeType>) super.U(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 V(@NonNull com.bumptech.glide.g_2 priority) {
        return (ImageRequestBuilder<TranscodeType>) super.V(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 X(@NonNull f.g_2 option, @NonNull Object value) {
        return (ImageRequestBuilder<TranscodeType>) super.X(option, value);
    }
    @CheckResult
    @NonNull
    @Override
    public y.a_2 Y(@NonNull f.f_2 signature) {
        return (ImageRequestBuilder<TranscodeType>) super.Y(signature);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 Z(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.Z(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 b(@NonNull y.a_2 options) {
        // b() forwards to super.apply rather than super.b, so both entry points take the same
        // route.
        return (ImageRequestBuilder<TranscodeType>) super.apply(options);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 b0(@NonNull f.l_2 transformation) {
        return (ImageRequestBuilder<TranscodeType>) super.b0(transformation);
    }

    @Override
    @CheckResult
    public y.a_2 d_6() {
        // Uses the covariant clone() below, so d_6() and clone() share one path and return type.
        return this.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 e(@NonNull Class decodeClass) {
        return (ImageRequestBuilder<TranscodeType>) super.e(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 e0(boolean flag) {
        return (ImageRequestBuilder<TranscodeType>) super.e0(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder f0(@Nullable y.d_2 req) {
        // Returns this instead of the parent's result, so later calls in a chain stay on this
        // builder.
        super.f0(req);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 g(@NonNull i.k_2 diskCacheStrategy) {
        return (ImageRequestBuilder<TranscodeType>) super.g(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder apply(@NonNull y.a_2 options) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(options);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 i(@NonNull p.l_2 strategy) {
        return (ImageRequestBuilder<TranscodeType>) super.i(strategy);
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable File file) {
        // Same pattern as f0: the parent's return value is dropped and this builder is returned.
        super.load(file);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder n0(@Nullable Object model) {
        super.n0(model);
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable String uri) {
        super.load(uri);
        return this;
    }

    @Override
    @CheckResult
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> fromString(@Nullable String uri) {
        // Same as load(String), but typed as ImageRequestBuilder so callers can chain without a
        // cast.
        super.load(uri);
        return this;
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        // Same call as R(width, height) with the concrete return type.
        return (ImageRequestBuilder<TranscodeType>) super.R(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<TranscodeType> T(@DrawableRes int resId) {
        return (ImageRequestBuilder<TranscodeType>) super.T(resId);
    }

}
