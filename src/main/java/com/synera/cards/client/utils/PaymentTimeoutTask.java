/*
 * Timeout callback posted by sendPurchaseSms: if the payment is still waiting, it closes progress,
 * alerts the user and unregisters the receiver, else it does nothing.
 */
package com.synera.cards.client.utils;

import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

class PaymentTimeoutTask implements Runnable {

  final PaymentProcess owner;

  PaymentTimeoutTask  (PaymentProcess owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.waiting) {
      owner.dismisProgress();
      AppUtils.showErrorDialog(owner.activity.getString(R.string.alert_waiting_payment), owner.activity);
      // No failure is reported to the server or listener on timeout.
      owner.unregisterSmsReceiver();
    }
  }

}
