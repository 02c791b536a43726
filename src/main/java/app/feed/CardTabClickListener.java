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
		// Each click creates a new task for the fragment's card and stores it in commentAdapter
		// before starting it.
		fragment.commentAdapter = new AddCommentTask(fragment.context, fragment.cardId);
		fragment.startTask(fragment.commentAdapter);
		fragment.onTaskStarted();
	}
}
