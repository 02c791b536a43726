package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardConfirmListener implements DialogInterface.OnClickListener {
    final PhotoCardEdit edit;

    PhotoCardConfirmListener(PhotoCardEdit edit) {
        this.edit = edit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.edit.photoAdapter.notifyChanged();
        PhotoCardEdit.saveAndFinish(this.edit);
    }
}
