/*
 * Help-desk chat list for one card, kept in a single static instance that is reused while the card
 * id matches. Messages come from the provider's message table oldest first and are shown stacked
 * from the end, with item types "M" and "C". Fetches go through CheckMessageTask with toTimestamp,
 * and the loading flag blocks overlapping fetches until notifyAdapterChanged clears it. An initial
 * string from the arguments is prefilled and sent once when the view is created, while a reused
 * instance defers its reload through pendingLoad until loadPendingIfNeeded runs.
 */
package app.feed;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.FeedAdapter;
import app.cards.AppUtils;
import app.task.CheckMessageTask;
import app.task.PostSmsTask;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

public class MessageFragment extends ChatBaseFragment {
    private static MessageFragment instance = null;

    private String initString = null;
    /**
     * Stays true until a fetch runs with a nonzero toTimestamp; while true, every update scrolls
     * to the bottom.
     */
    private boolean firstLoad = true;
    private boolean pendingLoad = false;
    private boolean loading = false;

    PostSmsTask smsTask;


    public static void clearInstance() {
        instance = null;
    }

    public static MessageFragment newInstance(String cardId, String initString) {
        // A new fragment is built when none exists or the card id differs; for the same card, the
        // instance keeps its state, takes the new string, marks a pending reload and clears
        // loading so that reload is not blocked.
        if (instance == null || (!cardId.contentEquals(instance.cardId))) {
            instance = new MessageFragment();
            Bundle args = new Bundle();
            args.putString("card_id", cardId);
            args.putString("initstring", initString);
            instance.setArguments(args);
        } else {
            instance.initString = initString;
            if (instance.getArguments() != null)
                instance.getArguments().putString("initstring", initString);
            instance.pendingLoad = true;
            instance.loading = false;
        }
        return instance;
    }

    @Override
    public void notifyAdapterChanged() {
        Cursor cursor2 = context.getContentResolver().query(CardProvider.MSGS_URI,
                new String[]{"msg_id",
                        "msg",
                        "timestamp",
                        "image",
                        "usertype"},
                "card_id like ? and status <> 'D'",
                new String[]{cardId},
                "timestamp asc");
        Log.d("mymy CardHome mHelpDesk refresh", cursor2.getCount() + ";");
        // Read before the cursor swap, so both values describe the old list.
        int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int itemCount = recyclerView.getAdapter().getItemCount();
        adapter.changeCursor(cursor2);
        adapter.notifyDataSetChanged();
        loading = false;

        // Example: 20 old items with row 19 visible differ by 1, so it jumps to the bottom; with
        // row 10 visible the offset is 10, so a new count of 22 scrolls to position 11.
        if ((firstLoad) || ((itemCount - lastVisible) < 2)) {
            scrollToOffsetFromEnd(0);
        } else {
            if (itemCount > lastVisible) {
                scrollToOffsetFromEnd(itemCount - lastVisible);
            }
        }
    }

    @Override
    protected void startRefresh() {
        Log.d("mymy update task", toTimestamp + ";");
        // This override does not call super, so no swipe spinner starts; any nonzero toTimestamp
        // ends first-load scrolling.
        if ((toTimestamp != -1) && (!loading)) {
            if (toTimestamp != 0)
                firstLoad = false;
            loading = true;
            Bundle bundle = new Bundle();
            bundle.putString("card_id", cardId);
            bundle.putLong("to", toTimestamp);
            executeTask(bundle, new CheckMessageTask(context, taskListener));
        } else {

            // Also reached while a fetch is in flight, which only hides the loading state.
            showLoading(false);
        }
    }

    public void loadPendingIfNeeded() {
        if (pendingLoad) {
            pendingLoad = false;
            startRefresh();
        }
    }

    @Override
    protected void setupItemLongClick() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTaskName("TASK_HELPDESK");
        setRetainInstance(false);
        // The string is read from arguments only on a fresh create, not when state is being
        // restored.
        if (bundle == null) {
            Bundle arguments = getArguments();
            if (arguments != null)
                initString = arguments.getString("initstring");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The cursor is set before super.onCreateView so the base adapter receives it.
        Cursor cursor2 = context.getContentResolver().query(CardProvider.MSGS_URI,
                new String[]{"msg_id",
                        "msg",
                        "timestamp",
                        "image",
                        "usertype"},
                "card_id like ? and status <> 'D'",
                new String[]{cardId},
                "timestamp asc");
        setCursor(cursor2);

        setLayoutRes(R.layout.fragment_mhelpdesk);
        smsTask = new PostSmsTask(context, taskListener);

        setPoster(smsTask);
        View rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        LinearLayoutManager ll = (LinearLayoutManager) recyclerView.getLayoutManager();

        sendButton.setOnClickListener(new PostClickListener(this));
        addImageButton.setOnClickListener(new PickImageClickListener(this));
        if (initString != null) {
            // prefill the message input and send it right away
            commentText.setText(initString);
            // Cleared so this prefilled message is sent only once.
            initString = null;
            smsTask = new PostSmsTask(context, taskListener);
            setPoster(smsTask);
            submitComment();
        }
        // The reversed adapter together with stackFromEnd keeps the newest messages at the bottom.
        adapter.setReversed(true);
        ll.setStackFromEnd(true);
        adapter.setItemCallback(new FeedAdapter.ItemCallback() {

            @Override
            public void onLoadMore() {
                startRefresh();
            }

            @Override
            public View onBindItemView(int i, String str, View view) {
                return view;
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setCardInfo(listener.getCardIconUrl(), R.drawable.app_comment_active);
        // Unlike the base format, no base URL is prefixed here.
        adapter.setImageUrlFormat("%s?token=%s&uuid=%s");

        // The type and layout arrays are listed in matching order, "M" first and "C" second.
        adapter.setItemTypes(new String[]{"M", "C"});
        adapter.setItemLayouts(new Integer[]{R.layout.item_helpdesk_m, R.layout.item_helpdesk_c});


        if (AppUtils.getNetworkType(getActivity()) != -1) {
            startRefresh();
        }
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh bypasses the loading guard: it restarts from timestamp 0, sets loading
        // itself and re-enables bottom scrolling.
        toTimestamp = 0;
        firstLoad = true;
        loading = true;
        Bundle bundle = new Bundle();
        bundle.putString("card_id", cardId);
        bundle.putLong("to", 0);
        executeTask(bundle, new CheckMessageTask(context, taskListener));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
