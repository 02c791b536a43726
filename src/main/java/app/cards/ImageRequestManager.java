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
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * as() returns an ImageRequestBuilder, and the asBitmap(), asDrawable() and load overrides cast their results to
 * it. Those casts hold only while the parent builds its builders through as().
 */
public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public RequestManager applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // The parent call runs while holding this manager's monitor. The method always returns
        // this manager.
        synchronized (this) {
            super.applyDefaultRequestOptions(options);
        }
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> ImageRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Passing this manager ties every builder it creates to this ImageRequestManager.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @CheckResult
    @NonNull
    @Override
    public RequestBuilder load(@Nullable File model) {
        // Builds from asDrawable(), so the result carries asDrawable()'s builder type and cast.
        RequestBuilder requestBuilder = asDrawable();
        requestBuilder.load(model);
        return (ImageRequestBuilder<Drawable>) requestBuilder;
    }

    @CheckResult
    @NonNull
    @Override
    public ImageRequestBuilder<Drawable> load(@Nullable String string) {
        RequestBuilder requestBuilder = asDrawable();
        requestBuilder.load(string);
        return (ImageRequestBuilder<Drawable>) requestBuilder;
    }

    @CheckResult
    @NonNull
    public ImageRequestBuilder<Drawable> loadStringAsDrawable(@Nullable String string) {
        RequestBuilder requestBuilder = asDrawable();
        requestBuilder.load(string);
        return (ImageRequestBuilder<Drawable>) requestBuilder;
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Guarantees super.setRequestOptions always receives an ImageRequestOptions. An options object of any
        // other class is wrapped through copyFrom on a new instance.
        if (options instanceof ImageRequestOptions){
            super.setRequestOptions(options);
        } else{
            super.setRequestOptions(new ImageRequestOptions().copyFrom(options));
        }
    }

}
