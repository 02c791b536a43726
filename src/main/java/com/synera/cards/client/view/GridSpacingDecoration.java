package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing between the cells of a grid of spanCount columns. The spacing is given in dp. With
 * includeEdge the outer edges get the same spacing as the gaps between cells.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int spanCount;
	private final int spacing;
	private final boolean includeEdge;

	public GridSpacingDecoration(Context context, int spanCount, int spacingDp, boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density);
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position < 0) {
			return;
		}
		int column = position % spanCount;

		if (includeEdge) {
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + 1) * spacing / spanCount;
			if (position < spanCount) {
				outRect.top = spacing;
			}
			outRect.bottom = spacing;
		} else {
			outRect.left = column * spacing / spanCount;
			outRect.right = spacing - (column + 1) * spacing / spanCount;
			if (position >= spanCount) {
				outRect.top = spacing;
			}
		}
	}
}
