/*
 * Dialog button handler that ignores which button fired it, calls markAllDirty on the editor's
 * photo adapter and only then hands the editor to the static saveCard.
 */
package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardConfirmListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit edit;

    PhotoCardConfirmListener(PhotoCardEdit edit) {
        this.edit = edit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.edit.photoAdapter.markAllDirty();
        PhotoCardEdit.saveCard(this.edit);
    }
}
