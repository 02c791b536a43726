package com.synera.cards.client.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Behavior of the card home's bottom bar (create_bar): it slides down out of sight while the
 * content scrolls up, and back while it scrolls down.
 */
public class HomeScrollingBehavior extends CoordinatorLayout.Behavior<View> {

	public HomeScrollingBehavior() {
		super();
	}

	@Override
	public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
			@NonNull View directTargetChild, @NonNull View target, int axes, int type) {
		return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
	}

	@Override
	public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
			@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
		// The bar moves by the scrolled distance, between fully shown (0) and fully hidden (its
		// height).
		float translation = Math.max(0f, Math.min(child.getHeight(), child.getTranslationY() + dy));
		child.setTranslationY(translation);
	}
}
