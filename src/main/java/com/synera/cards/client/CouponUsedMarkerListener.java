/*
 * Handles the click that closes the coupon success dialog, and marks the coupon as used on screen
 * when the activity's couponUsed flag is set.
 */
package com.synera.cards.client;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

class CouponUsedMarkerListener implements View.OnClickListener {
    CouponUsedMarkerListener(CouponActivity couponActivity, boolean couponUsed){
        this.activity = couponActivity;
        this.refreshAfterDismiss = couponUsed;
    }
    final CouponActivity activity;
    final boolean refreshAfterDismiss;
    @Override
    public void onClick(View view) {
        if(activity.couponUsed) {
            activity.statusImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_marker_used_coupon));
            ImageView feedImage = activity.feedImage;
            Drawable drawable = activity.feedImage.getDrawable();
            AppUtils.toGrayscale(drawable);
            feedImage.setImageDrawable(drawable);
        }
        // This flag is fixed when the listener is built, so whether the detail reloads is decided
        // then, not at click time. The dialog is dismissed last in both cases.
        if(refreshAfterDismiss) {
            activity.loadCouponDetail();
        }
        activity.successDialog.dismiss();
    }
}
