package com.synera.cards.client;

import android.content.Intent;
import android.view.View;

import com.synera.imagepickercropper.PickActivity;

/**
 * Opens the image picker; the picked image comes back to onActivityResult under request code 3473.
 */
class AddImageClickListener implements View.OnClickListener {
    final TestCommentActivity activity;

    AddImageClickListener(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, PickActivity.class), 3473);
    }
}
