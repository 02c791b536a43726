/*
 * Forwards a click to a static handler on the stored target, picked by kind: 0 opens the booking
 * managing screen, and any other value runs the recommend-search click on a shop home fragment.
 */
package app.listeners;

import android.view.View;

import app.feed.ShopHomeFragment;

import com.synera.cards.client.BookingDetailActivity;

public final class BookingDetailClickRouter implements View.OnClickListener {
  public final int kind;
  public final Object target;

  /**
   * The target must match the kind, because onClick casts it without checking.
   */
  public BookingDetailClickRouter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void onClick(View v) {
    switch (kind) {
      case 0:
        BookingDetailActivity.openManagingActivity((BookingDetailActivity) target, v);
        return;
      default:
        ShopHomeFragment.onRecommendSearchClick((ShopHomeFragment) target, v);
        return;
    }
  }
}
