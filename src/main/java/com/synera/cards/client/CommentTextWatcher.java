package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Send is possible while the comment has text or an image is picked.
 */
class CommentTextWatcher implements TextWatcher {
    final TestCommentActivity activity;

    CommentTextWatcher(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.sendButton.setEnabled(s.length() > 0 || activity.tempImagePath != null || activity.pendingImage != null);
    }
}
