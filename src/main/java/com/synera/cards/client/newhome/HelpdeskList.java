/*
 * Hosts one MessageFragment for the card, built from the card id and the "initstring" extra that
 * onCreate reads. onCreate stores initString before super.onCreate, so the value is in place for
 * setupFragments if that runs during the superclass's setup. The extra is handed over once: it is
 * cleared after the fragment is created. Each setupFragments call then asks the new or found
 * fragment to load anything pending.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.CardPagerAdapter;

import com.synera.cards.client.CardHomeActivity;

import app.feed.MessageFragment;

public class HelpdeskList extends CardHomeActivity {

    /**
     * Holds the "initstring" extra until the first MessageFragment is created; it is null after
     * that, or when the extra is absent.
     */
    String initString = null;
    @Override
    protected void setupFragments() {
        Log.d("mymy", "cardhomenew");
        FragmentManager manager = getSupportFragmentManager();

        MessageFragment fragment = (MessageFragment) manager.findFragmentByTag("mytags");
        if (fragment == null) {
            // Created only when no "mytags" fragment exists; a fragment that is already there is
            // reused as found.
            fragment = MessageFragment.newInstance(cardId, initString);
            manager.beginTransaction()
                    .add(com.synera.cards.yaowarat.R.id.container, fragment, "mytags")
                    .commit();
            // Cleared so that a later setupFragments call cannot give the same initial string to a
            // new fragment.
            initString = null;
            cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
        }
        // Runs on both a new and a found fragment, so pending work is checked on every
        // setupFragments call.
        fragment.loadPendingIfNeeded();
    }

    /**
     * The helpdesk tab (id 8) is the one fragment hosted here, so results for it reach that fragment.
     */
    @Override
    public int findTabPosition(int tabId) {
        return tabId == 8 ? 0 : super.findTabPosition(tabId);
    }

    @Override
    public int getMenuId(int tabPosition) {
        return 0;
    }

    @Override
    protected <T extends Fragment> T getFragment(int tabPosition, Class<T> type) {
        T result = null;
        try {
            // A tagged fragment of the wrong type raises ClassCastException, which is caught, so
            // the method returns null.
            result = type.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException e) {
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isHomeScreen = false;
        Intent intent = getIntent();
        initString = intent.getStringExtra("initstring");


        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (intent.getStringExtra("custom_name") != null && !intent.getStringExtra("custom_name").isEmpty()) {
            getSupportActionBar().setTitle(intent.getStringExtra("custom_name"));
        }

    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(com.synera.cards.yaowarat.R.layout.activity_ccouponlist);
    }

}
