package com.synera.cards.client.utils;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.h_2;

import java.io.InputStream;

import m.g_2;

import oa.b0_2;

import p.m_2;

import t.i_2;

import y.e_2;

public class GlideConfig extends w.a_2 {
    @Override
    public void a(Context context, c_2 glide, h_2 registry) {
        b0_2.a_2 builder = new b0_2.a_2();

        b0_2 client = new b0_2(builder);
        GlideUrlLoader.GlideUrlLoaderFactory factory = new GlideUrlLoader.GlideUrlLoaderFactory(client);
        glide.h().q(g_2.class, InputStream.class, factory);
    }

    @Override
    public void b(Context context, d_2 builder) {
        //在这里，你还可以设置自己的BitmapPool大小、Disk缓存大小、位图格式等等 …

        y.a_2 requestOptions = new e_2();
        //ARGB8888, 但可以设置为 DecodeFormat.PREFER_RGB_565
        f.b_2 decodeFormat = f.b_2.PREFER_ARGB_8888;

        builder.b(((e_2) requestOptions.X(m_2.f_4, decodeFormat).X(i_2.a, decodeFormat)).f());

    }
}
