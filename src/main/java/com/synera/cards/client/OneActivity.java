/*
 * Runs a sign-in page in a WebView and hands the resulting authorization code back to the caller.
 * The page at url is loaded with JavaScript and DOM storage on. When navigation reaches the login
 * redirect, the "code" query parameter is returned as an OK result with "result" true, and the
 * activity finishes. Load errors show a network-error dialog whose button also finishes the
 * activity, and then a bundled error page.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import java.util.Locale;

import app.cards.AppUtils;
import app.config.ApiConfig;

public class OneActivity extends ToolAppActivity implements DialogInterface.OnClickListener {

  private WebView webView;
  /**
   * Requests an authorization code (response_type=code) with an empty scope from the login server.
   */
  protected String url = ApiConfig.loginUrl + "api/oauth/getcode?client_id=YOUR_CLIENT_ID&response_type=code&scope=";
  private Activity activity;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    activity = this;
    webView = (WebView) findViewById(R.id.webview);
    // Remote debugging of web contents is turned on only when the app is built debuggable.
    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);

    // Every request from this WebView sends this fixed user agent instead of the default.
    webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4.4; zh-cn; MX4 Pro Build/KTU84P) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
    webView.setWebChromeClient(new WebChromeClient());

    Bundle extras = getIntent().getExtras();
    String language = Locale.getDefault().getLanguage();


    final String mUrl = this.url;
    Log.d("mymy url",mUrl);

    webView.loadUrl(mUrl);
    webView.setWebViewClient(new WebViewClient() {
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        view.stopLoading();
        if(!failingUrl.contains("cardsapp://")) {
          AppUtils.showDialogWithListener(getString(R.string.MSG_NETWORK_ERROR),
              activity, (DialogInterface.OnClickListener) activity);
        }
        view.loadUrl("file:///android_asset/error.html");
      }

      // Catches the login redirect and returns its "code" parameter as the result
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // For example, a redirect ending in ?code=abc returns "abc"; with no code parameter the
        // extra is null.
        if (url.contains("auth.example/oneid?")) {
          Uri uri=Uri.parse(url);
          String code =uri.getQueryParameter("code");
          Intent intent = new Intent();
          intent.putExtra("result", true);
          intent.putExtra("code", code);
          setResult(RESULT_OK, intent);
          // When the activity is hosted inside a parent activity, the parent's result is the one
          // its caller receives, so it is set there too.
          if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
          } else {
            getParent().setResult(Activity.RESULT_OK, intent);
          }
          activity.finish();
        } else {
          // Any other URL is loaded in this same WebView.
          view.loadUrl(url);
        }
        return false;
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
