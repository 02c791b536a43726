/*
 * Checks the redeem dialog's ID and partial card number and, when both pass, starts the pending
 * redeem load.
 */
package com.synera.cards.client;

import android.view.View;

import com.synera.cards.yaowarat.R;

class CardNumberSubmitListener implements View.OnClickListener {
    CardNumberSubmitListener(RewardActivity rewardActivity){
        this.activity = rewardActivity;
    }
    final RewardActivity activity;
    @Override
    public void onClick(View view) {
        // The raw ID must be exactly 13 characters long; any other length, or null, puts an error
        // on the field.
        if(activity.thaiIdInput.getRawText() !=null &&
                !activity.thaiIdInput.getRawText().isEmpty() &&
                activity.thaiIdInput.getRawText().length() == 13) {
            if (activity.creditFirst.length() == 4 && activity.creditSecond.length() == 2 && activity.creditThird.length() == 4) {
                // Only the first 4, middle 2 and last 4 digits are kept. For example, 1234, 56 and
                // 7890 give 1234-56xx-xxxx-7890.
                String maskedCard = String.format("%s-%sxx-xxxx-%s", activity.creditFirst.getText().toString(), activity.creditSecond.getText().toString(), activity.creditThird.getText().toString());
                activity.pendingRedeem.requestToken = activity.thaiIdInput.getRawText();
                activity.pendingRedeem.requestSecret = maskedCard;
                activity.addInDialog.dismiss();
                activity.createProgress();
                // The progress is shown before the load begins. If a loader with id 3 already
                // exists, initLoader reuses it rather than starting a new one.
                activity.getSupportLoaderManager().initLoader(3, null, activity.pendingRedeem);
            } else {
                activity.icCreditPass.setVisibility(View.VISIBLE);
                activity.icCreditPass.setImageResource(R.drawable.indicator_input_error);
            }
        }else{
            activity.thaiIdInput.setError("Invalid input");
        }
    }
}
