/*
 * Supplies the fragment for each page of a card's tabbed pager: getItem asks the hosting activity
 * which tab id sits at a pager position and builds the matching fragment, passing the card id in
 * its arguments. The page count is held here and changes only through setPageCount, so the caller
 * has to set it before the pager can show any page. getItem reads both the activity and the card
 * id, so only the three-argument constructor gives a usable adapter.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.fragments.InformationFragment;

import app.feed.CardHomeFragment;
import app.feed.CommentFragment;
import app.feed.CreditsFragment2;
import app.feed.FeedFragment;
import app.feed.FeedFragment2;
import app.feed.OrderFragment;
import app.feed.PointFragment;

public class CardPagerAdapter extends FragmentPagerAdapter {
    CardHomeActivity activity = null;
    String cardId = null;
    int pageCount = 0;

    public CardPagerAdapter(FragmentManager fm, CardHomeActivity activity, String cardId) {
        // With this behaviour only the page on screen is resumed; neighbouring pages the pager
        // keeps alive stay at most started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.cardId = cardId;
    }

    /**
     * Starts at 0, meaning no pages; getCount returns exactly this value, so it must match the
     * number of tabs getTabIdAt can answer for.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int pos) {
        // Fallback page: a tab id that no case below names, such as 7, returns this information
        // fragment with the owner flag set.
        Fragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putString("arg_cardid", cardId);
        args.putBoolean("arg_isowner", true);
        fragment.setArguments(args);
        // Each fragment reads the card id under its own key, 'arg_cardid', 'card_id' or 'cardid',
        // so keep the key per case when editing. Tab id 9 builds the same page as the fallback,
        // and 8 the same as 3.
        switch (activity.getTabIdAt(pos)) {
            case 0: {
                fragment = new CardHomeFragment();
                args = new Bundle();
                args.putString("arg_cardid", cardId);
                args.putBoolean("arg_isowner", true);
                fragment.setArguments(args);
            }
            break;
            case 1: {
                fragment = new FeedFragment();
                args = new Bundle();
                args.putString("card_id", cardId);
                fragment.setArguments(args);
            }
            break;
            case 2: {
                fragment = new CommentFragment();
                args = new Bundle();
                args.putString("card_id", cardId);
                fragment.setArguments(args);
            }
            break;
            case 3: {
                fragment = new FeedFragment2();
                args = new Bundle();
                args.putString("card_id", cardId);
                fragment.setArguments(args);
            }
            break;

            case 4: {
                fragment = new PointFragment();
                args = new Bundle();
                args.putString("card_id", cardId);
                fragment.setArguments(args);
            }
            break;
            case 5: {
                fragment = new CreditsFragment2();
                args = new Bundle();
                args.putString("cardid", cardId);
                fragment.setArguments(args);
            }
            break;
            case 6: {
                fragment = new OrderFragment();
                args = new Bundle();
                args.putString("arg_cardid", cardId);
                fragment.setArguments(args);
            }
                break;
            case 9: {
                fragment = new InformationFragment();
                args = new Bundle();
                args.putString("arg_cardid", cardId);
                args.putBoolean("arg_isowner", true);
                fragment.setArguments(args);
            }
            break;
            case 8: {
                fragment = new FeedFragment2();
                args = new Bundle();
                args.putString("card_id", cardId);
                fragment.setArguments(args);
            }
            break;
        }
        return fragment;
    }

    public CardPagerAdapter(FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        activity = null;
        cardId = null;
        pageCount = 0;
    }

}
