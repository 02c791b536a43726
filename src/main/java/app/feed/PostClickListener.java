/*
 * Each click creates a fresh PostSmsTask from the composer's context and task listener, installs
 * it with setPoster, then calls submitComment, which sends with that poster.
 */
package app.feed;

import android.view.View;

import app.task.PostSmsTask;

class PostClickListener implements View.OnClickListener {
    final MessageFragment composer;
    PostClickListener(MessageFragment composer) {
        this.composer = composer;
    }
    @Override
    public void onClick(View v) {
        composer.smsTask = new PostSmsTask(composer.context, composer.taskListener);
        composer.setPoster(composer.smsTask);

        composer.submitComment();
    }
}
