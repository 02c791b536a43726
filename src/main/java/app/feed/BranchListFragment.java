/*
 * Shows a paged list of branches fetched by BranchSearchLoader under loader id 1100, with a
 * full-screen state for the first load and a footer for later pages. The loading flag gates every
 * request: a request sets it, and onLoadFinished drops results that arrive while it is clear and
 * otherwise clears it. A failed load leaves it set, so only a retry button can start another
 * request. The first non-null result creates the BranchAdapter, and later results feed it pages.
 * Tapping an item opens MapActivity for that branch with the card id.
 */
package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.BranchAdapter;
import app.cards.LocationFinder;
import com.synera.cards.client.MapActivity;
import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;
import loaders.BranchSearchLoader;

import java.util.ArrayList;

public class BranchListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, BranchAdapter.OnLoadMoreListener, LocationFinder.LocationCallback {
    boolean loading = false;
    BranchAdapter adapter;
    MyRecyclerView recyclerView;
    OnlineCardListener listener;
    int offset = 0;
    private View progressContainer;
    private View progressIndicator;
    private View errorView;
    private View reconnectView;
    private ProgressBar storeProgress;
    private TextView storeMessage;
    private Button storeReconnectButton;
    private String keyword = null;
    private String cardId;
    private LoaderManager loaderManager;

