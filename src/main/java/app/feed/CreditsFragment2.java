/*
 * Shows the credits held on one card, whose id comes from the "cardid" argument. The view starts
 * in a loading state, and each onResume, swipe refresh or retry click runs a new CreditTask on the
 * thread pool. Its callbacks then show the list, an empty view, or a retry panel with the error
 * message. An error with code 252 instead shows a toast and finishes the host activity. The
 * fragment is retained, so the adapter and card id survive configuration changes while the views
 * are rebuilt.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditAdapter;
import app.cards.AppUtils;
import app.task.CreditTask;

import com.synera.cards.client.models.Credit;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;

public class CreditsFragment2 extends BaseFragment implements CreditTask.CreditCallback, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private RecyclerView recyclerView;
    private String LOG_TAG = "mymy";
    private String cardId;
    private SwipeRefreshLayout swipeRefresh;
    private CreditAdapter adapter;
    TextView reloadMessage;
    Button reloadButton;
    ProgressBar progressBar;
    View reloadLayout, emptyView;
    /**
     * Set only when the attaching context is an Activity; while it stays null, the code 252 branch
     * of onError does nothing.
     */
    private Activity activity;

    @Override
    public void onAttach(Context context) {
        Log.d(LOG_TAG, "onAttach: ");
        super.onAttach(context);
        if(context instanceof Activity) {
            this.activity = (Activity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_credits, container, false);
        Bundle bd = getArguments();
        // getArguments() must not be null here; a missing "cardid" leaves cardId null, and that
        // value is passed straight to CreditTask.
        cardId = bd.getString("cardid");
        Log.d("mymy initView", "init");
        recyclerView = (RecyclerView) v.findViewById(R.id.listview);
        swipeRefresh = v.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));

        if(recyclerView == null){
            Log.d("mymy initView","init null");
        }else{Log.d("mymy initView","init not null");
        }

        reloadLayout = v.findViewById(R.id.reload_layout);
        reloadMessage = v.findViewById(R.id.reload_msg);

        reloadButton = v.findViewById(R.id.reload_reconnect);
        reloadButton.setOnClickListener(this);

        progressBar = v.findViewById(R.id.reload_progress);
        emptyView = v.findViewById(R.id.feed_empty);

        // Only the loading state is shown here; the first load is started by onResume, which runs
        // after the view exists.
        showLoading();
        return v;

    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume: ");
        super.onResume();
        loadCredits();

    }
    private void showLoading() {
        Log.d(LOG_TAG, "setLoading: ");
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);
        reloadMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadCredits() {
        CreditTask ct = new CreditTask(getContext(), cardId, this);

        try {
            // Each call builds a fresh task, so the already-executed case of executeOnExecutor is
            // not expected, and any IllegalStateException is only printed. The thread pool lets
            // loads run in parallel instead of queueing on the default serial executor.
            ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreditsLoaded(ArrayList<Credit> credits) {
        // credits is read without a null check, so the task has to deliver a list, even an empty
        // one.
        Log.d(LOG_TAG, "getCreditsSuccess: " + credits.size());
        swipeRefresh.setRefreshing(false);

        if (credits.size() > 0) {
            if (adapter == null)
                adapter = new CreditAdapter(getContext(), credits, cardId );
            else
                adapter.setCredits(credits);

            recyclerView.setVisibility(View.VISIBLE);
            reloadLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);


            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);

        } else {
            // An empty result shows the empty view and hides the reload panel together with its
            // spinner and retry button.
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);

        }

    }




    @Override
    public void onError(int code, String message) {
        // Code 252 is the one case that leaves the screen: the membership toast is shown and the
        // host activity closes. All other codes keep the fragment and show the message with the
        // retry button.
        if(code == 252){
            if (activity != null){
                AppUtils.showCustomToast("You are not member of this card.", activity);
                activity.finish();
            }
        }                      else {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
        reloadMessage.setVisibility(View.VISIBLE);

        reloadMessage.setText(message);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // Unlike the retry button, a swipe refresh does not call showLoading, so the list stays
        // visible under the swipe spinner while the task runs.
        loadCredits();
    }


    @Override
    public void createProgress() {
        showLoading();
    }

    @Override
    public void dismisProgress() {
        recyclerView.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        showLoading();
        loadCredits();
    }
}
