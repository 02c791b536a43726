package app.feed;

import android.view.View;

/**
 * Image button handler that opens the fragment's image picker.
 */
class CommentBackClickListener implements View.OnClickListener {
    final CommentFragment fragment;

    CommentBackClickListener(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.launchImagePicker();
    }
}
