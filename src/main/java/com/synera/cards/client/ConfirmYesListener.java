package com.synera.cards.client;

import android.content.DialogInterface;

/**
 * "Yes" on the redeem confirmation: shows the progress and starts the redeem request (loader 3)
 * for the reward kept in pendingRedeem.
 */
class ConfirmYesListener implements DialogInterface.OnClickListener {
    ConfirmYesListener(RewardActivity rewardActivity) {
        this.activity = rewardActivity;
    }

    final RewardActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createProgress();
        activity.getSupportLoaderManager().initLoader(3, null, activity.pendingRedeem);
    }
}
