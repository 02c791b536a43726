/*
 * Shows a server-hosted consent page in a WebView for the signed-in account and reports the
 * outcome to the shared ConsentViewmodel. onCreate closes at once when there is no account token
 * or no view model. Otherwise it sets up the WebView, builds the consent URL from the token,
 * device uuid, locale, app id and device name, and loads it only on a fresh start; a restored
 * activity reuses the saved WebView state instead. A navigation hook watches for approve and close
 * paths on the API host to set the result and finish, and sends every other link to an external
 * viewer. onResume checks the token again and registers a logout receiver that onDestroy
 * unregisters.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.yaowarat.R;

import app.UrlUtils;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.DeviceInfo;
import app.config.ApiConfig;

public class ConsentActivity extends AppCompatActivity {

    private WebView webView;
    private BroadcastReceiver logoutReceiver;
    private ConsentViewmodel viewModel;
    /**
     * Set in onCreate and cleared in finish; the approve branch passes it to viewModel.setOK.
     */
    public static ConsentActivity current=null;
    /**
     * Called by page script as Android.canGoBack, because this activity is registered under the
     * name "Android". It returns nothing and answers later by calling the page's backCallback with
     * true or false.
     */
    @JavascriptInterface
    public void canGoBack() {
        // Bridge calls arrive off the UI thread, and WebView methods must run on it, so the check
        // and reply are posted.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:backCallback("+webView.canGoBack()+")");
            }
        });


    }
View closeButton;
    @Override
    public void finish() {
        // Cleared first so code that reads current no longer sees an instance that is closing.
        current=null;
        super.finish();
    }
    @Override
    public void onBackPressed() {
        // Back only navigates inside the web view; the activity itself is not closed here.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        current=this;
        super.onCreate(savedInstanceState);
        // current is already set at this point, and the early finish clears it again.
        String token = CardApiClient.getAccountToken(this);
        if (token == null || token.isEmpty()) {
            finish();
            return;
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_consent);


        // Without the shared model there is nowhere to report approve or cancel, so the screen
        // closes.
        viewModel = ConsentViewmodel.getInstance();
        if(viewModel==null)
        {
            finish();
            return;
        }
        closeButton =findViewById(R.id.close_button);

        webView = (WebView) findViewById(R.id.webview);
        // Remote inspection of the page is allowed only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        // Setup for
        // - caching
        // - javascript
        // - zoom control
        // - touch control
        int mode = viewModel.getMode();
        // Modes 0 and 1 hide the close button, so the flow can end only through the page. Any
        // other mode shows it, and a tap reports cancel without finishing the activity.
        if(mode== 0|| mode== 1)
        {
            closeButton.setVisibility(View.GONE);
        }
        else {

            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelConsent();
                }
            });

        }
        webView.setWebViewClient(new WebViewClient());



        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(false);
        // Nothing is cached, so the consent page is always fetched fresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(this, "Android");
        webView.callOnClick();
        settings.setLightTouchEnabled(false);
        settings.setTextZoom(100);
        webView.setOnTouchListener(null);
        settings.setSupportZoom(false);
        // The default result is canceled, so any exit other than the approve page reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("overid url0",request.toString());
                Log.d("overid url1",request.getUrl().getPath());

                // Approve and close pages end the consent flow; any other link opens externally
                if (isConsentServer(request.getUrl()) && request.getUrl().getPath().contains("/privateweb/consent/approve")) {
                    AppUtils.setConsentComplete(getApplicationContext(),true);
                    ConsentActivity.this.setResult(Activity.RESULT_OK);
                    viewModel.setOK(ConsentActivity.current);
                    finish();
                } else
                if (isConsentServer(request.getUrl()) && request.getUrl().getPath().contains("/privateweb/consent/close")) {
                    ConsentActivity.this.setResult(Activity.RESULT_CANCELED);
                    viewModel.setCancel();
                    finish();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    try {
                        ConsentActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returning true stops the WebView from loading the link itself; a missing
                    // handler is only logged.
                    return true;
                }
                // The approve and close branches reach this line and leave the load to the default
                // handling while the activity finishes.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("overid url2",url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // On recreation, onRestoreInstanceState restores the WebView history instead of loading
        // the page again.
        if (savedInstanceState == null) {


            String postParams="&channel=C&customapp_id="+AppUtils.getDebugAppId(this);
            // For example, mode 3 passes "&channel=C&customapp_id=<id>" and "&close=1" to
            // UrlUtils.concat.
            if (mode== 2||mode==3|| mode== 4) {
                postParams = UrlUtils.concat(postParams, "&close=1");
            }
            // The query is built in this order: token, uuid and locale, then postParams, then
            // client. Each part starts with "&", so it joins the query string directly.
            String url = ApiConfig.baseUrl + "privateweb/consent?token=" + CardApiClient.getAccountToken(this) +"&uuid="+CardApiClient.getDeviceUuid(this)+ "&locale=" + AppUtils.getLanguageCode(this);
            postParams=postParams+"&client="+ DeviceInfo.getDeviceName();
            url=url+postParams;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        if (logoutReceiver != null) {
            // Nulling the field after unregistering stops a second unregister from running.
            unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(@androidx.annotation.NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The account may have logged out while this screen was paused.
        String token = CardApiClient.getAccountToken(this);
        if (token == null || token.isEmpty()) {
            finish();
            return;
        }


        final String action = getResources().getString(R.string.action_logout);
        AppEventsLogger.activateApp(getApplication());
        this.supportInvalidateOptionsMenu();
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        filter.addCategory(getString(R.string.account_authority));
        // onResume can run many times, so the earlier receiver is removed before a new one is
        // registered. Nothing removes it on pause, so it stays active until the next resume or
        // onDestroy.
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().contentEquals(action)) {

                    // Opens the welcome screen before logging out, then closes this screen.
                    Intent welcomeIntent = new Intent(ConsentActivity.this, WelcomeActivity.class);
                    ConsentActivity.this.startActivity(welcomeIntent);
                    AppUtils.logout();

                    ConsentActivity.this.finish();
                }
            }
        };
        // Not exported, so only broadcasts from within the app reach it.
        ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onSaveInstanceState(@androidx.annotation.NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history that onRestoreInstanceState reloads.
        webView.saveState(outState);
    }


    /**
     * Reports cancel to the model only; the activity stays open and its result stays canceled.
     */
    public void cancelConsent() {
        viewModel.setCancel();
    }

    private boolean isConsentServer(Uri uri) {
        // The host is parsed from the base URL on each call; if it is null, no link matches.
        String host = Uri.parse(ApiConfig.baseUrl).getHost();
        return host != null && host.equalsIgnoreCase(uri.getHost());
    }
}
