package app.feed;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.cards.AppUtils;

/**
 * Shows CheckoutFragment's credit-use result: success confirms and closes checkout with
 * RESULT_OK (FinishResultListener), failure shows the server's message.
 */
class DialogResultHandler implements Observer<Object> {
    final CheckoutFragment host;

    DialogResultHandler(CheckoutFragment host) {
        this.host = host;
    }

    @Override
    public void onChanged(@Nullable Object o) {
        // A null bundle is the cleared state left by resetResult, so the dialog shows once
        // per result.
        Bundle bundle = (Bundle) o;
        if (bundle != null) {
            boolean status = bundle.getBoolean("status");
            String msg = bundle.getString("msg");
            if (status) {
                AppUtils.showDialogWithListener("Used credits successfully.", host.activity, new FinishResultListener(this));
            } else {
                AppUtils.showErrorDialog(msg, host.activity);
            }
            host.viewModel.resetResult();
        }
    }
}
