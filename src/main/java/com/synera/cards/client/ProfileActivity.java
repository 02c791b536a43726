package com.synera.cards.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import java.util.Locale;

import app.cards.CardApiClient;
import app.config.ApiConfig;

/**
 * The profile web page (ApiConfig.loginUrl + "profile"). Callers pass "uid" (the signed-in user),
 * "cardid" and "profile" (a card that asks for the profile), or "socialtoken" and "email" (a
 * social sign-in that has no account yet). The page ends on a cardsapp:// address, which marks the
 * profile complete and is returned as the result extra "url": its '/'-parts 5, 6 and 7 are the
 * token, the uid and the user name.
 */
public class ProfileActivity extends ToolAppActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("cardsapp://")) {
                    PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this).edit()
                            .putBoolean("profileComplete", true).commit();
                    Intent result = new Intent();
                    result.putExtra("url", url);
                    setResult(RESULT_OK, result);
                    finish();
                    return true;
                }
                return false;
            }
        });

        Uri.Builder page = Uri.parse(ApiConfig.loginUrl + "profile").buildUpon();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : new String[]{"uid", "cardid", "profile", "socialtoken", "email"}) {
                if (extras.get(key) != null) {
                    page.appendQueryParameter(key, String.valueOf(extras.get(key)));
                }
            }
        }
        String token = CardApiClient.getAccountToken(this);
        if (token != null) {
            page.appendQueryParameter("token", token);
            page.appendQueryParameter("uuid", CardApiClient.getDeviceUuid(this));
        }
        page.appendQueryParameter("locale", Locale.getDefault().getLanguage());
        webView.loadUrl(page.build().toString());
    }
}
