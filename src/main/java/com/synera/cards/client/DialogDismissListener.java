/*
 * Dialog button handler that only dismisses the dialog; the coupon activity passed to the
 * constructor is not kept.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    DialogDismissListener(CouponActivity couponActivity){
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
