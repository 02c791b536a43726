/*
 * Configures the app-wide Glide instance. Glide finds the @GlideModule class at build time and
 * calls two hooks. registerComponents sends every GlideUrl load through an OkHttp-backed loader.
 * applyOptions sets the default decode options for all requests. The hooks share no state: one
 * decides how bytes are fetched, the other how they are decoded.
 */
package com.synera.cards.client.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.BaseRequestOptions;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;

import okhttp3.OkHttpClient;

import com.bumptech.glide.load.resource.bitmap.Downsampler;

import com.bumptech.glide.load.resource.gif.GifOptions;

import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class GlideConfig extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // The builder keeps OkHttp's defaults, so no timeouts, interceptors or cache are added
        // here.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        OkHttpClient client = new OkHttpClient(builder);
        GlideUrlLoader.GlideUrlLoaderFactory factory = new GlideUrlLoader.GlideUrlLoaderFactory(client);
        // replace, unlike append or prepend, removes Glide's built-in GlideUrl-to-InputStream
        // loaders, so this factory handles all URL models.
        registry.replace(GlideUrl.class, InputStream.class, factory);
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        //在这里，你还可以设置自己的BitmapPool大小、Disk缓存大小、位图格式等等 …

        BaseRequestOptions requestOptions = new RequestOptions();
        //ARGB8888, 但可以设置为 DecodeFormat.PREFER_RGB_565
        DecodeFormat decodeFormat = DecodeFormat.PREFER_ARGB_8888;

        // Bitmap and GIF decoding share one format. disallowHardwareConfig keeps decoded bitmaps
        // out of hardware-only memory so software code can still read them. The cast is needed
        // because set returns the base options type.
        builder.setDefaultRequestOptions(((RequestOptions) requestOptions.set(Downsampler.DECODE_FORMAT, decodeFormat).set(GifOptions.DECODE_FORMAT, decodeFormat)).disallowHardwareConfig());

    }
}
