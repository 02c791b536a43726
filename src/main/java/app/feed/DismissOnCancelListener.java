/*
 * Closes a dialog when it is cancelled; the CreditsFragment argument is not kept.
 */
package app.feed;

import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    DismissOnCancelListener(final CreditsFragment arg) {
        super();
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }

}
