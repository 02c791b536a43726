/*
 * Shows one FeedFragment for the current card, adding it under the tag "mytags" only when the
 * fragment manager has none and finding it again by that tag in getFragment. onCreate marks the
 * screen as not home before the superclass runs. After that, it turns on the up button and applies
 * the optional "custom_name" extra as the title.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.CardPagerAdapter;

import com.synera.cards.client.CardHomeActivity;

import app.feed.FeedFragment;

public class FeedList extends CardHomeActivity {
    @Override
    protected void setupFragments() {
        Log.d("mymy", "cardhomenew");
        FragmentManager manager = getSupportFragmentManager();
        // The cast assumes that anything tagged "mytags" here is a FeedFragment; null passes
        // through and means the fragment still has to be created.
        FeedFragment fragment = (FeedFragment) manager.findFragmentByTag("mytags");
        if (fragment == null) {
            fragment = new FeedFragment();
            Bundle arguments = new Bundle();
            // FeedFragment gets the card id under "card_id", a different key from the "cardid"
            // used for the credits page.
            arguments.putString("card_id", cardId);
            fragment.setArguments(arguments);
            manager.beginTransaction()
                    .add(com.synera.cards.yaowarat.R.id.container, fragment, "mytags")
                    .commit();
            cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
        }
    }

    @Override
    public int getMenuId(int tabPosition) {
        return 0;
    }

    @Override
    protected <T extends Fragment> T getFragment(int tabPosition, Class<T> type) {
        T result = null;
        try {
            result = type.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException e) {
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isHomeScreen = false;
        Intent intent=getIntent();
        String initstring = intent.getStringExtra("initstring");
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A null or empty "custom_name" leaves the default title unchanged.
        if(intent.getStringExtra("custom_name") != null && !intent.getStringExtra("custom_name").isEmpty()){
            getSupportActionBar().setTitle(intent.getStringExtra("custom_name"));
        }

    }
    @Override
    public void setContentView(int layoutResId) {
        // Every layout request is replaced with activity_ccouponlist, which provides the container
        // used in setupFragments.
        super.setContentView(com.synera.cards.yaowarat.R.layout.activity_ccouponlist);
    }

}
