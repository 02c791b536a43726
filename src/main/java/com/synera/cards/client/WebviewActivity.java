package com.synera.cards.client;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.synera.cards.yaowarat.R;

import app.feed.WebFragment;

/**
 * Shows the web address of extra "extra.url" in a WebFragment, for links that no Custom Tabs
 * browser can open.
 */
public class WebviewActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            WebFragment fragment = new WebFragment();
            Bundle args = new Bundle();
            args.putString("ARG_URL", getIntent().getStringExtra("extra.url"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.web_container, fragment, "web")
                    .commit();
        }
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
