/*
 * Routes an observed value to one of two fragment handlers chosen by kind: kind 0 passes it as a
 * List to ShopSearchResultFragment.showCategories, and any other kind passes it as a NetworkState
 * to ShopSearchResultFragment2.onNetworkStateChanged.
 */
package app.feed;

import androidx.lifecycle.Observer;

import com.synera.cards.client.models.NetworkState;

import java.util.List;

public final class ChangeObserver implements Observer {
    public final int kind;
    public final Object target;

    /**
     * target must be the fragment class that matches kind, or the cast in onChanged throws
     * ClassCastException.
     */
    public ChangeObserver(BaseFragment baseFragment, int i) {
        this.kind = i;
        this.target = baseFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                ShopSearchResultFragment.showCategories((ShopSearchResultFragment) this.target, (List) obj);
                return;
            default:
                ShopSearchResultFragment2.onNetworkStateChanged((ShopSearchResultFragment2) this.target, (NetworkState) obj);
                return;
        }
    }
}
