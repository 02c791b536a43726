/*
 * Sends a click to one of three static handlers by kind: 0 joins from the booking managing screen,
 * 1 runs the credit card secondary click, and any other value handles the save click on a QR
 * payment dialog.
 */
package app.listeners;

import android.view.View;

import app.feed.QrPaymentDialog;

import com.synera.cards.client.BookingManagingActivity;
import com.synera.cards.client.CreditCardActivity;

public final class ManagingClickRouter implements View.OnClickListener {
  public final int kind;
  public final Object target;

  /**
   * onClick casts the target to the type its handler expects, without checking.
   */
  public ManagingClickRouter(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void onClick(View v) {
    switch (kind) {
      case 0:
        BookingManagingActivity.clickJoin((BookingManagingActivity) target, v);
        return;
      case 1:
        CreditCardActivity.onSecondaryClick((CreditCardActivity) target, v);
        return;
      default:
        QrPaymentDialog.handleSaveClick((QrPaymentDialog) target, v);
        return;
    }
  }
}
