package com.synera.cards.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.yaowarat.R;

import app.adapter.CategorySpinnerAdapter;
import app.cards.AppUtils;
import app.feed.StoreFragment;
import app.task.LoadCardTask;

/**
 * The card store: a StoreFragment with the featured and nearby cards, and the cards of a category
 * picked in the toolbar's spinner ("all cards" goes back to the featured list). A tapped card that
 * the user has is opened on its web page; any other opens its information screen to subscribe.
 */
public class StoreActivity extends BaseAppActivity implements StoreFragment.OnlineCardListener, LoadCardTask.CardListener {
    private ProgressDialog progressDialog;
    PaymentReceiver paymentReceiver;
    String paymentCardId, paymentCode, paymentPrice;
    CategorySpinnerAdapter categoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        Toolbar toolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("storefragment") == null) {
            fm.beginTransaction().add(R.id.store_container, new StoreFragment(), "storefragment").commit();
        }

        Spinner categorySpinner = findViewById(R.id.store_category);
        categoryAdapter = new CategorySpinnerAdapter(this, true);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "all cards" header; the categories follow it.
                if (position == 0) {
                    showFeatured();
                } else {
                    showCategory(categoryAdapter.getCategoryId(position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showFeatured() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void showCategory(String categoryId) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        StoreFragment fragment = new StoreFragment();
        fragment.setFeatureMode(false);
        fragment.setLoaderId(789123);
        fragment.setKeyword(categoryId);
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.store_container, fragment, "allfragment");
        ft.commit();
    }

    /**
     * Called while a paid subscription waits for the payment gateway's SMS, which PaymentReceiver
     * turns into the progress_demiss broadcast.
     */
    public void setPaymentInfo(String cardId, String code, String price) {
        paymentCardId = cardId;
        paymentCode = code;
        paymentPrice = price;
        if (paymentReceiver == null) {
            paymentReceiver = new PaymentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(Integer.MAX_VALUE);
            registerReceiver(paymentReceiver, filter);
        }
    }

    @Override
    public void onCardLoaded(String cardId, boolean subscribed, boolean self, String description, OnlineCard card) {
        if (subscribed) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("extra.id", cardId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, InformationActivity.class);
            intent.putExtra("cardid", cardId);
            intent.putExtra("flag", self);
            startActivity(intent);
        }
    }

    @Override
    public void onCardError(String cardId, String description, ResultResponse response) {
        AppUtils.showErrorDialog(response.msg, this);
    }

    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.MSG_WAITING));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
            paymentReceiver = null;
        }
        super.onDestroy();
    }
}
