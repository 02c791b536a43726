package app.feed;

import android.content.DialogInterface;
import android.content.Intent;

import com.synera.cards.client.CreditCardActivity;
import com.synera.cards.client.models.CreditsPrice;

/**
 * Click handler for the "Credit Card" button of the CreditsFragment payment chooser: pays the
 * package on the card screen.
 */
class CreditCardClickListener implements DialogInterface.OnClickListener {
    CreditCardClickListener(final CreditsFragment arg, final CreditsPrice arg_) {
        super();
        fragment = arg;
        price = arg_;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(fragment.getContext(), CreditCardActivity.class);
        // Omise amounts are in the currency's smallest unit (satang for THB).
        intent.putExtra("OmiseActivity.amount", Math.round(price.price * 100));
        intent.putExtra("OmiseActivity.currency", price.currency);
        fragment.startActivityForResult(intent, 300);
    }

    final CreditsFragment fragment;

    final CreditsPrice price;

}
