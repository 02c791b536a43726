/*
 * Shows the user's cards in a swipe-to-refresh recycler view, filtered by a category id or a
 * suggestion query, and reports taps to the hosting activity. The host must implement
 * OnCardSelectedListener, and the code also casts it to MycardsActivity for refresh and profile
 * actions. A changed category or query reloads the adapter, and a non-empty query also starts an
 * UnsubscribedCardTask with this fragment as its callback. setCategoryId may run before the views
 * exist, so pendingEmptyState carries its empty-state update into onCreateView. Both filters are
 * saved in the instance state and restored there.
 */
package com.synera.cards.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CardListAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import app.feed.BaseFragment;

import app.cards.AppUtils;
import app.cards.CardApiClient;

import app.config.ApiConfig;

import loaders.UnsubscribedCardTask;

import java.util.List;

public class CardlistFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, UnsubscribedCardTask.Callback, CardListAdapter.CardListCallback {
    /**
     * Set in onAttach and cleared in onDetach, so taps after detaching are ignored.
     */
    OnCardSelectedListener listener;

    MyRecyclerView recyclerView;
    CardListAdapter adapter;
    private Context context;
    private Snackbar snackbar;
    private View emptyView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;

    boolean pendingEmptyState = false;

    public String categoryId, suggestQuery;

    public CardlistFragment() {
    }

    /**
     * Starts a background task for the query; start is the offset handed to the task, and the
     * query is passed both to the constructor and to execute.
     */
    private void loadCards(String suggestQuery, int start){
        UnsubscribedCardTask unsubscribedCardTask = new UnsubscribedCardTask(context, suggestQuery, this, start);
        unsubscribedCardTask.execute(suggestQuery);
    }

    public void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    public void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public void loadCardsIfNotEmpty(String suggestQuery, int start) {
        if (suggestQuery != null && !suggestQuery.isEmpty()) {
            loadCards(suggestQuery, start);
        }
    }

    /**
     * A from of 0 replaces the adapter's cards, and any other value appends them, passing from
     * along. For example, a first page with from 0 replaces the list, and a next page with from 20
     * appends to it. Results that arrive before onCreateView builds the adapter are dropped.
     */
    public void setCards(String searchQuery, List<OnlineCard> onlineCards, int from) {
        if (adapter != null) {
            if (from == 0) adapter.setOnlineCards(searchQuery, onlineCards);
            else adapter.appendOnlineCards(searchQuery, onlineCards, from);
        }
    }

    public void refreshAdapter(){
         adapter.refresh();
    }

