/*
 * Builds the two pages of a pager for one card, and each page is a CouponFragment given the card
 * id. The ARG_VALID flag is true on page 0 and false on page 1. getItem stores each fragment it
 * builds in a public field, so other code can reach either page later.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.synera.cards.client.CardHomeActivity;

import app.feed.CouponFragment;

public class CardPagerAdapter2 extends FragmentPagerAdapter {
    public CouponFragment firstFragment;
    public CouponFragment secondFragment;
    String cardId = null;
    int pageCount = 0;


    public CardPagerAdapter2(FragmentManager fm, CardHomeActivity context, String cardId) {
        super(fm);
        this.cardId = cardId;
        // The page count is fixed at two, which matches the two cases that getItem handles.
        pageCount = 2;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0 : {
                CouponFragment fragment = new CouponFragment();
                Bundle args = new Bundle();
                args.putString("card_id", this.cardId);
                args.putBoolean("ARG_VALID", true);
                fragment.setArguments(args);
                // FragmentPagerAdapter calls getItem only when it has no fragment for this
                // position, so this field holds the latest fragment built for page 0.
                this.firstFragment = fragment;
                return fragment;
            }
            case 1 : {
                CouponFragment fragment = new CouponFragment();
                Bundle args = new Bundle();
                args.putString("card_id", this.cardId);
                args.putBoolean("ARG_VALID", false);
                fragment.setArguments(args);
                this.secondFragment = fragment;
                return fragment;
            }
            default: {
                // While getCount returns 2, only positions 0 and 1 are requested.
                return null;
            }
        }
    }
}
