/*
 * On click, shows the coupon activity's progress indicator, then calls fetchCoupon with false, so
 * progress is visible before the fetch starts.
 */
package com.synera.cards.client;

import android.view.View;

class CouponActionClickListener implements View.OnClickListener {
    CouponActionClickListener(CouponActivity couponActivity){
        this.activity = couponActivity;
    }
    final CouponActivity activity;
    @Override
    public void onClick(View view) {
        activity.showProgress();
        activity.fetchCoupon(false);
    }
}
