/*
 * Keeps the card home screen's tab state, app bar and bottom navigation bar in step with the page
 * selected in the view pager. The constructor reads the tab positions once from
 * CardHomeActivity.findTabPosition, and onPageSelected compares each new position against them to
 * collapse the app bar, refresh the home feed or hide a badge. It also pushes the page being left
 * onto the activity's tabHistory unless the activity's navigatingBack flag is set. That flag is
 * cleared here, so back navigation and this listener share both the flag and the stack.
 */
package com.synera.cards.client;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.yaowarat.R;

import app.feed.CardHomeFragment;

    class CardHomePageChangeListener implements ViewPager.OnPageChangeListener {
        CardHomePageChangeListener(CardHomeActivity cardHomeActivity){
            this.activity = cardHomeActivity;
            // Tab positions are read once, here, so later changes to the tab list are not seen.
            // The result of findTabPosition(5) is discarded.
            this.cardsTab = activity.findTabPosition(9);
            searchTab = activity.findTabPosition(8); profileTab = activity.findTabPosition(2); activity.findTabPosition(5);
            currentPage = 0;
            refreshPage = activity.findTabPosition(0);
            secondaryPage = activity.findTabPosition(1);
        }

        final CardHomeActivity activity;
        int cardsTab;
        int searchTab;
        int profileTab;
        int currentPage, refreshPage, secondaryPage;

        @Override
        public void onPageSelected(int position) {
            if (this.cardsTab != position) {
                activity.onLeaveCardsTab();
            }

            if(this.searchTab == position){
                ((AppBarLayout)activity.findViewById(R.id.appbarlayout)).setExpanded(false);
            }

            if(this.profileTab == position){
                ((AppBarLayout)activity.findViewById(R.id.appbarlayout)).setExpanded(false);
            }

            // Selecting the page that is already current records nothing. Otherwise the page being
            // left is pushed, except when the change came from back navigation. In that case the
            // one-shot flag is reset, so the next ordinary change is recorded.
            if(currentPage != position) {
                if (activity.navigatingBack) {
                    activity.navigatingBack = false;
                } else {
                    activity.tabHistory.push(currentPage);
                }
            }

            currentPage = position;

            if (position == refreshPage) {
               int p = activity.findTabPosition(0);
               CardHomeFragment homeFragment = activity.getFragment(p, CardHomeFragment.class);
               if(p >= 0 && homeFragment != null){
                   homeFragment.onRefresh();
               }
            }

            if (position == secondaryPage) {
                CardHomeActivity.hideBadge(activity, 0);
            }

            BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_bar);
            try {
                Menu menu = bottomBar.getMenu();
                // Pages at or past the menu's item count have no item to select, so every item is
                // made non-checkable and none shows as selected. For example, with 4 items,
                // position 4 unchecks them all.
                if (position < menu.size()) {
                    //Enable Navigation Menu Items
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setCheckable(true);
                    }
                    if (menu.getItem(position) != null) {
                        // The page position is passed as the menu item id, so this relies on each
                        // item's id matching its position.
                        bottomBar.setSelectedItemId(position);
                        // If tabs.get throws IndexOutOfBoundsException, the catch below swallows
                        // it and tabId keeps its old value.
                        activity.tabId = activity.tabs.get(position).tabId;
                    }
                } else {
                    //Disable Navigation Menu Items
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setCheckable(false);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // ignored
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
