package com.synera.cards.client;

import android.provider.Settings;

import java.io.IOException;

import stubs.server.BackendStub;

/**
 * The host's part for the tests and the start: a fresh backend stand-in on 127.0.0.1 for each run, and the app's own
 * debug settings ("debugconfig", as DebugActivity saves them) pointing at it before MApplication reads them; the
 * device's ANDROID_ID, which a real device always has.
 */
public class TestApp extends MApplication {
    public static BackendStub backend;

    @Override
    public void onCreate() {
        try {
            if (backend != null) backend.stop();
            backend = new BackendStub();
            backend.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        getSharedPreferences("debugconfig", MODE_PRIVATE).edit()
                .putString("baseurl", backend.baseUrl())
                .putString("baseloginurl", backend.baseUrl())
                .putString("clientbaseurl", backend.baseUrl())
                .commit();
        deviceRetrofit();
        super.onCreate();
    }

    /** As in a fresh process, before the provider opens it: no card database kept open from an earlier run. */
    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(base);
        try {
            java.lang.reflect.Field kept = app.cards.CardDatabase.class.getDeclaredField("instance");
            kept.setAccessible(true);
            if (kept.get(null) != null) ((app.cards.CardDatabase) kept.get(null)).close();
            kept.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrofit as on a device: it sees the Dalvik VM and answers on the main looper; and, as in a fresh process,
     * no Retrofit that AppUtils kept for an earlier run's stand-in.
     */
    private static void deviceRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
            java.lang.reflect.Field kept = app.cards.AppUtils.class.getDeclaredField("retrofit");
            kept.setAccessible(true);
            kept.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
