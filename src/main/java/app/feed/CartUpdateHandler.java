package app.feed;

import android.view.View;

import androidx.lifecycle.Observer;

import app.cards.AppUtils;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.yaowarat.R;

/**
 * CheckoutFragment's error observer: a cart error shows the network message with a RETRY that
 * reloads the cart. Codes -2 and 201 show nothing; resetError keeps the same error from showing
 * again when LiveData redelivers it.
 */
class CartUpdateHandler implements Observer<ResultResponse> {
    final CheckoutFragment host;

    CartUpdateHandler(CheckoutFragment host) {
        this.host = host;
    }

    @Override
    public void onChanged(ResultResponse resultError) {
        if (resultError != null && resultError.code != -2 && resultError.code != 201) {
            View logLayout = host.getActivity().findViewById(android.R.id.content);
            String msg = host.getString(R.string.MSG_NETWORK_ERROR);
            host.snackbar = AppUtils.showSnackbarWithAction(logLayout, msg, "RETRY", new UpdateCartClickListener(this));
            host.viewModel.resetError();
        }
    }
}
