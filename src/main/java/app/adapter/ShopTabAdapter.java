package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.feed.OrderHistoryFragment;
import app.feed.ShopHomeFragment;
import app.feed.ShopSearchResultFragment;
import app.feed.ShopSearchResultFragment2;

/**
 * The four pages of the shop: home, products for you, categories and my orders.
 */
public class ShopTabAdapter extends FragmentPagerAdapter {
    private final String cardId;
    private final String cardName;

    public ShopTabAdapter(FragmentManager fm, String cardId, String cardName) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.cardId = cardId;
        this.cardName = cardName;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ShopHomeFragment.Companion.newInstance(cardName, cardId);
            case 1:
                return ShopSearchResultFragment2.newInstance(cardName, cardId);
            case 2:
                ShopSearchResultFragment categories = new ShopSearchResultFragment();
                Bundle args = new Bundle();
                args.putString("ARG_CARDID", cardId);
                categories.setArguments(args);
                return categories;
            default:
                return new OrderHistoryFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
