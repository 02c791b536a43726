/*
 * Base list fragment that shows a card's feed rows from a Cursor in a MyRecyclerView wrapped in a
 * SwipeRefreshLayout. Subclasses set the layout, item layout, auto-refresh flag, task name and
 * cursor before calling onCreateView, which builds the FeedAdapter from those values. The fragment
 * owns the cursor given through setCursor: it closes the previous one on replacement and the
 * current one in onDestroy. toTimestamp is shared paging state, where -1 suppresses the refresh
 * spinner and subclasses use it as the fetch window end. The host activity must implement
 * CardInfoListener, which onAttach enforces.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.FeedAdapter;
import app.cards.AppUtils;
import app.config.ApiConfig;
import app.listener.CardInfoListener;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

public class FeedFragment2 extends TaskFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read from the "card_id" argument in onCreate; null if no arguments were set.
     */
    protected String cardId;
    protected MyRecyclerView recyclerView;
    protected FeedAdapter adapter;
    /**
     * Handed to the adapter only in onCreateView; later changeCursor calls made directly on the
     * adapter do not update this field.
     */
    private Cursor cursor;
    private String taskName = "FEED_TASK";
    protected float density = 0;
    private int layoutRes = R.layout.fragment_mfeed;
    private int itemLayoutRes = R.layout.item_feeds;
    private boolean autoRefresh = false;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Holds the empty-view text to restore when loading ends.
     */
    private String emptyMessage;
    private TextView emptyView;
    protected Context context;
    protected CardInfoListener listener;
    public long toTimestamp = 0;

    /**
     * Long press asks for confirmation, and "yes" reports the task name and the row's feed id to
     * the host through onTaskStatus; returning false leaves the long click unconsumed.
     */
    protected void setupItemLongClick() {

        recyclerView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(
                            AdapterView<?> adapterView,
                            View view,
                            int position,
                            long j) {

                        new AlertDialog.Builder(context)
                                .setMessage("Remove")
                                .setPositiveButton(
                                        AppUtils.getStringById(context, R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                String feed_id = (String) adapter.getItem(position);
                                                listener.onTaskStatus(taskName, feed_id);

                                            }
                                        })
                                .setNegativeButton(AppUtils.getStringById(context, R.string.no), null)
                                .show();
                        return false;
                    }
                });
    }

    public void scrollToOffsetFromEnd(int offset) {

        // Negative offsets are clamped, so -2 behaves like 0 and scrolls to the last item.
        if(offset<0)
            offset=0;


        if (recyclerView != null) {

            int index = recyclerView.getAdapter().getItemCount();

            if (index > 0) {
                // Example: 10 items with offset 3 scrolls to position 6.
                recyclerView.scrollToPosition(index - 1 - offset);
            }

        }
    }

    public void scrollToTop(){

        if (recyclerView != null) {

            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * The base only redraws; subclasses override this to requery and swap the cursor first.
     */
    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run before onCreateView for the adapter to receive the cursor.
     */
    protected void setCursor(Cursor cursor2) {
        if (cursor != null)
            cursor.close();
        cursor = cursor2;
    }

    /**
     * Only turns on the adapter's loading-more state; no data is fetched here.
     */
    public void refreshData() {
        adapter.setLoadingMore(true);
    }

    public void setAutoRefresh(boolean b) {
        autoRefresh = b;

    }

    public void setItemLayout(int resId) {
        itemLayoutRes = resId;
    }

    protected void setLayoutRes(int resId) {
        layoutRes = resId;
    }

    public void showLoading(boolean run) {
        Log.d("mymy oldString bool","yo" + run);
        // Does nothing until onCreateView has set swipeLayout.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(run);
            if (run) {
                String current = emptyView.getText().toString();
                // Skipping the loading text keeps repeated showLoading(true) calls from
                // overwriting the saved message with "loading".
                if (!current.equals(getString(R.string.loading)))
                    emptyMessage = current;
                Log.d("mymy oldString", emptyMessage);
                Log.d("mymy String", "Loading");
                emptyView.setText(getString(R.string.loading));
            } else {
                // Falls back to no_feed when no message was saved.
                if (emptyMessage == null)
                    emptyMessage = getString(R.string.no_feed);
                Log.d("mymy String", emptyMessage);
                emptyView.setText(emptyMessage);
            }
        }
    }

    protected void setTaskName(String name) {
        taskName = name;
    }

    /**
     * Shows the spinner only; fetching is left to subclasses, and swipeLayout must already exist.
     */
    protected void startRefresh() {
        if (toTimestamp != -1) {
            swipeLayout.setRefreshing(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (CardInfoListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the host activity.
            throw new ClassCastException(activity.toString() + " must implements CardInformationInterface");
        }
        if (activity instanceof CardHomeActivity) {
            CardHomeActivity cardHomeActivity = (CardHomeActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // context stays null until onCreate, so the methods that use it must run after it.
        context = getActivity();
        density = context.getResources().getDisplayMetrics().density;
        Bundle arguments = getArguments();
        if (arguments != null) {
            cardId = arguments.getString("card_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(layoutRes, viewGroup, false);
        swipeLayout = inflate.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeLayout.setColorSchemeResources(R.color.accent, R.color.accent, R.color.accent, android.R.color.white);
        swipeLayout.setOnRefreshListener(this);
        recyclerView = inflate.findViewById(R.id.feedlist);
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);
        FeedAdapter feedAdapter = new FeedAdapter(getActivity());
        // Image URLs are the base URL followed by three %s placeholders.
        String format = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
        feedAdapter.setAutoRefresh(autoRefresh);
        feedAdapter.setImageUrlFormat(format);
        feedAdapter.changeCursor(cursor);
        feedAdapter.setItemLayouts(new Integer[]{itemLayoutRes});
        adapter = feedAdapter;
        emptyView = inflate.findViewById(R.id.feed_empty);
        // The layout's initial empty text becomes the first saved message.
        emptyMessage = emptyView.getText().toString();
        adapter.setEmptyView(emptyView);

        // Default row click opens the full-screen image; subclasses may replace it after this
        // call.
        recyclerView.setOnItemClickListener(new ImageClickListener(this));
        setupItemLongClick();
        return inflate;
    }

    @Override
    public void onRefresh() {
        Log.d("mymy setRef onrefresh","all");
        adapter.setLoadingMore(false);
        showLoading(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing and nulling prevents a second close of the same cursor.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
