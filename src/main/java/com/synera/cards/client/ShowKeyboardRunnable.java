package com.synera.cards.client;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Focuses the comment field and opens the soft keyboard for it.
 */
class ShowKeyboardRunnable implements Runnable {
    final TestCommentActivity activity;

    ShowKeyboardRunnable(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.commentText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.commentText, InputMethodManager.SHOW_IMPLICIT);
    }
}
