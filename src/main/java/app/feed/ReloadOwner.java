package app.feed;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.synera.cards.client.models.ResultResponse;

import app.cards.AppUtils;

/**
 * Shows OrderDetailFragment's load errors in a snackbar whose RETRY reloads the order
 * (ReloadClickListener).
 */
class ReloadOwner implements Observer<Object> {
    final OrderDetailFragment fragment;

    ReloadOwner(OrderDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(@Nullable Object o) {
        ResultResponse resultResponse = (ResultResponse) o;
        // Code -2 never shows a snackbar. The error is reset right after it is shown, so the
        // same value is not shown again when observation restarts.
        if (resultResponse != null && resultResponse.code != -2) {
            View.OnClickListener retryAction = new ReloadClickListener(this);
            AppUtils.showSnackbarWithAction(fragment.rootView, resultResponse.msg, "RETRY", retryAction);
            fragment.viewModel.resetError();
        }
    }
}
