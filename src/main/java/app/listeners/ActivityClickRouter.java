/*
 * Forwards a view click to a static handler on the activity passed in, and the kind number fixed
 * at construction picks the handler: 0 opens the booking date picker.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.client.BookingManagingActivity;
import com.synera.cards.client.CreditCardActivity;

public final class ActivityClickRouter implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ActivityClickRouter(AppCompatActivity activity, int kind) {
    this.kind = kind;
    this.target = activity;
  }

  @Override public final void onClick(View view) {
    switch (kind) {
      case 0:
        BookingManagingActivity.openDatePicker((BookingManagingActivity) target, view);
        return;
      // Any kind other than 0 lands here, so the target must then be a CreditCardActivity or the
      // cast throws.
      default:
        CreditCardActivity.onPrimaryClick((CreditCardActivity) target, view);
        return;
    }
  }
}
