/*
 * Shows the branch list for one card. The title is the card's name, looked up first in the cards
 * table by card_id and then in the online cards table by _id. A BranchListFragment set up with
 * tags and the card id fills the container. A menu search field filters that fragment one second
 * after the last keystroke and clears the filter when it collapses. From the first resume until
 * destroyed, the activity listens for in-app broadcasts and finishes on logout.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import app.feed.BranchListFragment;
import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

public class BranchesActivity extends ToolAppActivity implements BranchListFragment.OnlineCardListener {
    private String tags;
    private String cardId;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private BroadcastReceiver receiver;
    private String updateAction, dismissAction, logoutAction;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            tags = savedInstanceState.getString("tags");
            cardId = savedInstanceState.getString("cardid");
        } else {
            Intent i = getIntent();
            tags = i.getStringExtra("tags");
            cardId = i.getStringExtra("cardid");
        }
        updateAction = getString(R.string.action_update_online);
        dismissAction = getString(R.string.action_progress_dismiss);
        logoutAction = getString(R.string.action_logout);
        setContentView(R.layout.activity_credit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();

        // The sort clause carries "limit 1", so each query returns at most one row. The online
        // table is tried only when the first lookup finds no name.
        String selection = "card_id LIKE ?";
        String[] selectionArgs = new String[]{cardId};
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, selection, selectionArgs, "card_id asc limit 1");
        String cardName = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            cardName = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (cardName == null) {
            selection = "_id LIKE ?";
            cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, selection, selectionArgs, "_id asc limit 1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cardName = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // If neither table has the card, the title is set to null.
        actionBar.setTitle(cardName);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        BranchListFragment f = new BranchListFragment();
        f.setCardInfo(tags, cardId);
        // A new fragment replaces the container on every creation, including recreation, under the
        // tag storefragment that the search code looks up.
        ft.replace(R.id.store_container, f, "storefragment");
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.branchs, menu);
        searchMenuItem = menu.findItem(R.id.action_search);

        searchMenuItem.setVisible(true);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        if (searchView != null) {
            //The ActionExpandListener is to capture whether the close button has been pressed.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Reset the search filter
                            BranchListFragment fragment = (BranchListFragment) getSupportFragmentManager().findFragmentByTag("storefragment");
                            // Collapsing the search item clears the filter by passing null.
                            fragment.filter(null);

                            return true;
                        }
                    });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets SearchView apply its default close behavior.
                    return false;
                }
            });
            //This listener is to capture text input
            searchView.setOnQueryTextListener(new SearchQueryListener());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume; the receiver stays registered while the
        // activity is paused.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();


        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

        // The filter lists the logout, update and dismiss actions plus the account-authority
        // category, but only logout does anything in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(logoutAction);
        filter.addAction(updateAction);
        filter.addAction(dismissAction);
        filter.addCategory(getString(R.string.account_authority));

        // Any receiver from an earlier resume is removed first, so repeated resumes never leave
        // two registered.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().contentEquals(logoutAction)) {
                    BranchesActivity.this.finish();
                } else if (intent.getAction().contentEquals(dismissAction)) {
                }
            }
        };
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tags are saved only when non-null. Otherwise they are read back as null after
        // recreation.
        if (tags != null) {
            outState.putString("tags", tags);
        }
        // cardid is saved even when null; it then restores as null, the same as a missing intent
        // extra.
        outState.putString("cardid", cardId);
        super.onSaveInstanceState(outState);
    }


    /**
     * Applies one query to the branch fragment. The fragment is looked up when the runnable runs,
     * so nothing happens if it is no longer found.
     */
    class SearchRunnable implements Runnable {

        private String query;

        public SearchRunnable(String query) {
            this.query = query;
        }

        public void run() {
            BranchListFragment fragment = (BranchListFragment) getSupportFragmentManager().findFragmentByTag("storefragment");
            if (fragment != null)
                fragment.filter(this.query);
        }

    }

    /**
     * Debounces typing: each change replaces the pending search, so typing "ab" then "abc" within
     * a second filters only "abc", one second after the last change.
     */
    class SearchQueryListener implements SearchView.OnQueryTextListener {

        private SearchRunnable pendingSearch = null;
        private Handler handler;

        SearchQueryListener() {
            // The Handler binds to the thread that builds this listener, the main thread in
            // onCreateOptionsMenu, so filtering runs there.
            handler = new Handler();
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (searchView != null) {
                searchView.clearFocus();
            }
            // Returning false leaves submit handling to SearchView; this only clears focus.
            return false;
        }

        public boolean onQueryTextChange(String newText) {
            if (searchMenuItem == null) {
                return false;
            }
            // Changes while the search item is collapsed are ignored, since collapsing already
            // resets the filter.
            if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                // Ensure only one instance of this runnable is executed at a time.
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }

                pendingSearch = new SearchRunnable(newText);
                handler.postDelayed(pendingSearch, 1000); // After 1sec without input, apply filter
            }
            return false;

        }
    }
}
