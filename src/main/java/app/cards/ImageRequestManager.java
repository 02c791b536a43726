package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * as() returns an ImageRequestBuilder, and the m(), n() and load overrides cast their results to
 * it. Those casts hold only while the parent builds its builders through as().
 */
public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(@NonNull Glide glide, @NonNull v.h_2 lifecycle, @NonNull v.m_2 treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public RequestManager k(@NonNull y.e_2 options) {
        // The parent call runs while holding this manager's monitor. The method always returns
        // this manager.
        synchronized (this) {
            super.k(options);
        }
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> ImageRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Passing this manager ties every builder it creates to this ImageRequestManager.
        return new ImageRequestBuilder<>(a, this, resourceClass, j);
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<Bitmap> asBitmap() {
        // Same call as m(), but typed for Bitmap so callers need no cast.
        return (ImageRequestBuilder<Bitmap>) super.m();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder m() {
        return (ImageRequestBuilder<Bitmap>) super.m();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder n() {
        return (ImageRequestBuilder<Drawable>) super.n();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable File model) {
        // Builds from n(), so the result carries n()'s builder type and cast.
        RequestBuilder requestBuilder = n();
        requestBuilder.load(model);
        return (ImageRequestBuilder<Drawable>) requestBuilder;
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable String string) {
        RequestBuilder requestBuilder = n();
        requestBuilder.load(string);
        return (ImageRequestBuilder<Drawable>) requestBuilder;
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<Drawable> loadStringAsDrawable(@Nullable String string) {
        RequestBuilder requestBuilder = n();
        requestBuilder.load(string);
        return (ImageRequestBuilder<Drawable>) requestBuilder;
    }

    @Override
    protected void u(@NonNull y.e_2 options) {
        // Guarantees super.u always receives an ImageRequestOptions. An options object of any
        // other class is wrapped through copyFrom on a new instance.
        if (options instanceof ImageRequestOptions){
            super.u(options);
        } else{
            super.u(new ImageRequestOptions().copyFrom(options));
        }
    }

}
