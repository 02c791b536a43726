/*
 * For kind 0, passes a changed Bundle to the credit card screen. Otherwise the value is a
 * show-progress flag for the cards screen: true creates the progress indicator and false dismisses
 * it.
 */
package app.listeners;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.MycardsActivity;

public final class ProgressObserver implements Observer {
  public final int kind;
  public final Object target;

  public ProgressObserver(AppCompatActivity activity, int kind) {
    this.kind = kind;
    this.target = activity;
  }

  @Override public final void onChanged(Object value) {
    switch (kind) {
      case 0:
        CreditCardActivity.onBundleChanged((CreditCardActivity) target, (Bundle) value);
        return;
      default:
        {
          MycardsActivity activity = (MycardsActivity) target;
          Boolean show = (Boolean) value;
          // A null flag is ignored and the progress state stays as it is, which also keeps the
          // unboxing on the next line from failing.
          if (show != null) {
            if (show) {
              activity.createProgress();
            } else {
              activity.dismisProgress();
            }
          }
          return;
        }
    }
  }
}
