/*
 * Dispatches clicks to one of three static handlers by kind: 0 opens the booking slot screen, 1
 * shows the quantity dialog for a checkout order row, and any other value handles a hot-search
 * click on a shop home fragment.
 */
package app.listeners;

import android.view.View;

import app.adapter.CheckoutOrderAdapter;
import app.feed.ShopHomeFragment;

import com.synera.cards.client.BookingActivity;

public final class ClickRouter implements View.OnClickListener {
  public final int kind;
  public final Object target;

  /**
   * The target's type must match the kind, since onClick casts it unchecked and a mismatch throws
   * on the first click.
   */
  public ClickRouter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void onClick(View view) {
    switch (kind) {
      case 0:
        BookingActivity.openSlotActivity((BookingActivity) target, view);
        return;
      case 1:
        CheckoutOrderAdapter.OrderItemHolder.showQuantityDialog((CheckoutOrderAdapter.OrderItemHolder) target, view);
        return;
      default:
        ShopHomeFragment.onHotSearchClick((ShopHomeFragment) target, view);
        return;
    }
  }
}
