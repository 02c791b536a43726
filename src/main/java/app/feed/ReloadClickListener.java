/*
 * Click handler that asks the owning fragment's view model to reload the order, passing the
 * fragment's context and the flag "true".
 */
package app.feed;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {

    final ReloadOwner owner;

    ReloadClickListener(ReloadOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.fragment.viewModel.reloadOrder(this.owner.fragment.getContext(), "true");
    }
}
