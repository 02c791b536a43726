/*
 * Makes a row of fixed-length text fields act like one input. On each change it can move focus
 * back when text is removed at the start, spill characters beyond maxLength into the field to the
 * right, and jump focus forward once a field is full. It then shows the check icon only when the
 * three group fields hold 4, 2 and 4 characters. Neighbors are found with focusSearch, so the
 * order comes from the layout.
 */
package app.listeners;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.yaowarat.R;

public class FieldAdvanceWatcher implements TextWatcher {

    int maxLength = 0;
    TextView current, firstGroup, secondGroup, thirdGroup;
    ImageView statusIcon;
    boolean autoAdvance;

    /**
     * statusIcon must not be null, because onTextChanged sets its visibility without a check.
     */
    public FieldAdvanceWatcher(TextView current, Activity activity, int maxLength, boolean autoAdvance
    , TextView first, TextView second, TextView third, ImageView statusIcon) {
        this.maxLength = maxLength;
        this.current = current;
        this.autoAdvance = autoAdvance;
        this.firstGroup = first;
        this.secondGroup = second;
        this.thirdGroup = third;
        this.statusIcon = statusIcon;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With autoAdvance off, a change at position 0 that inserts nothing, such as deleting the
        // first character, moves focus to the field on the left and puts its cursor at the end.
        if (!autoAdvance && count == 0 && start == 0) {
            View next = current.focusSearch(View.FOCUS_LEFT);
            if (next instanceof EditText) {
                next.requestFocus();
                ((EditText) next).setSelection(((EditText) next).getText().length());
            }
        }
        if (current != null) {
            boolean hadFocus = current.hasFocus();
            // The current text length, while this.maxLength stays the limit.
            int textLength = current.length();
            // Overflow case: with maxLength 4 and a paste giving "123456", this field keeps "1234"
            // and "56" is put in front of the next field's text.
            if (textLength > this.maxLength) {
                int selectionStart = current.getSelectionStart();

                current.setText(s.subSequence(0, this.maxLength));

                try {
                    EditText next = (EditText) current.focusSearch(View.FOCUS_RIGHT);
                    if (next != null) {
                        next.setText(s.subSequence(this.maxLength, textLength).toString() + next.getText().toString());
                        // The cursor follows into the next field only if it was past the limit and
                        // this field had focus; for limit 4 and length 6 it lands at offset 2,
                        // just after the moved text.
                        if (selectionStart > this.maxLength && hadFocus) {
                            next.setSelection(textLength - this.maxLength);
                        }
                    }
                } catch(ClassCastException e) {
                    e.printStackTrace();
                }

            } else {
                int selectionStart = current.getSelectionStart();
                // Focus advances only when the field is exactly full and had focus, and the cursor
                // is placed at the start of the next field.
                if (current != null && current.length() == this.maxLength && hadFocus) {
                    View next = current.focusSearch(View.FOCUS_RIGHT);
                    if (null != next) {
                        next.requestFocus();
                    }
                    if (next instanceof EditText) {
                        ((EditText) next).setSelection(0);
                    }
                }
            }

            // All three group lengths are checked on every change, so a change in any field can
            // turn the icon on or off.
            if (firstGroup != null && firstGroup.length() == 4
                    && secondGroup != null && secondGroup.length() == 2
                    && thirdGroup != null && thirdGroup.length() == 4) {
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.ic_check_pass);
            } else {
                statusIcon.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // noop
    }
}
