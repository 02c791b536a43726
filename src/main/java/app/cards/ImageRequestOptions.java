package app.cards;

import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Each override calls the parent and casts the result back to this class, so chained calls keep
 * the ImageRequestOptions type. A cast succeeds only when the parent returns this object or
 * another ImageRequestOptions. Any other result throws ClassCastException.
 */
public final class ImageRequestOptions extends y.e_2 {

    @NonNull
    @Override
    public y.a_2 M() {
        // Returns this rather than the parent's result, so no cast is needed here.
        super.M();
        return this;
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 N() {
        return (ImageRequestOptions) super.N();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 O() {
        return (ImageRequestOptions) super.O();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 P() {
        return (ImageRequestOptions) super.P();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 R(int width, int height) {
        return (ImageRequestOptions) super.R(width, height);
    }


    @CheckResult
    @NonNull
    @Override
    public y.a_2 T(@DrawableRes int resId) {
        return (ImageRequestOptions) super.T(resId);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 U(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.U(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 V(@NonNull com.bumptech.glide.g_2 priority) {
        return (ImageRequestOptions) super.V(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 X(@NonNull f.g_2 option, @NonNull Object value) {
        return (ImageRequestOptions) super.X(option, value);
    }
    @CheckResult
    @NonNull
    @Override
    public y.a_2 Y(@NonNull f.f_2 signature) {
        return (ImageRequestOptions) super.Y(signature);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 Z(boolean flag) {
        return (ImageRequestOptions) super.Z(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 b(@NonNull y.a_2 options) {
        return (ImageRequestOptions) super.b(options);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 b0(@NonNull f.l_2 transformation) {
        return (ImageRequestOptions) super.b0(transformation);
    }

    @NonNull
    @Override
    public y.a_2 c() {
        return (ImageRequestOptions) super.c();
    }

    @Override
    @CheckResult
    public Object clone() {
        // clone() goes through d_6(), so both take one path and return the same type.
        return (ImageRequestOptions) super.d_6();
    }

    @CheckResult
    @Override
    public y.a_2 d_6() {
        return (ImageRequestOptions) super.d_6();
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 e(@NonNull Class decodeClass) {
        return (ImageRequestOptions) super.e(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 e0(boolean flag) {
        return (ImageRequestOptions) super.e0(flag);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 f() {
        // Goes through X, so the X override in this class and its cast also apply here.
        return (ImageRequestOptions) X(p.m_2.i, Boolean.FALSE);
    }

    @CheckResult
    @NonNull
    public ImageRequestOptions copyFrom(@NonNull y.a_2<?> options) {
        return (ImageRequestOptions) super.b(options);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 g(@NonNull i.k_2 diskCacheStrategy) {
        return (ImageRequestOptions) super.g(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 h() {
        // Like f(), this is routed through this class's X override.
        return (ImageRequestOptions) X(t.i_2.b, Boolean.TRUE);
    }

    @CheckResult
    @NonNull
    @Override
    public y.a_2 i(@NonNull p.l_2 strategy) {
        return (ImageRequestOptions) super.i(strategy);
    }

}
