/*
 * Dialog button handler that ignores the dialog and button that fired it and hands its
 * PhotoCardEdit to the static discardCard.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardDeleteListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit edit;

    PhotoCardDeleteListener(PhotoCardEdit edit) {
        this.edit = edit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PhotoCardEdit.discardCard(this.edit);
    }
}
