/*
 * Closes the online card image screen on click and sets its exit animation, which has to come
 * right after finish to apply to this transition.
 */
package com.synera.cards.client;

import android.view.View;

import com.synera.cards.yaowarat.R;

class CloseImageClickListener implements View.OnClickListener {
    CloseImageClickListener(OnlineCardImageActivity onlineCardImageActivity){
        this.activity = onlineCardImageActivity;
    }
    final OnlineCardImageActivity activity;
    @Override
    public void onClick(View view) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }
}
