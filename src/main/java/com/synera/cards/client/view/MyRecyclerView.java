package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list with ListView-style row listeners and an empty view. Adapters that bind their
 * own row clicks implement CardItemClickHost and get the item click listener handed on; for other
 * adapters a tap on a row calls the listener with the row and its position.
 */
public class MyRecyclerView extends RecyclerView {

    /**
     * Adapters that attach the item click listener to their rows themselves.
     */
    public interface CardItemClickHost {
        default void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            setItemClickListener(listener);
        }

        default void setItemClickListener(AdapterView.OnItemClickListener listener) {
        }
    }

    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private OnClickListener headerClickListener;
    private View emptyView;
    private View loadingView;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public MyRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (itemClickListener != null && !(getAdapter() instanceof CardItemClickHost)) {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getChildAdapterPosition(v);
                            if (position != NO_POSITION && itemClickListener != null) {
                                itemClickListener.onItemClick(null, v, position, getAdapter().getItemId(position));
                            }
                        }
                    });
                }
                if (itemLongClickListener != null) {
                    view.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int position = getChildAdapterPosition(v);
                            return position != NO_POSITION && itemLongClickListener != null
                                    && itemLongClickListener.onItemLongClick(null, v, position, getAdapter().getItemId(position));
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        if (getAdapter() instanceof CardItemClickHost) {
            ((CardItemClickHost) getAdapter()).setOnItemClickListener(listener);
        }
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setHeaderClickListener(OnClickListener listener) {
        headerClickListener = listener;
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    public void setLoadingView(View view) {
        loadingView = view;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
            if (adapter instanceof CardItemClickHost && itemClickListener != null) {
                ((CardItemClickHost) adapter).setOnItemClickListener(itemClickListener);
            }
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }
}
