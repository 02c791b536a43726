package app.feed;

import android.view.View;

import app.task.AddCommentTask;

class CardTabClickListener implements View.OnClickListener
{
	final CommentFragment fragment;

	CardTabClickListener(CommentFragment commentfragment)
	{
		fragment = commentfragment;
	}

	@Override
	public void onClick(View v)
	{
		// Each click creates a new task, stores it in commentTask and posts the composer through it.
		fragment.commentTask = new AddCommentTask(fragment.context, fragment.taskListener);
		fragment.setPoster(fragment.commentTask);
		fragment.submitComment();
	}
}
