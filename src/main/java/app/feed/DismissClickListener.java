/*
 * Dismisses the owning PointFragment's useDialog on click; the dialog must be set by then.
 */
package app.feed;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    DismissClickListener(final PointFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void onClick(final View view) {
        owner.useDialog.dismiss();
    }

    final PointFragment owner;

}
