package app.feed;

import android.view.View;

/**
 * Back button handler that delegates to the fragment's goBack.
 */
class CommentBackClickListener implements View.OnClickListener {
    final CommentFragment fragment;

    CommentBackClickListener(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.goBack();
    }
}
