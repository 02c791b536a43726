package com.synera.cards.client;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Turns the card details (text_rote) by 90 degrees once laid out, so they read along the card
 * image, which is shown turned the same way.
 */
class RotateLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    RotateLayoutListener(OnlineCardImageActivity onlineCardImageActivity) {
        this.activity = onlineCardImageActivity;
    }

    final OnlineCardImageActivity activity;

    @Override
    public void onGlobalLayout() {
        View view = activity.rotateView;
        // Runs once: the listener goes away before the view is turned.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        view.setRotation(90f);
    }
}
