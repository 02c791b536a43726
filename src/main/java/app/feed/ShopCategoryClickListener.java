/*
 * Category-click listener for ShopCategoryAdapter that keeps its ShopSearchResultFragment in the
 * public final owner field.
 */
package app.feed;

import app.adapter.ShopCategoryAdapter;

public final class ShopCategoryClickListener implements ShopCategoryAdapter.OnCategoryClickListener {
    public final ShopSearchResultFragment owner;

    public ShopCategoryClickListener(ShopSearchResultFragment shopSearchResultFragment) {
        this.owner = shopSearchResultFragment;
    }
}
