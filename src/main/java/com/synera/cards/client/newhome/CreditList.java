/*
 * Shows a single CreditsFragment2 for the card in cardId, with the title taken from the optional
 * "custom_name" extra. setupFragments adds the fragment under the tag "mytags" only when none
 * exists, and getFragment finds it again by that tag, so the two must use the same tag. onCreate
 * marks the screen as not home before the superclass runs and turns on the up button afterwards.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.CardPagerAdapter;

import com.synera.cards.client.CardHomeActivity;

import app.feed.CreditsFragment2;

public class CreditList extends CardHomeActivity{



    @Override
    protected void setupFragments() {
        Log.d("mymy", "cardhomenew");
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("mytags");
        Intent intent = getIntent();
        if (fragment == null) {
            if (intent.getStringExtra("custom_name") != null && !intent.getStringExtra("custom_name").isEmpty()) {
                getSupportActionBar().setTitle(intent.getStringExtra("custom_name"));
            }

            // The card id is passed under the key "cardid".
            Fragment creditFragment = new CreditsFragment2();
            Bundle arguments = new Bundle();
            arguments.putString("cardid", cardId);
            creditFragment.setArguments(arguments);
            manager.beginTransaction()
                    .add(com.synera.cards.yaowarat.R.id.container, creditFragment, "mytags")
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
            // Class.cast throws ClassCastException when the tagged fragment is not of the
            // requested type; the exception is caught, so the method returns null, as it also does
            // when no fragment is tagged.
            result = type.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException e) {
        }

        return result;
    }
    @Override
    public void setContentView(int layoutResId) {
        // Any requested layout is replaced with activity_ccouponlist, which must contain the
        // container view the fragment is added to.
        super.setContentView(com.synera.cards.yaowarat.R.layout.activity_ccouponlist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isHomeScreen = false;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
