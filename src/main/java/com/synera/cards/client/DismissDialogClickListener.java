/*
 * Click handler that dismisses the reward activity's redeem dialog, which must already exist when
 * clicked.
 */
package com.synera.cards.client;

import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
    DismissDialogClickListener(RewardActivity thisActivity){
        this.activity = thisActivity;
    }
    final RewardActivity activity;
    @Override
    public void onClick(View view) {
        activity.redeemDialog.dismiss();
    }
}
