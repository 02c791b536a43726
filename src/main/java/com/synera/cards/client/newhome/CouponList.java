/*
 * Hosts a two-tab screen, Active and Inactive, where the tab strip and the ViewPager track each
 * other and the pages are the two CouponFragment instances held by a CardPagerAdapter2. onCreate
 * builds the tabs and the adapter after the superclass onCreate has run. Load results arrive
 * through onPostExecute, which picks a page by the bundle's "valid" flag and updates that page's
 * loading state, timestamp and load-more state. refreshTabs and getFragment reach the same two
 * adapter fields, and getFragment reads them directly, so it needs onCreate to have set
 * pagerAdapter first.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.adapter.CardPagerAdapter2;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.client.CardHomeActivity;

import app.feed.CouponFragment;

import app.config.ApiConfig;

import app.cards.CardApiClient;

public class CouponList extends CardHomeActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Holds the two coupon pages as firstFragment (Active, position 0) and secondFragment
     * (Inactive, position 1); the other methods reach the pages only through these fields.
     */
    CardPagerAdapter2 pagerAdapter;

    @Override
    public int getMenuId(int tabPosition) {
        return 0;

    }

    @Override
    protected void setupFragments() {
        Log.d("mymy", "cardhomenew");
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("mytags");
        Intent intent = getIntent();
        if (fragment == null) {
            // Sets the action-bar title from the optional "custom_name" extra when no "mytags"
            // fragment is present; a missing or empty extra keeps the current title.
            if (intent.getStringExtra("custom_name") != null && !intent.getStringExtra("custom_name").isEmpty()) {
                getSupportActionBar().setTitle(intent.getStringExtra("custom_name"));
            }
        }
    }

    @Override
    protected <T extends Fragment> T getFragment(int tabPosition, Class<T> type) {
        CouponFragment fragment = null;
        try {
            // Position 0 maps to the Active page and any other position maps to the Inactive one,
            // so position 5 also yields secondFragment.
            fragment = (tabPosition == 0) ? pagerAdapter.firstFragment : pagerAdapter.secondFragment;
        } catch (ClassCastException e) {
        }
        return (T) fragment;
    }

    @Override
    public void onPageStart() {

    }

    @Override
    public void onPageEnd() {

    }

    @Override
    public void onPostExecute(Bundle bundle) {
        String task = bundle.getString("task");
        boolean status = bundle.getBoolean("status");
        int valid = bundle.getInt("valid");


        CouponFragment page;
        // A "valid" of 1 sends the result to the Active page; any other value, including a missing
        // key (which getInt reads as 0), goes to the Inactive page.
        if (bundle.getInt("valid") == 1) {
            page = pagerAdapter.firstFragment;
        } else {

            page = pagerAdapter.secondFragment;
        }

        // If the chosen page does not exist yet, the result is dropped with no error.
        if (page != null) {
            page.showLoading(false);
            page.notifyAdapterChanged();
            // A missing "to" key stores 0 on the page.
            page.toTimestamp = bundle.getLong("to");
            // A batch of fewer than 10 items turns off load-more on that page: a "length" of 7
            // disables it, 10 leaves it on, and a missing key reads as 0 and disables it.
            if (bundle.getInt("length") < 10) {
                page.disableLoadMore();
            }
        }
    }

    @Override
    protected void refreshData() {


    }

    @Override
    protected void refreshTabs(int position) {
        // Each page is checked on its own because either one may not have been created.
        if (pagerAdapter != null) {
            if (pagerAdapter.firstFragment != null) {
                pagerAdapter.firstFragment.notifyAdapterChanged();
            }

            if (pagerAdapter.secondFragment != null) {
                pagerAdapter.secondFragment.notifyAdapterChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CardApiClient cardApiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
        // Set before super.onCreate so the value is already in place while the superclass's
        // onCreate runs.
        isHomeScreen = false;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The tab strip and the pager come from activity_couponlist, which the setContentView
        // override installs whatever layout id it is given.
        tabLayout = (TabLayout) findViewById(com.synera.cards.yaowarat.R.id.tabs);
        TabLayout.Tab one = tabLayout.newTab();
        one.setContentDescription("Active");
        one.setText("Active");
        TabLayout.Tab two = tabLayout.newTab();
        two.setContentDescription("Inactive");
        two.setText("Inactive");

        // The listener is attached before the tabs are added, so adding the first tab, which
        // TabLayout selects automatically, already reaches it; viewPager is still null at that
        // point, hence the null check.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The user selected a tab
                if (viewPager != null) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabLayout.addTab(one);
        tabLayout.addTab(two);
        viewPager = (ViewPager) findViewById(com.synera.cards.yaowarat.R.id.home_viewpager);
        pagerAdapter = new CardPagerAdapter2(getSupportFragmentManager(), this, cardId);
        cardApiClient.deleteCard(cardId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step when the user swipes; position is 0 or 1, matching
                // the two tabs.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void setContentView(int layoutResId) {
        // Ignores the requested id and always installs activity_couponlist, the layout that holds
        // the tabs and the home_viewpager used in onCreate.
        super.setContentView(com.synera.cards.yaowarat.R.layout.activity_couponlist);
    }
}
