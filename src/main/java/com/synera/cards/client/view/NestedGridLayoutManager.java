package com.synera.cards.client.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid of a list that sits inside a NestedScrollView (the outer view scrolls while the list's own
 * nested scrolling is off).
 */
public class NestedGridLayoutManager extends GridLayoutManager {

    public NestedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
