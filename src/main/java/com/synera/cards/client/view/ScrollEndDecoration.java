package com.synera.cards.client.view;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollEndDecoration extends RecyclerView.ItemDecoration {
	ScrollEndListener listener;

	@Override
	public void onDrawOver(final Canvas c, final RecyclerView parent,
			final RecyclerView.State state) {
		// This check runs on every draw. An empty list reports nothing. "At end" requires the
		// adapter's last item to be the last child, with its bottom no lower than
		// parent.getHeight().
		if (parent.getChildCount() > 0) {
			final View lastChild = parent.getChildAt(parent.getChildCount() - 1);
			if (parent.getChildAdapterPosition(lastChild) == parent
					.getAdapter().getItemCount() - 1) {
				if (lastChild.getBottom() <= parent.getHeight()) {
					this.listener.onAtEnd();
				} else {
					this.listener.onNotAtEnd();
				}
			} else {
				this.listener.onNotAtEnd();
			}
		}
		super.onDrawOver(c, parent, state);
	}

	public ScrollEndDecoration(final ScrollEndListener listener) {
		this.listener = listener;
	}

	public interface ScrollEndListener {

		void onNotAtEnd();

		void onAtEnd();

	}
}
