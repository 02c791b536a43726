/*
 * Dialog button handler that dismisses the dialog and then finishes the coupon activity, so
 * choosing it leaves the coupon screen.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class CouponDialogCloseListener implements DialogInterface.OnClickListener {
    CouponDialogCloseListener(CouponActivity couponActivity){
        this.activity = couponActivity;
    }
    final CouponActivity activity;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
