/*
 * Relays observed values by kind: 0 hands a Bundle to the credit card screen, 1 hands an Integer
 * private-subscribe result to the cards screen, and any other kind hands a PagedList of hot orders
 * to a shop home fragment.
 */
package app.listeners;

import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;

import app.feed.ShopHomeFragment;

import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.MycardsActivity;

public final class PagedObserver implements Observer {
  public final int kind;
  public final Object target;

  public PagedObserver(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * The casts assume the target and the observed data fit the kind, and a mismatch throws
   * ClassCastException when the value is delivered.
   */
  @Override public final void onChanged(Object value) {
    switch (kind) {
      case 0:
        CreditCardActivity.onBundleReceived((CreditCardActivity) target, (Bundle) value);
        return;
      case 1:
        MycardsActivity.onPrivateSubscribeResult((MycardsActivity) target, (Integer) value);
        return;
      default:
        ShopHomeFragment.onHotOrdersLoaded((ShopHomeFragment) target, (PagedList) value);
        return;
    }
  }
}
