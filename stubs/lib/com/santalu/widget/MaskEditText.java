// Stand-in for santalu's MaskEditText (com.santalu:mask-edittext, served on no registry here): an
// EditText that lays its text out on a mask as the user types. In the mask, each '#' takes one
// typed letter or digit and every other character is shown as it stands. The mask comes from
// the layout attribute met_mask (or setMask); getRawText() gives the typed characters alone.
package com.santalu.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaskEditText extends AppCompatEditText {

    private String mask;
    private boolean formatting;

    public MaskEditText(Context context) {
        this(context, null);
    }

    public MaskEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaskEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("met_mask".equals(attrs.getAttributeName(i))) {
                    mask = attrs.getAttributeValue(i);
                }
            }
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask == null || mask.isEmpty()) {
                    return;
                }
                String masked = applyMask(typedCharacters(s.toString()));
                if (!masked.contentEquals(s)) {
                    formatting = true;
                    s.replace(0, s.length(), masked);
                    formatting = false;
                }
            }
        });
    }

    public void setMask(String mask) {
        this.mask = mask;
        setText(getText());
    }

    /** The typed characters without the mask's own characters; null when there is no text. */
    public String getRawText() {
        Editable text = getText();
        if (text == null) {
            return null;
        }
        // the mask's own characters are not letters or digits (an input type's filter may have dropped them already)
        return mask == null || mask.isEmpty() ? text.toString() : typedCharacters(text.toString());
    }

    private static String typedCharacters(String text) {
        StringBuilder typed = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                typed.append(c);
            }
        }
        return typed.toString();
    }

    /** Places the typed characters on the mask; stops where they run out or the mask ends. */
    private String applyMask(String typed) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < typed.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#') {
                out.append(typed.charAt(next++));
            } else {
                out.append(m);
            }
        }
        return out.toString();
    }
}
