package com.synera.cards.client;

import android.os.Bundle;

import config.ApiConfig;

import java.util.Locale;

public class ForgotPasswordActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String lang = Locale.getDefault().getLanguage();
        // Set before super.onCreate runs, with the device language appended, e.g. "&locale=th".
        registerUrl = androidx.browser.browseractions.a_2.d(new StringBuilder(), ApiConfig.forgotPasswordUrl, "&locale=", lang);
        super.onCreate(savedInstanceState);
    }
}
