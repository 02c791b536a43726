/*
 * Snackbar retry action that reruns the host fragment's refresh, reloading its orders.
 */
package app.feed;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final OrderFragment host;

    RetryClickListener(final OrderFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.onRefresh();
    }
}
