package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import app.config.ApiConfig;

/**
 * Shows the web page at registerUrl (the register page; ForgotPasswordActivity sets the
 * forgot-password page before onCreate). The page ends on
 * synera://card/login/&lt;account&gt;/&lt;token&gt;/&lt;id&gt;, which is returned as the result extras
 * "user", "token" and "uid", so the caller signs the account in.
 */
public class RegisterActivity extends ToolAppActivity {

    private static final String LOGIN_PREFIX = "synera://card/login/";

    String registerUrl = ApiConfig.registerUrl;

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
                if (url.startsWith(LOGIN_PREFIX)) {
                    String[] tokens = url.substring(LOGIN_PREFIX.length()).split("/");
                    Intent result = new Intent();
                    result.putExtra("user", tokens[0]);
                    result.putExtra("token", tokens[1]);
                    result.putExtra("uid", tokens[2]);
                    setResult(RESULT_OK, result);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(registerUrl);
    }
}
