/*
 * Click handler that asks the view model reached through its handler's host to reload the cart.
 */
package app.feed;

import android.view.View;

class UpdateCartClickListener implements View.OnClickListener {

    final CartUpdateHandler host;

    UpdateCartClickListener(final CartUpdateHandler host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.host.viewModel.updateCart();
    }
}
