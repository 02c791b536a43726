/*
 * Keeps the view with ID create_bar inside the scrolling content in step with the app bar. Each
 * time an AppBarLayout moves, the bar's vertical translation is recomputed from the app bar's Y
 * position.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.synera.cards.yaowarat.R;

@SuppressWarnings("unused")
public class DrawerLayoutBehavior extends AppBarLayout.ScrollingViewBehavior {

	public DrawerLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child,
			View dependency) {
		return dependency instanceof AppBarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
			View dependency) {
		super.onDependentViewChanged(parent, child, dependency);
		if (dependency instanceof AppBarLayout) {
			View actionbar = child.findViewById(R.id.create_bar);
			int dependHeight = ViewCompat.getMeasuredHeightAndState(dependency);
			float dependTransY = ViewCompat.getY(dependency);
			if (actionbar != null) {
				int abHeight = ViewCompat.getMeasuredHeightAndState(actionbar);
				float abTop = ViewCompat.getY(actionbar);
				// Uses -y / appBarHeight * barHeight * 3 - barHeight. With app bar height 200, bar
				// height 100 and app bar Y -50, that is 75 - 100 = -25; at Y 0 it is -100.
				ViewCompat.setTranslationY(actionbar, -dependTransY / dependHeight * abHeight * 3 - abHeight);

			}
		}
		return true;
	}
}
