package com.synera.cards.client;

import android.content.DialogInterface;

/**
 * Cancel button of a dialog: only closes the dialog.
 */
public class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
