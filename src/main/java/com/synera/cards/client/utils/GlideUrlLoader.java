package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import f.h_2;

import java.io.InputStream;

import m.g_2;
import m.n_2;
import m.o_2;
import m.r_2;

import oa.b0_2;

public class GlideUrlLoader implements n_2<g_2, InputStream> {

  private final b0_2 client;

  public GlideUrlLoader(b0_2 client) {
    super();
    this.client = client;
  }

  @Override
  @Nullable
  @SuppressWarnings("unchecked")
  public n_2.a_2 a(g_2 model,final int width, final int height, h_2 options) {
    return new n_2.a_2(model, new e.a_2(this.client, model));
  }

  @Override
  public boolean b(g_2 model) {
    return true;
  }

  public static class GlideUrlLoaderFactory implements o_2<g_2, InputStream> {
    private b0_2 client;

    public GlideUrlLoaderFactory(b0_2 client) {
      this.client = client;
    }

    @Override
    public n_2<g_2, InputStream> b(r_2 multiFactory) {
      return new GlideUrlLoader(this.client);
    }

    @Override
    public void c() {
      // Do nothing
    }
  }
}
