package com.synera.cards.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.synera.cards.yaowarat.R;

import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.WebFragment;

/**
 * The card's web screen: the card's page under ApiConfig.appUrl, opened on a view (extra
 * "extra.view": 1 booking, 2 coupon, 3 shop order, 4 point, 6 credits, 7 feed) and a detail id
 * ("extra.detail_id"), with a scanned code ("extra.qr") handed on to the page. The page is shown
 * by a WebFragment. The screen that is open takes further cards through currentInstance.loadCard.
 */
public class WebActivity extends BaseAppActivity {
    public static WebActivity currentInstance = null;

    String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentInstance = this;

        Intent intent = getIntent();
        String id = intent.getStringExtra("extra.id");
        String detailId = intent.getStringExtra("extra.detail_id");
        int view = intent.getIntExtra("extra.view", 0);
        if (savedInstanceState == null) {
            loadCard(id, detailId, view);
        } else {
            cardId = savedInstanceState.getString("cardid");
            if (cardId != null) {
                Intent result = new Intent();
                result.putExtra("cardid", cardId);
                setResult(RESULT_OK, result);
            }
        }
    }

    /**
     * Shows the card's page for the view and detail id. The card id may come with or without its
     * "OL" prefix; the screen hands it back to its caller under "cardid" as it was given.
     */
    public void loadCard(String id, String detailId, int view) {
        if (id == null) {
            return;
        }
        cardId = id;
        String qr = getIntent().getStringExtra("extra.qr");

        StringBuilder url = new StringBuilder(ApiConfig.appUrl)
                .append(id.replace("OL", ""))
                .append("?view=").append(view);
        if (detailId != null) {
            url.append("&detail_id=").append(Uri.encode(detailId));
        }
        if (qr != null) {
            url.append("&qr=").append(Uri.encode(qr));
        }
        url.append("&token=").append(Uri.encode(String.valueOf(CardApiClient.getAccountToken(this))))
                .append("&uuid=").append(Uri.encode(CardApiClient.getDeviceUuid(this)));

        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("ARG_URL", url.toString());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.web_container, fragment, "web")
                .commitAllowingStateLoss();

        Intent result = new Intent();
        result.putExtra("cardid", cardId);
        setResult(RESULT_OK, result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("cardid", cardId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.onDestroy();
    }
}
