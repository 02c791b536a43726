/*
 * Joins the two phases of a swipe dismissal. When the swiped view's slide-out ends, this listener
 * starts the row collapse through animateDismiss with the same views and position.
 */
package com.synera.cards.client.view;

import android.view.View;

class SwipeOutListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final DragAndSwipeListView list;
    final View fromView;
    final View toView;
    final int position;

    SwipeOutListener(DragAndSwipeListView list, View fromView, View toView,
                     int position) {
        this.list = list;
        this.fromView = fromView;
        this.toView = toView;
        this.position = position;
    }

    @Override
    public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
        DragAndSwipeListView.animateDismiss(list, fromView, toView, position);
    }
}
