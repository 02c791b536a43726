package com.synera.cards.client.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Applies each animated height to the collapsing row.
 */
class RowHeightUpdateListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final DragAndSwipeListView list;
    final ViewGroup.LayoutParams lp;
    final View rowView;

    RowHeightUpdateListener(DragAndSwipeListView list, ViewGroup.LayoutParams lp, View rowView) {
        this.list = list;
        this.lp = lp;
        this.rowView = rowView;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        lp.height = (Integer) animation.getAnimatedValue();
        rowView.setLayoutParams(lp);
    }
}