    public void loadSuggestion(){
        if (suggestQuery != null && !suggestQuery.isEmpty()) {
            loadCards(suggestQuery, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The context is kept for tasks and preference checks. The cast makes a host without the
        // listener fail at attach time instead of on the first tap.
        context = activity;

        try {
            listener = (OnCardSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCardsSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cardlist, container, false);
        this.rootView = rootView;
        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.fragment_cardlist);
        // Change animations are turned off, so items updated in place are not cross-faded.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);


        emptyView = rootView.findViewById(R.id.empty_view);
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.b_default,
                R.color.b_active_focused,
                R.color.b_active_pressed,
                android.R.color.white);

        progressBar = (ProgressBar) rootView.findViewById(R.id.activity_main_progress);
        recyclerView.setEmptyView(emptyView);

            // After a new login, the list shows a waiting message and starts a sync at once,
            // leaving the progress bar visible; otherwise the bar is hidden.
            if (CardApiClient.isNewLogin(context)) {
                emptyText.setText(R.string.MSG_WAITING);
                onRefresh();
            }else{
                progressBar.setVisibility(View.GONE);
            }


            // Applies an empty-state update that setCategoryId deferred because the views did not
            // exist yet.
            if(pendingEmptyState) {
                if (!CardApiClient.isNewLogin(context)) {
                    Log.d("mymy recieve", "success4");
                    progressBar.setVisibility(View.GONE);
                    emptyText.setText(R.string.emptycards);
                }
            }

        rootView.findViewById(R.id.listHeader);
        // The adapter is built here, after the views, so a setCategoryId call made earlier only
        // stored the id, and the else branch below applies it. When state is restored, both
        // filters are read; if both are non-empty, the query reload runs second.
        adapter = new CardListAdapter(getActivity().getApplicationContext());
        adapter.setCallback(this);
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getString("cat_id");
            suggestQuery = savedInstanceState.getString("suggest");
            if (categoryId != null && categoryId.length() > 0) {
                adapter.reloadCards(categoryId, null);
            }

            if (suggestQuery != null && suggestQuery.length() > 0) {
                adapter.reloadCards(null, suggestQuery);
            }

        } else if (categoryId != null && categoryId.length() > 0) {
            adapter.reloadCards(categoryId, null);
        }
        recyclerView.setAdapter(adapter);

        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {
                    // own is true when the card id starts with OL; for example, id OL123 is
                    // reported as own.
                    listener.onCardSelected(position, adapter.getCardIdAt(position), adapter.getCardNameAt(position), adapter.getCardIdAt(position).startsWith("OL"), adapter.isLocalAt(position), adapter.getOnlineStatusAt(position));
                }
            }
        });
        if(AppUtils.isProfileComplete(context)){
            if(snackbar != null && snackbar.isShown()){
                snackbar.dismiss();
            }
        }else {
            //If profile is incomplete, request to fill data
            showErrorSnackbar();
        }
        return rootView;
    }

    /**
     * Ends any refresh and swaps the waiting message for the empty-cards text; progressBar must
     * already exist.
     */
    public void showEmptyState(){
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        progressBar.setVisibility(View.GONE);
        emptyText.setText(R.string.emptycards);
    }

    public void showErrorSnackbar(){
        // Builds an indefinite snackbar anchored at the top whose action opens the profile through
        // MycardsActivity. rootView must contain myCoordinatorLayout, and the layout params cast
        // assumes the snackbar sits in a CoordinatorLayout.
        snackbar = Snackbar.make(rootView.findViewById(R.id.myCoordinatorLayout), R.string.prevent, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MycardsActivity)getActivity()).openProfile();
                    }
                });
        View snackbarView = snackbar.getView();
        snackbarView.setPadding(0,0,0,0);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }

    public void setCategoryId(String catId){
        // Null-aware equality: two nulls match, a single null does not, and otherwise the contents
        // are compared. An unchanged id returns before anything reloads.
        if((catId == null || categoryId == null)?catId == categoryId:catId.contentEquals(categoryId)) return;
        categoryId = catId;
        if (adapter != null) {
            adapter.reloadCards(categoryId, null);
        }
        // Before onCreateView the views are null, so the update is deferred through
        // pendingEmptyState. Once they exist, the empty text is shown at once unless this is a new
        // login.
        if(emptyText == null || progressBar == null){
            pendingEmptyState = true;
        }else {
            if (!CardApiClient.isNewLogin(context)) {
                emptyText.setText(R.string.emptycards);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    public void setSuggestQuery(String newQuery){
        // Uses the same null-aware check as setCategoryId. A change reloads the adapter with a
        // null category and the new query, and a non-empty query also fetches from offset 0; the
        // adapter must already exist.
        if((newQuery == null || suggestQuery == null)?newQuery == suggestQuery:newQuery.contentEquals(suggestQuery)) return;
        suggestQuery = newQuery;
        adapter.reloadCards(null, suggestQuery);
        if (newQuery != null && !newQuery.isEmpty()) {
            loadCards(newQuery, 0);
        }
    }

    public interface OnCardSelectedListener {
        void onCardSelected(int position, String id, String name, boolean own, boolean local, int status);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onRefresh() {
        // While the activity has a refresh requested, the spinner is stopped at once. Either way,
        // the current time is saved as lastsync and an account sync request is sent.
        final MycardsActivity mcActivity = (MycardsActivity) getActivity();
        if(mcActivity != null) {
            if (mcActivity.refreshRequested) {
                stopRefreshing();
            }
        }
        AppUtils.savePreferenceLong(getActivity(), "lastsync", System.currentTimeMillis());
        new CardApiClient(getActivity(), ApiConfig.baseUrlWithoutSlash).requestAccountSync();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreateView, so a recreated fragment reloads the same filter.
        outState.putString("suggest", suggestQuery);
        outState.putString("cat_id", categoryId);
    }

}
