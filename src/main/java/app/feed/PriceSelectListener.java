/*
 * LINE Pay button of CreditsFragment's payment chooser: it passes the chosen price to runPurchase,
 * the same path a LINE-only price takes without the chooser.
 */
package app.feed;

import android.content.DialogInterface;

import com.synera.cards.client.models.CreditsPrice;

class PriceSelectListener implements DialogInterface.OnClickListener {
    PriceSelectListener(final CreditsFragment arg, final CreditsPrice arg_) {
        super();
        fragment = arg;
        price = arg_;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        fragment.runPurchase(price);
    }

    final CreditsFragment fragment;

    final CreditsPrice price;
}
