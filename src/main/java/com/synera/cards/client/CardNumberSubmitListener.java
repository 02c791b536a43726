package com.synera.cards.client;

import android.view.View;

import com.synera.cards.yaowarat.R;

/**
 * Validates the ID and card-number fields, then starts the loader that submits them.
 */
class CardNumberSubmitListener implements View.OnClickListener {
    CardNumberSubmitListener(RewardActivity rewardActivity){
        this.activity = rewardActivity;
    }
    final RewardActivity activity;
    @Override
    public void onClick(View view) {
        // The ID must be exactly 13 characters; otherwise the ID field shows an error.
        if(activity.idInput.getInputText() !=null &&
                !activity.idInput.getInputText().isEmpty() &&
                activity.idInput.getInputText().length() == 13) {
            // The card fields must hold 4, 2 and 4 characters, or the card error indicator is
            // shown.
            if (activity.cardFirstInput.length() == 4 && activity.cardMiddleInput.length() == 2 && activity.cardLastInput.length() == 4) {
                // For example, "1234", "56" and "7890" give "1234-56xx-xxxx-7890".
                String maskedCard = String.format("%s-%sxx-xxxx-%s", activity.cardFirstInput.getText().toString(), activity.cardMiddleInput.getText().toString(), activity.cardLastInput.getText().toString());
                // These are filled in before initLoader so they are already set when the loader
                // callbacks run.
                activity.loaderCallbacks.idNumber = activity.idInput.getInputText();
                activity.loaderCallbacks.maskedCardNumber = maskedCard;
                activity.cardDialog.dismiss();
                activity.createProgress();
                // If a loader with id 3 already exists, initLoader reuses it instead of starting a
                // new one.
                activity.getSupportLoaderManager().initLoader(3, null, activity.loaderCallbacks);
            } else {
                activity.cardErrorIndicator.setVisibility(View.VISIBLE);
                activity.cardErrorIndicator.setImageResource(R.drawable.indicator_input_error);
            }
        }else{
            activity.idInput.setError("Invalid input");
        }
    }
}
