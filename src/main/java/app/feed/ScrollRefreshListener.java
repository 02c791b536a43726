/*
 * Adapts one owner fragment to two listener interfaces: a refresh calls
 * ShopSearchResultFragment2.reloadOrders and a scroll change calls
 * ShopHomeFragment.onScrollChanged. Each call casts the owner, so the owner must be of the
 * matching type for whichever listener is used.
 */
package app.feed;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ScrollRefreshListener implements NestedScrollView.OnScrollChangeListener, SwipeRefreshLayout.OnRefreshListener {
    public final Object owner;

    public ScrollRefreshListener(BaseFragment ownerInstance) {
        this.owner = ownerInstance;
    }

    @Override
    public void onRefresh() {
        ShopSearchResultFragment2.reloadOrders((ShopSearchResultFragment2)this.owner);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        ShopHomeFragment.onScrollChanged((ShopHomeFragment)this.owner, v, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
