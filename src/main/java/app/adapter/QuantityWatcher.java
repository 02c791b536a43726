/*
 * Keeps a quantity field's confirm button enabled only while the text parses to a positive
 * integer; empty, sign-only or non-numeric text makes parseInt throw and disables it. Text longer
 * than six characters is replaced by the largest six-digit value. The owner argument is not kept.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

class QuantityWatcher implements TextWatcher {
    final EditText input;
    final Button button;

    QuantityWatcher(CheckoutOrderAdapter.OrderItemHolder owner, EditText input, Button button) {
        this.input = input;
        this.button = button;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            int quantity = Integer.parseInt(input.getText().toString());
            if (quantity > 0) {
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }
        } catch (Exception e) {
            button.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Setting text here fires the watcher again, but the new six-character text stops the
        // replacement from repeating.
        if (input.getText().toString().length() > 6) {
            input.setText("999999");
            input.setSelection(input.getText().length());
        }
    }
}
