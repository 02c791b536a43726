package app.feed;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.synera.cards.client.models.CreditsPrice;

/**
 * Click handler for the "Credit Card" button of the CreditsFragment payment chooser.
 */
class CreditCardClickListener implements DialogInterface.OnClickListener {
    CreditCardClickListener(final CreditsFragment arg, final CreditsPrice arg_) {
        super();
        fragment = arg;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ProgressDialog progressDialog = CreditsFragment.progressDialog;
    }

    final CreditsFragment fragment;

}
