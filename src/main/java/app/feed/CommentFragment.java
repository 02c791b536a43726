/*
 * Comment tab for a card: lists the card's comments from the content provider, newest first, and
 * starts feed fetch tasks to refresh them. The layout, item layout, cursor and poster are set
 * before the base fragment builds its view, then the send and image buttons, adapter icon and
 * keyboard padding are wired up. When the base class reports changes, the adapter gets a freshly
 * queried cursor.
 */
package app.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.cards.AppUtils;
import app.cards.SoftKeyboardPadder;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.task.AddCommentTask;
import app.task.GetAppFeedsTask;

public class CommentFragment extends ChatBaseFragment {
    public static final int INITIAL_POSITION = 0;
    AddCommentTask commentTask;

    @Override
    public void notifyAdapterChanged() {
        // Same projection, filter and order as onCreateView: rows for this card id, leaving out
        // status 'D', sorted by created descending.
        Cursor c = context.getContentResolver().query(
                CardProvider.COMMENT_FEEDS_URI,
                new String[]{
                        "feed_id",
                        "detail",
                        "created",
                        "image_url"},
                "card_id like ? and status <> 'D'",
                new String[]{
                        cardId
                }, "created desc");
        // The new cursor replaces the adapter's before the list redraws.
        adapter.setCursor(c);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void startRefresh() {
        // Each task gets its own Bundle with the card id, a start offset of 0 and apps set to 1.
        Bundle params0 = new Bundle();
        params0.putString("card_id", cardId);
        params0.putLong("from", 0);
        params0.putInt("apps", 1);
        Log.d("mymy checktask", "update comment task");
        executeTask(params0, new GetAppFeedsTask(context, taskListener));
        Bundle params1 = new Bundle();
        params1.putString("card_id", cardId);
        params1.putLong("from", 0);
        params1.putInt("apps", 1);
        Log.d("mymy checktask", "update comment task");

        executeTask(params1, new GetAppFeedsTask(context, taskListener));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskName("TASK_COMMENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setLayoutRes(R.layout.fragment_mcomment);
        setItemLayout(R.layout.item_feeds_comment);
        Cursor c = context.getContentResolver().query(
                CardProvider.COMMENT_FEEDS_URI,
                new String[]{
                        "feed_id",
                        "detail",
                        "created",
                        "image_url"},
                "card_id like ? and status <> 'D'",
                new String[]{
                        cardId
                }, "created desc");
        // These must be set before super.onCreateView, which builds the view from them.
        setCursor(c);
        commentTask = new AddCommentTask(context, taskListener);
        setPoster(commentTask);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The buttons and recyclerView are only available after the base view exists.
        sendButton.setOnClickListener(new CardTabClickListener(this));
        addImageButton.setOnClickListener(new CommentBackClickListener(this));
        adapter.setIcon(null, R.drawable.app_comment_active);
        recyclerView.setAdapter(adapter);
        SoftKeyboardPadder keepPadder = new SoftKeyboardPadder(getActivity(), container);
        keepPadder.registerLayoutListener();
        // Only fetch comments when a network is available
        if (AppUtils.getNetworkType(getActivity()) != -1) {
            startRefresh();
        }
        return v;
    }

    @Override
    public void onRefresh() {
        startRefresh();
    }
}
