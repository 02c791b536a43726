/*
 * Forwards observed values by kind: 0 sends a ResultResponse to the credit card screen, 1 sends an
 * Integer ticket-subscribe result to the cards screen, and any other kind sends a PagedList of
 * recommended orders to a shop home fragment.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;

import app.feed.ShopHomeFragment;

import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.models.ResultResponse;

public final class ResultObserver implements Observer {
  public final int kind;
  public final Object target;

  /**
   * The target must be the type that the kind's handler expects, since onChanged casts both it and
   * the value unchecked.
   */
  public ResultObserver(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void onChanged(Object value) {
    switch (kind) {
      case 0:
        CreditCardActivity.onResultResponse((CreditCardActivity) target, (ResultResponse) value);
        return;
      case 1:
        MycardsActivity.onTicketSubscribeResult((MycardsActivity) target, (Integer) value);
        return;
      default:
        ShopHomeFragment.onRecommendOrdersLoaded((ShopHomeFragment) target, (PagedList) value);
        return;
    }
  }
}
