package com.synera.cards.client;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import java.util.Calendar;

public class AboutActivity extends ToolAppActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has started finishing, so this replaces the default exit
        // animation.
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        String version = "";
        // The fixed version string is assigned only after the package lookup succeeds; if it
        // throws, version stays empty and the label is formatted with an empty string.
        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "7.1.59";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String title = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.pref_about_version,version);
        actionBar.setSubtitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView)findViewById(R.id.shop_name)).setText(title);
        ((TextView)findViewById(R.id.copyright)).setText(getString(R.string.copyright,year));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
        }
        // Even after finishing on home, the item still goes to the superclass, since its result is
        // returned instead of true.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
    }
}
