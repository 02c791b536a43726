package com.synera.cards.client;

import android.os.Bundle;
import android.view.View;

/**
 * Posts the typed comment through loader 2 (FeedCardsLoader), which also sends the picked image.
 */
class SendClickListener implements View.OnClickListener {
    final TestCommentActivity activity;

    SendClickListener(TestCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        args.putString("pid", activity.postId);
        args.putString("msg", activity.commentText.getText().toString());
        activity.getSupportLoaderManager().restartLoader(2, args, activity);
    }
}
