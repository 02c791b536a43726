/*
 * Dialog button handler with an empty body; the reward activity argument is not kept.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardDialogIgnoreListener implements DialogInterface.OnClickListener {
    RewardDialogIgnoreListener(RewardActivity rewardActivity){
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
