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
        super.onCreate();
    }
}
