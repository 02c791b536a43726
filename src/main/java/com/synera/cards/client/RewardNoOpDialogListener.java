/*
 * Dialog button handler whose body only returns; the reward activity argument is not stored.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class RewardNoOpDialogListener implements DialogInterface.OnClickListener {
    RewardNoOpDialogListener(RewardActivity rewardActivity){
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }
}
