/*
 * Dialog button handler that opens the coupon activity's web view and then dismisses the dialog it
 * was pressed in.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class CouponDialogConfirmListener  implements DialogInterface.OnClickListener {
    CouponDialogConfirmListener(CouponActivity couponActivity){
        this.activity = couponActivity;
    }
    final CouponActivity activity;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openWebView();
        dialog.dismiss();
    }
}
