/*
 * Lists online store cards in a RecyclerView, loading them through loaders in one of two modes. In
 * feature mode, SearchLoaderCallbacks fetches the first page, PagingLoaderCallbacks pages a
 * category and PreviewLoaderCallbacks adds up to three nearby cards. In the other mode, the
 * fragment itself is the loader callback and load-more listener. The shared loading flag keeps one
 * load in flight, and loaderId moves to a new value for each fresh store load. onAttach stores the
 * context, then onCreateView builds the views and calls loadStore, whose results create or extend
 * the adapter that the subscribe and payment callbacks update.
 */
package app.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import app.adapter.OnlineCardAdapter;
import app.adapter.OnlineCardAdapter.LoadMoreListener;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.LocationFinder;
import app.config.ApiConfig;
import app.task.LoadCardTask;
import app.task.SubscribeTask.SubscribeListener;

import com.synera.cards.client.StoreActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import loaders.OnlineCardLoader;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class StoreFragment extends BaseFragment implements
        LoaderCallbacks,
        LoadMoreListener,
        SubscribeListener,
        LocationFinder.LocationCallback {

    public interface OnlineCardListener {

    }

    /**
     * Set from the activity in onAttach and used to build Intents; it is null before attach.
     */
    private Context context;
    private OnlineCardListener listener;
    private MyRecyclerView recyclerView;
    private OnlineCardAdapter adapter;
    private LoaderManager loaderManager;
    private View progressContainer;
    private View listProgress;
    private View errorView;
    private View reconnectView;

    private ProgressBar loadingBar;
    private TextView messageView;
    private Button reconnectButton;
    private StoreFragment self;
    /**
     * Sort key handed to every OnlineCardLoader this fragment creates; nothing here changes it.
     */
    private String sortKey = "0";

    /**
     * True for the featured store page; the show-all page created on item click sets it to false
     * before it is added.
     */
    private boolean featureMode = true;

    /**
     * Base loader id; loadStore and the reconnect button move it up by one before starting a load,
     * so a fresh load never reuses the previous id.
     */
    private int loaderId = 0;

    /**
     * Category for this list; a non-null value makes the first page start with an empty adapter
     * set to that category.
     */
    private String keyword = null;
    /**
     * True while a nearby load is pending; onCreateLoader and onLoadFinished branch on it.
     */
    private boolean nearby = false;
    private ProgressDialog progressDialog;

    public StoreFragment() {
    }

    /**
     * Puts the footer into its loading state: footer and spinner visible, reconnect and error
     * hidden. showCards with a null page sets the opposite state.
     */
    final void showReconnect() {
        Log.d("mymy", "show reconnect");
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
            if (reconnectView != null) {
                reconnectView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }

            if (listProgress != null) {
                listProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    public void resetCards() {
        if(adapter != null) {
            adapter.cancelPayment();
        }
    }

    public boolean isFeatureMode() {
        return featureMode;
    }

    /**
     * Runs only in feature mode and only while no other load is running. The nearby loader gets id
     * 10000 + loaderId, so loaderId 1 gives 10001, well away from the small store ids. The
     * previous nearby loader is destroyed first.
     */
    public void loadNearby() {
        if (featureMode) {
            if (loading) return;
            loading = true;
            nearby = true;
            Bundle args = new Bundle();
            // PreviewLoaderCallbacks, used below, builds its loader without reading these
            // arguments.
            args.putString("near", "yo");
            if (recyclerView != null) {
                showReconnect();
            }
            if (loaderManager == null) {
                loaderManager = getLoaderManager();
            }

            if (previousLoaderId != 0) {
                loaderManager.destroyLoader(previousLoaderId);
            }
            previousLoaderId = 10000 + loaderId;
            loaderManager.initLoader(previousLoaderId, args, new PreviewLoaderCallbacks());
        }
    }

    /**
     * Loads the nearby preview with offset -1, no keyword and featureMode false, whatever
     * arguments it is given.
     */
    class PreviewLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            return new OnlineCardLoader(getActivity(), -1, null, sortKey, false);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
            nearby = false;
            showState(1);
            if (adapter != null && cards != null) {
                ArrayList<OnlineCard> nearCards;
                // At most three nearby cards reach the adapter: a list of five gives its first
                // three, copied out of the subList view into a new list.
                if (cards.size() > 3) {
                    nearCards = new ArrayList<>(cards.subList(0, 3));
                } else {
                    nearCards = cards;
                }
                adapter.appendNearbyCards(nearCards);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    /**
     * Request code 200 is the one onActivityResult checks to mark the returned card as subscribed.
     */
    public void openWebActivity(String id) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra.id", id);
        startActivityForResult(intent, 200);
    }

    /**
     * First page for feature mode. The adapter it builds sends load-more events to pagingCallbacks
     * and subscribe events to callback.
     */
    class SearchLoaderCallbacks implements LoaderCallbacks {
        Activity activity;
        SubscribeListener callback;
        PagingLoaderCallbacks pagingCallbacks = null;

        public SearchLoaderCallbacks(Activity activity, SubscribeListener callback) {
            this.activity = activity;
            this.callback = callback;
            pagingCallbacks = new PagingLoaderCallbacks();
        }

        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            // Always offset 0, no keyword and featureMode true; the arguments are not read.
            return new OnlineCardLoader(getActivity(), 0, null, sortKey, true);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
            // A non-null result ends the load; a null one sets loading back to true below, so
            // paging stays blocked until a reload.
            StoreFragment.this.loading = false;
            if (cards != null) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new OnlineCardAdapter(activity, cards, pagingCallbacks, callback, featureMode);
                recyclerView.setAdapter(adapter);
                // The nearby preview is requested only when the saved latitude is below 900.0.
                if (AppUtils.getSavedLatitude(getContext()) < 900.0) {
                    loadNearby();
                }
            } else {
                StoreFragment.this.loading = true;
                // The loader is reset only when nothing has been shown yet, and showState(2) shows
                // its error only in that case, so an existing list stays on screen.
                if (adapter == null) {
                    loader.reset();
                }
                showState(2);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }


    /**
     * Paging for feature mode. Its keyword and loading flag are separate from the fragment's
     * fields, but it uses the fragment's loaderId. Every call uses restartLoader so the new offset
     * and keyword take effect.
     */
    class PagingLoaderCallbacks implements LoaderCallbacks, LoadMoreListener {

        LoaderManager loaderManager;
        String keyword = null;
        boolean loading = false;

        public PagingLoaderCallbacks() {

        }

        @Override
        public void loadMore(int offset, String keyword) {
            // Without a keyword nothing is paged, so in feature mode only a category list pages; a
            // call made while a load is in flight is dropped.
            if (loading || keyword == null) return;
            this.keyword = keyword;
            // Also records the offset on the fragment, although the loading flag used here belongs
            // to this class.
            StoreFragment.this.offset = offset;
            loading = true;
            Bundle args = new Bundle();
            args.putInt("offset", offset);
            args.putString("keyword", keyword);
            if (recyclerView != null) {
                showReconnect();
            }
            Log.d("mymy keyword0", "a:" + keyword);
            if (this.loaderManager == null) {
                this.loaderManager = getLoaderManager();
            }
            // Restarting under the fragment's loaderId replaces the loader in that slot with one
            // built from the new offset and keyword.
            this.loaderManager.restartLoader(loaderId, args, this);
        }

        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            String keyword = args.getString("keyword");
            int offset = args.getInt("offset");
            return new OnlineCardLoader(getActivity(), offset, keyword, sortKey, featureMode);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
            loading = false;
            // Uses the keyword from the last loadMore, which is never null there, so the else
            // branch runs only for an empty keyword and clears the category.
            if (keyword != null && !keyword.isEmpty()) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                showCards(cards, keyword);
            } else {
                setKeyword(null);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    /**
     * The new value is also pushed into an existing adapter as its show-all setting.
     */
    public void setFeatureMode(boolean featureMode) {
        this.featureMode = featureMode;
        if (adapter != null) {
            adapter.setShowAll(featureMode);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if (adapter != null)
            adapter.setCategory(keyword);
    }

    /**
     * Must be set before onCreateView, because loadStore destroys this id and then moves one past
     * it: 789123 leads to a load under 789124.
     */
    public void setLoaderId(int loaderId) {
        this.loaderId = loaderId;
    }

    /**
     * 0 shows the spinner, 1 shows the list, and 2 shows the message and reconnect button only
     * while no adapter exists, so a failed reload keeps the current list; other values change
     * nothing.
     */
    public void showState(int state) {
        switch (state) {
            case 0:
                loadingBar.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                break;
            case 1:
                recyclerView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                break;
            case 2:
                if (adapter == null) {
                    loadingBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reconnectButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Subscription changes here and in the two mark methods go only to an existing adapter; before
     * the first page loads they are dropped.
     */
    @Override
    public void loadSubscribeSuccess(String id, String message) {
        if (adapter != null) {
            adapter.updateSubscription(id, true, 2);
        }
    }

    public void markSubscribed(String cardId) {
        if (adapter != null) {
            adapter.updateSubscription(cardId, true, 2);
        }
    }

    public void markUnsubscribed(String cardId) {
        if (adapter != null) {
            adapter.updateSubscription(cardId, false, 0);
        }
    }

    /**
     * An empty page marks the end as reached and hides the footer. A null page shows the reconnect
     * and error footer and leaves loading true, which blocks further paging until a retry. Any
     * other page is appended. All three branches use the adapter, so it must already exist.
     */
    public void showCards(ArrayList<OnlineCard> cards, String keyword) {
        if (cards != null && cards.size() == 0) {
            adapter.setEndReached(true, keyword);
            if(progressContainer != null)
                progressContainer.setVisibility(View.GONE);
        } else if (cards == null) {
            // These writes go to the fragment's loading flag even when PagingLoaderCallbacks calls
            // this method after clearing its own flag.
            loading = false;
            Log.d("mymy", "show reconnect");
            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
                Log.d("mymy1", "show reconnect");
                if (reconnectView != null) {
                    Log.d("mymy2", "show reconnect");
                    reconnectView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                }

                if (listProgress != null) {
                    listProgress.setVisibility(View.GONE);
                }
            }
            loading = true;
        } else {
            adapter.addCards(cards, keyword);
        }
        // Runs after every branch, so the adapter redraws in the end-of-list case too.
        adapter.notifyDataSetChanged();
    }

    /**
     * The message includes pin2. OK sends the confirmation through SmsConfirmPositiveListener;
     * Cancel only dismisses the progress dialog.
     */
    @Override
    public void confirmSMS(String cardId, String pin1, String pin2, String otp) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.MSG_SMS_CONFIRM_TITLE))
                .setMessage(getString(R.string.MSG_SMS_CONFIRM_MSG, pin2))
                .setPositiveButton(getString(R.string.ok), new SmsConfirmPositiveListener(this, cardId, pin1, pin2, otp))
                .setNegativeButton(getString(R.string.cancel), new SmsConfirmNegativeListener(getActivity(), cardId, pin1, pin2, otp, this))
                .show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // openWebActivity reads this context, so it only works after attach.
        context = activity;
        // The host activity must implement OnlineCardListener; any other host fails at attach with
        // a message naming it.
        try {
            listener = (OnlineCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds loaders when the fragment is its own callback. With a non-empty "near" argument, a
     * pending nearby load gets offset -1 without featureMode and anything else gets offset 0.
     * Without that argument, the offset comes from the arguments (0 if absent) and the keyword is
     * null if absent.
     */
    @Override
    public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
        Log.d("mymy loader", "load");
        String keyword = args.getString("keyword");
        Log.d("mymy keyword1", "a:" + keyword);

        if (!args.getString("near", "").isEmpty()) {
            if (nearby) {
                return new OnlineCardLoader(getActivity(), -1, keyword, sortKey, false);
            } else {
                return new OnlineCardLoader(getActivity(), 0, keyword, sortKey, featureMode);
            }
        } else {
            int offset = args.getInt("offset");
            return new OnlineCardLoader(getActivity(), offset, keyword, sortKey, featureMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("mymy", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        // Retaining the instance keeps fields such as the adapter and loading flag across
        // configuration changes.
        setRetainInstance(true);
        recyclerView = (MyRecyclerView) view.findViewById(R.id.fragment_onlinecard);
        // The footer sits at the bottom of the screen, over the list's end.
        progressContainer = inflater.inflate(R.layout.list_progress, (ViewGroup) view, false);
        ((ViewGroup) view).addView(progressContainer);
        listProgress = progressContainer.findViewById(R.id.list_progress);
        errorView = progressContainer.findViewById(R.id.list_error);
        reconnectView = progressContainer.findViewById(R.id.activity_onlinecard_reconnect);
        reconnectView.setOnClickListener(new RetryClickListener2(this));

        self = this;
        loadingBar = (ProgressBar) view.findViewById(R.id.activity_store_progress);
        messageView = (TextView) view.findViewById(R.id.activity_store_msg);
        reconnectButton = (Button) view.findViewById(R.id.activity_store_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry clears loading, shows the spinner and restarts the first page (keyword
                // null, offset 0) under the next loader id, choosing the callback the same way
                // loadStore does.
                loading = false;
                showState(0);
                if (loaderManager != null) {
                    if (loaderManager == null) {
                        loaderManager = getLoaderManager();
                    }
                    Bundle args = new Bundle();
                    args.putString("keyword", null);
                    args.putInt("offset", 0);
                    loaderId++;
                    loading = true;
                    if (featureMode) {
                        loaderManager.restartLoader(loaderId, args, new SearchLoaderCallbacks(getActivity(), self));
                    } else {
                        loaderManager.restartLoader(loaderId, args, self);
                    }
                }
            }
        });

        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }


        // In feature mode the show-all row opens a new StoreFragment in the other mode with loader
        // id 789123 on the back stack, which needs a StoreActivity host. Other rows open a
        // subscribed card's web page, or run LoadCardTask for a card not yet subscribed.
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int viewId = view.getId();
                if (featureMode &&
                        viewId == R.id.showall) {
                    FragmentTransaction ft = ((StoreActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    StoreFragment fragment = new StoreFragment();
                    fragment.setFeatureMode(false);
                    fragment.setLoaderId(789123);
                    ft.replace(R.id.store_container, fragment, "allfragment");
                    ft.commit();
                } else {
                    OnlineCard card = (OnlineCard) adapter.getItem(position);
                    if (card.isSubscribed) {
                        openWebActivity(card.id);
                    } else {
                        LoadCardTask command = new LoadCardTask(getActivity(), card.id, card.selfSubscribe, "normal", card);
                        command.execute(0);
                    }
                }
            }
        });
        // Runs last because loadStore uses the views and loaderManager set above.
        loadStore();
        return view;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Used when the fragment is its own loader callback; a result that arrives while loading is
     * false is ignored.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
        if (loading) {
            loading = false;
            // An adapter already on screen means this is a later page; a nearby result is skipped
            // in that case.
            if (adapter != null && (recyclerView.getAdapter() == adapter)) {
                if (!nearby) {
                    showState(1);
                    recyclerView.setVisibility(View.VISIBLE);

                    showCards(cards, ((OnlineCardLoader) loader).keyword);
                }
            } else if (cards != null) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new OnlineCardAdapter(getActivity(), keyword == null ? cards : new ArrayList<OnlineCard>(), this, this, featureMode);
                recyclerView.setAdapter(adapter);
                // A category's list keeps its cards under the category, which loads and pages them.
                if (keyword != null) adapter.setCategory(keyword);

                // loadNearby returns at once here unless featureMode is true.
                if (AppUtils.getSavedLatitude(getContext()) < 900.0) {
                    loadNearby();
                }
            } else {
                loading = true;
                // Without an adapter, the loader is reset and showState(2) shows the error with
                // the reconnect button; with one, the list stays as it is.
                if (adapter == null) {
                    loader.reset();
                }
                showState(2);
            }
        }
    }

    @Override
    public void onResume() {
        Log.d("onfragment resume", "isfeature" + featureMode);
        super.onResume();
    }

    @Override
    public void watingSMS(String cardid, String pin1, String pin2) {
        // The cast fails under any host other than StoreActivity, and then only the scheduled
        // cancellation takes effect.
        AppUtils.scheduleCancelPayment(getActivity());
        try {
            ((StoreActivity) getActivity()).setPaymentInfo(cardid, pin1, pin2);
        } catch (ClassCastException e) {
        }
    }

    /**
     * Starts the first page from scratch. The adapter is cleared so that onLoadFinished builds a
     * new one, and the current loader is destroyed before moving to the next id; the first call
     * goes from 0 to 1 and destroys nothing. Must run after onCreateView, since it uses the views
     * and loaderManager set there.
     */
    public void loadStore() {
        adapter = null;
        loadingBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loading = true;
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        args.putInt("offset", 0);
        if (loaderId != 0) {
            loaderManager.destroyLoader(loaderId);
        }
        loaderId++;
        if (featureMode) {
            loaderManager.initLoader(loaderId, args, new SearchLoaderCallbacks(getActivity(), this));
        } else {
            loaderManager.initLoader(loaderId, args, this);
        }
    }

    /**
     * offset is written by both loadMore methods; loading is shared by loadStore, loadNearby, the
     * reconnect button and the show-all mode's paging.
     */
    int offset = 0;
    boolean loading = false;

    @Override
    public void onLocation(double lat, double lon) {

    }

    @Override
    public void showConsent(String declaration) {
    }

    @Override
    public void createProgress() {
        // Each call makes a new dialog, and dismisProgress closes only the last one stored.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Paging for the show-all mode only; feature mode pages through PagingLoaderCallbacks instead.
     * restartLoader under the same loaderId replaces the loader with one for the new offset, and
     * the keyword is left out of the arguments when it is null.
     */
    @Override
    public void loadMore(int offset, String keyword) {
        Log.d("mymy loadNext", offset + ";" + keyword);
        if (featureMode) return;
        if (loading) return;
        this.offset = offset;
        loading = true;
        Bundle args = new Bundle();
        args.putInt("offset", offset);
        if (keyword != null)
            args.putString("keyword", keyword);
        if (recyclerView != null) {
            showReconnect();
        }

        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }
        Log.d("mymy keyword0", "a:" + keyword);
        loaderManager.restartLoader(loaderId, args, this);
    }

    /**
     * Id of the last nearby loader; 0 until loadNearby has run.
     */
    int previousLoaderId = 0;

    class SmsConfirmPositiveListener implements DialogInterface.OnClickListener {
        SubscribeListener callback;
        String cardId;
        String pin1;
        String pin2;
        String otp;

        public SmsConfirmPositiveListener(SubscribeListener callback, String cardId, String pin1, String pin2, String otp) {
            this.callback = callback;
            this.cardId = cardId;
            this.pin1 = pin1;
            this.pin2 = pin2;
            this.otp = otp;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CardApiClient apiClient = new CardApiClient(getActivity(), ApiConfig.baseUrl);
            // The values go to sendConfirmSms in the order cardId, pin1, otp, pin2, which differs
            // from the constructor's order.
            apiClient.sendConfirmSms(callback, cardId, pin1, otp, pin2);
        }
    }

    class SmsConfirmNegativeListener implements DialogInterface.OnClickListener {
        SubscribeListener callback;
        String cardId;
        String pin1;
        String pin2;
        String otp;
        Context context;

        /**
         * The cancel button only closes the progress and sends no confirmation.
         */
        public SmsConfirmNegativeListener(Context context, String cardId, String pin1, String pin2, String otp, SubscribeListener callback) {
            this.cardId = cardId;
            this.pin1 = pin1;
            this.pin2 = pin2;
            this.otp = otp;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.dismisProgress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for openWebActivity's request 200 that carries a "cardid" extra marks that
        // card as subscribed.
        if (requestCode == 200 && data != null) {
            Bundle b = data.getExtras();
            if (b != null) {
                String cardId = b.getString("cardid");
                loadSubscribeSuccess(cardId, "");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
