package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the bind button enabled only while a plastic code is typed in.
 */
class PlasticCodeWatcher implements TextWatcher {
    PlasticCodeWatcher(BindPlasticActivity bindPlasticActivity) {
        this.activity = bindPlasticActivity;
    }

    final BindPlasticActivity activity;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.bindButton.setEnabled(s.toString().trim().length() > 0);
    }
}
