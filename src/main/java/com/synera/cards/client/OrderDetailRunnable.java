/*
 * Runnable that, when run, calls refresh() on the OrderDetailActivity it was built with.
 */
package com.synera.cards.client;

class OrderDetailRunnable implements Runnable {
    final OrderDetailActivity activity;

    OrderDetailRunnable(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.refresh();
    }
}
