/*
 * Snackbar retry action that asks the order history fragment's view model to reload orders with
 * its context.
 */
package app.feed;

import android.view.View;

class RetryClickListener3 implements View.OnClickListener {
    final OrderHistoryFragment fragment;

    RetryClickListener3(OrderHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.viewModel.reloadOrderHistory(fragment.getContext());
    }
}
