/*
 * Ends a row collapse started by animateDismiss. It decrements the list's shared animating count
 * under its lock. Only the listener whose end brings that count to zero does the rest. That
 * listener creates DeletedItems for all queued dismissals and shows the undo popup with an
 * auto-hide message tagged with the current dismissToken. It then restores the alpha, translation
 * and layout height of every queued row and clears the queue.
 */
package com.synera.cards.client.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.synera.cards.yaowarat.R;

import java.util.Objects;

class SwipeCompleteListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    /**
     * Layout height saved before the collapse; it is written back to every queued row once all
     * animations are done.
     */
    final int height;
    final DragAndSwipeListView list;
    final View view;

    SwipeCompleteListener(final DragAndSwipeListView list,
                          final View view, final int originalHeight) {
        this.list = list;
        this.view = view;
        height = originalHeight;
    }

    @Override
    public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
        final boolean complete;
        synchronized (list.lock) {
            --list.animatingCount;
            list.animatingViews.remove(view);
            complete = list.animatingCount == 0;
        }
        if (complete) {
            // All animation complete. Dismiss list rows.
            for (final DragAndSwipeListView.PendingDismissal pendingDismissal : list.pendingDismissals) {
                // In undo mode 1, earlier items are dropped before each new one is added. Example:
                // rows 7 and 3 finish together, and the set yields 7 first. Its item is cleared
                // when 3 is processed, leaving one item.
                if (list.undoMode == 1) {
                    // only the newest item stays undoable
                    for (final DragAndSwipeListView.DeletedItem pendingItem : list.pendingItems) {
                        Objects.requireNonNull(pendingItem);
                    }
                    list.pendingItems.clear();
                }
                final DragAndSwipeListView.DeletedItem pendingItem = list.dismissCallback
                        .createDeletedItem(list, pendingDismissal.position);
                list.pendingItems.add(pendingItem);
                ++list.dismissToken;
            }
            // display undo
            if (!list.pendingItems.isEmpty()) {
                DragAndSwipeListView.updateMessage(list);
                DragAndSwipeListView.updateUndoButton(list);
                final float pixels = list.getResources().getDimension(
                        R.dimen.elv_undo_bottom_offset);
                // Width is the smaller of 400 dp and 90% of the list. At density 2.625 and list
                // width 1080 px, that is min(1050, 972) = 972 px.
                list.undoPopup
                        .setWidth((int) Math.min(400f * list.density,
                                list.getWidth() * 0.9f));
                list.undoPopup.showAtLocation(list, Gravity.BOTTOM
                        | Gravity.CENTER_HORIZONTAL, 0, (int) pixels);
                // The message's what is the token after all increments above, so a later swipe or
                // undo click makes this message do nothing.
                if (list.autoHideEnabled) {
                    list.undoHandler.sendMessageDelayed(list.undoHandler
                            .obtainMessage(list.dismissToken),
                            list.autoHideDelay);
                }
            }

            for (final DragAndSwipeListView.PendingDismissal pendingDismissal : list.pendingDismissals) {
                // Reset view presentation
                final boolean needsProxy = com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY;
                if (needsProxy) {
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(pendingDismissal.animatedView)
                            .setAlpha(1f);
                } else {
                    pendingDismissal.animatedView.setAlpha(1f);
                }
                if (needsProxy) {
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(pendingDismissal.animatedView)
                            .setTranslationX(0f);
                } else {
                    pendingDismissal.animatedView.setTranslationX(0f);
                }
                final ViewGroup.LayoutParams lp = pendingDismissal.rowView
                        .getLayoutParams();
                lp.height = height;
                pendingDismissal.rowView.setLayoutParams(lp);
            }

            list.pendingDismissals.clear();
        }
    }
}
