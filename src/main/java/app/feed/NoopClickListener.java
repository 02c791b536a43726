/*
 * Dialog button handler with an empty onClick, so the button only closes the dialog; the callbacks
 * argument is ignored.
 */
package app.feed;

import android.content.DialogInterface;

class NoopClickListener implements DialogInterface.OnClickListener {
    NoopClickListener(final PointFragment.UsePointCallbacks callbacks) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }

}
