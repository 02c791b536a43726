/*
 * Application class that, before the base init, points ApiConfig's URLs at debug overrides read
 * through AppUtils and shared preferences, then starts the Facebook SDK and FirebaseHelper. After
 * super.onCreate it stores a FirebaseAnalytics instance in a static field, turns on analytics and
 * Crashlytics collection, and subscribes to the news messaging topic.
 */
package com.synera.cards.client;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.cards.AppUtils;
import common.FirebaseHelper;
import app.config.ApiConfig;

import java.util.Objects;

public class MApplication extends MultiDexApplication {


    /**
     * Static and assigned in onCreate, so it is null until the application has been created.
     */
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate() {


        // Must run before baseUrl is overwritten on the next line, because it uses the original
        // baseUrl as the fallback.
        ApiConfig.clientJsonUrl = AppUtils.getDebugBaseUrl(this, ApiConfig.baseUrl) + "clientjson";
        ApiConfig.baseUrl = AppUtils.getDebugBaseUrl(this, ApiConfig.baseUrl);
        // Drops the last character, so "…/" becomes "…"; baseUrl must not be empty here.
        ApiConfig.baseUrlWithoutSlash = ApiConfig.baseUrl.substring(0, ApiConfig.baseUrl.length() - 1);
        // By now baseUrl already holds the override, and it is passed again as the fallback.
        ApiConfig.appUrl = AppUtils.getDebugBaseUrl(this, ApiConfig.baseUrl) + "app/";
        ApiConfig.homeUrl = getSharedPreferences("debugconfig", Context.MODE_PRIVATE).getString("clientbaseurl", ApiConfig.homeUrl);
        ApiConfig.loginUrl = AppUtils.getDebugLoginUrl(this, ApiConfig.loginUrl);
        // loginUrl was overwritten just above, so the register and forgot-password URLs are built
        // from the overridden value.
        ApiConfig.registerUrl = AppUtils.getDebugLoginUrl(this, ApiConfig.loginUrl) + "register";
        ApiConfig.forgotPasswordUrl = AppUtils.getDebugLoginUrl(this, ApiConfig.loginUrl) + "forgotpassword";

        FacebookSdk.sdkInitialize(getApplicationContext());
        FirebaseHelper.initialize(getApplicationContext());
        super.onCreate();


        analytics = FirebaseAnalytics.getInstance(this);

        analytics.setAnalyticsCollectionEnabled(true);

        FirebaseCrashlytics crashlytics = FirebaseHelper.getInstance().getComponent(FirebaseCrashlytics.class);

        // Throws a NullPointerException with this message at startup if FirebaseHelper does not
        // provide Crashlytics.
        Objects.requireNonNull(crashlytics, "FirebaseCrashlytics component is not present.");

        crashlytics.setCrashlyticsCollectionEnabled(true);
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }


}
