/*
 * Uses the owning holder's context to reach the input method service and the clicked view's window
 * token to pick which keyboard to hide; the dialog is dismissed afterward, and the order item
 * itself is never changed.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard, then closes the dialog.
 */
class DismissKeyboardListener implements View.OnClickListener {
    final CheckoutOrderAdapter.OrderItemHolder owner;
    final AlertDialog dialog;

    DismissKeyboardListener(CheckoutOrderAdapter.OrderItemHolder owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        dialog.dismiss();
    }
}
