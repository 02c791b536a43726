/*
 * On click, shows the loading state, clears the fragment's loading flag, then reloads branches
 * from its current offset with a null second argument.
 */
package app.feed;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final BranchListFragment fragment;
    RefreshClickListener(BranchListFragment composer) {
        this.fragment = composer;
    }

    @Override
    public void onClick(View v) {
        fragment.showLoading();
        fragment.loading = false;
        fragment.loadBranches(fragment.offset, null);
    }
}
