/*
 * Button of the used-credits success dialog: it sets RESULT_OK with an empty Intent on the
 * checkout activity and finishes it. It reaches the activity through the observer's fragment,
 * which must already be attached.
 */
package app.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ResultOnClickListener implements DialogInterface.OnClickListener {
    final ReviewCheckoutFragment.UsedCreditsObserver owner;

    ResultOnClickListener(final ReviewCheckoutFragment.UsedCreditsObserver arg) {
        super();
        owner = arg;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent data = new Intent();
        owner.fragment.activity.setResult(Activity.RESULT_OK, data);

        owner.fragment.activity.finish();
    }

}
