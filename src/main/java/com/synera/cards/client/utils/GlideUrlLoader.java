/*
 * Glide model loader that fetches any GlideUrl as an InputStream over one OkHttpClient. The
 * factory is built once with the client and creates loaders that share it. Each load gets a
 * LoadData whose OkHttpStreamFetcher streams the response body.
 */
package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import okhttp3.OkHttpClient;

public class GlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {

  private final OkHttpClient client;

  public GlideUrlLoader(OkHttpClient client) {
    super();
    this.client = client;
  }

  @Override
  @Nullable
  @SuppressWarnings("unchecked")
  public ModelLoader.LoadData buildLoadData(GlideUrl model,final int width, final int height, Options options) {
    // The GlideUrl itself is the cache key. Width, height and options are ignored, so one URL maps
    // to one cached source whatever the target size.
    return new ModelLoader.LoadData(model, new OkHttpStreamFetcher(this.client, model));
  }

  @Override
  public boolean handles(GlideUrl model) {
    // Accepting every model means this loader claims all GlideUrl loads it is registered for.
    return true;
  }

  public static class GlideUrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
    private OkHttpClient client;

    public GlideUrlLoaderFactory(OkHttpClient client) {
      this.client = client;
    }

    @Override
    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new GlideUrlLoader(this.client);
    }

    /**
     * Nothing to release: the factory did not create the client it holds.
     */
    @Override
    public void teardown() {
      // Do nothing
    }
  }
}