    @Override
    public Loader<ArrayList<Branch>> onCreateLoader(int id, Bundle args) {
        // The filter comes from the request bundle and may be null, while the keyword field set
        // through setCardInfo goes to every loader as a separate argument.
        String filter = args.getString("keyword");
        return new BranchSearchLoader(getActivity(), args.getInt("offset"), filter, keyword);
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        ArrayList<Branch> branches = (ArrayList<Branch>) result;
        // A result that arrives with no request pending is dropped, so the adapter only sees data
        // that answers a loadBranches or onCreateView request.
        if (loading) {
            loading = false;
        } else {
            return;
        }
        if (adapter == null) {
            if (branches != null) {
                setViewState(1);
                recyclerView.setVisibility(View.VISIBLE);
                adapter = new BranchAdapter(getActivity(), cardId, branches, this);

                recyclerView.setAdapter(adapter);
            } else {
                // The first load failed, so loading is set again and loadBranches returns early;
                // only the full-screen retry button, which clears the flag, can try again.
                loading = true;
                setViewState(2);
            }
        } else {
            // The keyword the loader was built with is handed to the adapter along with each page
            // or end marker.
            String loaderKeyword = ((BranchSearchLoader) loader).keyword;


            // An empty page means there is nothing more to fetch, so the adapter is told the end
            // is reached and the footer is hidden; a null result means the request failed.
            if (branches != null && branches.size() == 0) {
                adapter.setEndReached(true, loaderKeyword);
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
            } else if (branches == null) {
                // Clearing and then setting loading leaves it set, which blocks further paging
                // until ReconnectClickListener clears it; meanwhile the footer shows the error and
                // retry views instead of the spinner.
                loading = false;
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.VISIBLE);
                    if (reconnectView != null) {
                        reconnectView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                    }
                    if (progressIndicator != null) {

                        progressIndicator.setVisibility(View.GONE);
                    }
                }
                loading = true;
            } else {
                adapter.addBranches(branches, loaderKeyword);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Returns at once while a request is pending. The offset is saved so a retry repeats the same
     * page, and restartLoader replaces any earlier loader 1100 so its old result is not delivered
     * again. Example: after a failed page at offset 20, the footer retry calls loadBranches(20,
     * keyword).
     */
    public void loadBranches(int offset, String keyword) {
        if (loading) return;
        this.offset = offset;
        loading = true;
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        if (keyword != null) {
            bundle.putString("keyword", keyword);
        }
        if (recyclerView != null)
            showLoading();
        // Fetched lazily because this may run before onCreateView has set it.
        if (loaderManager == null)
            loaderManager = getLoaderManager();
        loaderManager.restartLoader(1100, bundle, this);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnlineCardListener; otherwise attaching fails with
            // a ClassCastException that names the activity.
            listener = (OnlineCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void filter(String newText) {
        // Has no effect until the first page has created the adapter.
        if (adapter != null)
            adapter.setCategory(newText);
    }

    // 0: loading, 1: loaded, 2: error with retry button
    public void setViewState(int state) {
        // Touches views assigned in onCreateView, so it must only be called after that; values
        // other than 0, 1 and 2 change nothing.
        switch (state) {
            case 0:
                storeProgress.setVisibility(View.VISIBLE);
                storeMessage.setVisibility(View.GONE);
                storeReconnectButton.setVisibility(View.GONE);
                break;
            case 1:
                storeProgress.setVisibility(View.GONE);
                storeMessage.setVisibility(View.GONE);
                storeReconnectButton.setVisibility(View.GONE);
                break;
            case 2:
                storeProgress.setVisibility(View.GONE);
                storeMessage.setVisibility(View.VISIBLE);
                storeReconnectButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Both values are read later: keyword by each new loader and by the footer retry, cardId by
     * the adapter and by item taps. This should therefore be called before the first load.
     */
    public void setCardInfo(String keyword, String cardId) {
        this.keyword = keyword;
        this.cardId = cardId;
    }

    @Override
    public void onLocation(double lat, double lng) {

    }

    final class ReconnectClickListener implements View.OnClickListener {
        private ReconnectClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Clears the gate left set by a failed page so that loadBranches runs again with the
            // saved offset and the keyword field.
            loading = false;
            loadBranches(offset, keyword);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_branches, container, false);
        recyclerView = view.findViewById(R.id.fragment_onlinecard);
        // The footer sits at the bottom of the screen, over the list's end.
        progressContainer = inflater.inflate(R.layout.list_progress, (ViewGroup) view, false);
        ((ViewGroup) view).addView(progressContainer);
        progressIndicator = progressContainer.findViewById(R.id.list_progress);
        errorView = progressContainer.findViewById(R.id.list_error);
        reconnectView = progressContainer.findViewById(R.id.activity_onlinecard_reconnect);
        reconnectView.setOnClickListener(new ReconnectClickListener());
        storeProgress = view.findViewById(R.id.activity_store_progress);
        storeMessage = view.findViewById(R.id.activity_store_msg);
        storeReconnectButton = view.findViewById(R.id.activity_store_reconnect);
        storeReconnectButton.setOnClickListener(new RefreshClickListener(this));
        // The full-screen retry after a failed first load starts over at offset 0 with no filter
        // and shows the spinner.
        storeReconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading = false;
                setViewState(0);
                loadBranches(0, null);
            }
        });

        if (loaderManager == null)
            loaderManager = getLoaderManager();

        // initLoader reuses an existing loader with this id and its last result, so a recreated
        // view does not refetch. Skipped when a request is already pending or the list already
        // exists, in which case the kept adapter is set on the new list.
        if (adapter != null) {
            setViewState(1);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
        } else if (!loading) {
            loading = true;
            setViewState(0);
            Bundle bundle = new Bundle();
            // An explicit null, so onCreateLoader reads no filter for the first page.
            bundle.putString("keyword", null);
            bundle.putInt("offset", 0);
            loaderManager.initLoader(1100, bundle, this);
        }

        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Any exception from the lookup, the cast or the launch is printed, and the
                    // tap is ignored.
                    Branch branch = (Branch) adapter.getItem(i);
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    intent.putExtra("cardid", cardId);
                    intent.putExtra("ooi_arg", branch.id);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }



    /**
     * Shows the footer with only its spinner visible, the reverse of the failed-page branch in
     * onLoadFinished.
     */
    final void showLoading() {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
            if (reconnectView != null) {
                reconnectView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Declares no methods; onAttach uses it only to require the activity to implement it.
     */
    public interface OnlineCardListener {

    }

}
