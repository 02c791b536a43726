/*
 * Relays observed values to a static handler by kind: 0 passes an Integer refresh response to the
 * cards screen, and any other kind passes a PagedList of all orders to a shop home fragment.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;

import app.feed.ShopHomeFragment;

import com.synera.cards.client.MycardsActivity;

public final class ObserverRouter implements Observer {
  public final int kind;
  public final Object target;

  public ObserverRouter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * The observed value is cast unchecked, so its type must match the kind.
   */
  @Override public final void onChanged(Object value) {
    switch (kind) {
      case 0:
        MycardsActivity.handleRefreshResponse((MycardsActivity) target, (Integer) value);
        return;
      default:
        ShopHomeFragment.onAllOrdersLoaded((ShopHomeFragment) target, (PagedList) value);
        return;
    }
  }
}
