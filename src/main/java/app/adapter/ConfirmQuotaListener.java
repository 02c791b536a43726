package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ConfirmQuotaListener implements View.OnClickListener {
    final CheckoutOrderAdapter.OrderItemHolder owner;
    final EditText input;
    final AlertDialog dialog;

    ConfirmQuotaListener(CheckoutOrderAdapter.OrderItemHolder owner, EditText input, AlertDialog dialog) {
        this.owner = owner;
        this.input = input;
        this.dialog = dialog;
    }

    /**
     * Integer.parseInt throws NumberFormatException on empty or non-numeric text. The keyboard is
     * hidden only after the quantity has been passed on.
     */
    @Override
    public void onClick(View v) {
        owner.listener.setQuantity(owner.productId, Integer.parseInt(input.getText().toString()));
        InputMethodManager imm = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        dialog.dismiss();
    }
}
