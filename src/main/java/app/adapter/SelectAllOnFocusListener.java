/*
 * On gaining focus, places the cursor after the last character of the input; the owner argument is
 * accepted but not kept.
 */
package app.adapter;

import android.view.View;
import android.widget.EditText;

class SelectAllOnFocusListener implements View.OnFocusChangeListener {
    final EditText input;

    SelectAllOnFocusListener(CheckoutOrderAdapter.OrderItemHolder owner, EditText input) {
        this.input = input;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            input.setSelection(input.getText().length());
        }
    }
}
