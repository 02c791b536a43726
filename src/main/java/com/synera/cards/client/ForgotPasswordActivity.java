package com.synera.cards.client;

import android.os.Bundle;

import app.config.ApiConfig;

import java.util.Locale;

public class ForgotPasswordActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String lang = Locale.getDefault().getLanguage();
        // Set before super.onCreate runs, with the device language appended, e.g. "?locale=th".
        registerUrl = new StringBuilder().append(ApiConfig.forgotPasswordUrl).append("?locale=").append(lang).toString();
        super.onCreate(savedInstanceState);
    }
}
