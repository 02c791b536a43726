/*
 * Shows a check icon at the right end of a masked input once its raw text is exactly 13 characters
 * long, and clears it otherwise, checking again on every text change.
 */
package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.synera.cards.yaowarat.R;
import com.santalu.widget.MaskEditText;

public class CardNumberWatcher implements TextWatcher {

    MaskEditText input;


    public CardNumberWatcher(MaskEditText input) {

        this.input = input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.input != null) {
            // The length is read from the field's raw text rather than from s.
            String text = this.input.getRawText();

            if (text != null && text.length() == 13) {
                this.input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_pass,0);
            } else {
                // Zero ids for all four sides remove every compound drawable, not just the right
                // one.
                this.input.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
