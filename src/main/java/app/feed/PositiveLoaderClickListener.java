/*
 * Dialog button handler that calls initLoader with id 2 and a CheckLoaderCallbacks for the
 * fragment's pendingTid with "1". If loader 2 already exists, initLoader reuses it instead of
 * restarting it.
 */
package app.feed;

import android.content.DialogInterface;

class PositiveLoaderClickListener implements DialogInterface.OnClickListener {
    PositiveLoaderClickListener(final PointFragment fragment) {
        super();
        owner = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.getLoaderManager().initLoader(2, null, owner.new CheckLoaderCallbacks(owner.pendingTid, "1"));
    }

    final PointFragment owner;

}
