/*
 * Shows the credit packages that CreditsPriceTask fetches for the card and cd ids from the
 * fragment arguments, switching between a loading view, an error view with a reconnect button, and
 * the list. Taps on prices come back through onPriceClick: a price allowing both LINE Pay and card
 * opens a chooser, a LINE-only price goes straight to CreditsPurchaseTask, and any other price
 * does nothing. launchLinePay opens the payment URL only when LINE's versionCode is at least
 * minLinePayVersion; otherwise it offers the store page. openUrl clears CreditsActivity.resumed
 * before launching with request 3123, and onActivityResult finishes the host activity when that
 * flag was set again by the time the result arrives.
 */
package app.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditPriceAdapter;
import app.task.CreditsPriceTask;
import app.task.CreditsPurchaseTask;
import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import java.util.List;

public class CreditsFragment extends BaseFragment implements CreditsPriceTask.CreditsPriceCallback, SwipeRefreshLayout.OnRefreshListener, CreditPriceAdapter.PriceClickListener, CreditsPurchaseTask.PurchaseListener, View.OnClickListener {
    private SwipeRefreshLayout swipeContainer;
    private MyRecyclerView recyclerView;
    private View reloadLayout;
    private TextView reloadMessage;
    private CreditPriceAdapter creditsAdapter;
    private Button reconnectButton;
    private ProgressBar reloadProgress;
    /**
     * Read from the arguments in onCreateView: cardId and cdId go to every CreditsPriceTask, and
     * unit goes to the adapter.
     */
    private String cdId, unit, cardId;
    private String logTag = "mymy";
    /**
     * Lowest LINE versionCode that launchLinePay will open a URL with; a lower version or no LINE
     * app leads to the install dialog.
     */
    int minLinePayVersion = 230;
    public static ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credits_buy, container, false);
        // getArguments() must be non-null here, or the view cannot be built; keys that are absent
        // give null ids and unit.
        cardId = getArguments().getString("cardid");
        cdId = getArguments().getString("cdid");
        unit = getArguments().getString("unit");
        Log.d("mymy initView", "init");
        recyclerView = (MyRecyclerView) view.findViewById(R.id.listview);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeContainer.setOnRefreshListener(this);
        if (recyclerView == null) {
            Log.d("mymy initView", "init null");
        } else {
            Log.d("mymy initView", "init not null");
        }
        reloadLayout = view.findViewById(R.id.reload_layout);
        reloadMessage = (TextView) view.findViewById(R.id.reload_msg);

        reconnectButton = (Button) view.findViewById(R.id.reload_reconnect);
        reconnectButton.setOnClickListener(this);

        reloadProgress = (ProgressBar) view.findViewById(R.id.reload_progress);
        // The loading view goes up before the fetch starts; the task later calls showCredits or
        // showError to replace it.
        showLoading();
        loadCredits();
        return view;
    }

    /**
     * Loading state: the list is hidden and the reload layout shows the message and spinner, with
     * the reconnect button hidden until showError brings it back.
     */
    private void showLoading() {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.GONE);
        reloadMessage.setVisibility(View.VISIBLE);
        reloadProgress.setVisibility(View.VISIBLE);

    }

    /**
     * A new task instance is built on every call because an AsyncTask can run only once. The
     * thread-pool executor lets a refresh overlap a load that is still running, and a rejected
     * start is only logged.
     */
    private void loadCredits() {
        AsyncTask<Integer, Integer, CreditsPriceResponse> task = new CreditsPriceTask(getContext(), cardId, cdId, this);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconnect button: same sequence as the first load, loading view first and then a new fetch.
     */
    @Override
    public void onClick(View view) {
        showLoading();

        loadCredits();
    }

    public void createProgress() {
        showLoading();

    }

    /**
     * Puts the list back on top, but leaves the swipe spinner and reconnect button as they are.
     */
    public void dismisProgress() {
        recyclerView.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);

    }

    /**
     * Pull-to-refresh reloads without showLoading, so the list stays visible; showCredits or
     * showError stops the spinner.
     */
    @Override
    public void onRefresh() {
        loadCredits();
    }

    public void launchLinePay(final String orderId, String url) {
        Context activity = getActivity();
        try {
            // getPackageInfo throws NameNotFoundException when LINE is not installed, and the
            // catch below treats that the same as a version that is too old.
            int version = activity.getPackageManager().getPackageInfo("jp.naver.line.android", 0).versionCode;
            if (minLinePayVersion <= version) {
                openUrl(url);
            } else {
                showLinePayInstallDialog(activity);
            }
        } catch (PackageManager.NameNotFoundException e) {
            showLinePayInstallDialog(activity);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button: install opens the store page
     * for LINE through openUrl, and cancel just closes the dialog.
     */
    private void showLinePayInstallDialog(Context activity) {
        new AlertDialog.Builder(activity)
                .setTitle("LINE Pay")
                .setMessage(getString(R.string.linepay_confirm))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.linepay_install), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        openUrl("market://details?id=jp.naver.line.android");
                    }
                })
                .setNegativeButton(getString(R.string.linepay_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {

                    }
                }).show();
    }

    private void openUrl(String url) {
        Uri linepayUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, linepayUri);
        // Cleared before launching so that onActivityResult acts on request 3123 only if the flag
        // is set again while the launched screen is open.
        CreditsActivity.resumed = false;
        startActivityForResult(intent, 3123, null);
    }

    /**
     * Error state: the list is hidden, the message is shown with the reconnect button, and both
     * spinners stop.
     */
    @Override
    public void showError(String message) {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.VISIBLE);
        reloadMessage.setVisibility(View.VISIBLE);
        reloadMessage.setText(message);
        reloadProgress.setVisibility(View.GONE);
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void showCredits(List<CreditsPrice> creditsPrices) {
        Log.d(logTag, "getCreditsSuccess: " + creditsPrices.size());
        // Stopped first so a swipe refresh ends whichever branch runs below.
        swipeContainer.setRefreshing(false);
        // The first load creates the adapter and shows the list. Later loads only update prices,
        // keeping scroll and layout manager; a view without the adapter gets it along with one.
        if (creditsAdapter == null) {
            creditsAdapter = new CreditPriceAdapter(getContext(), creditsPrices, unit, this);
                recyclerView.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);

        } else {
            creditsAdapter.updatePrices(creditsPrices);
        }
        if (recyclerView.getAdapter() != creditsAdapter) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(creditsAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Credit Fragment Result", requestCode + ";" + requestCode);
        // Finishes the host activity only for the URL launch from openUrl and only when the flag
        // was raised meanwhile; it is cleared again so a later result does not repeat this.
        if (requestCode == 3123 && CreditsActivity.resumed) {
            getActivity().finish();
            CreditsActivity.resumed = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPriceClick(CreditsPrice price) {
        // Both flags set opens a chooser: LINE Pay goes to runPurchase, Credit Card opens the card
        // screen with request 300, and cancelling just dismisses. LINE only purchases at once; any
        // other combination does nothing.
        if (price.usingline && price.usingomise) {
            AlertDialog.Builder choose_dialog = new AlertDialog.Builder(getActivity());
            choose_dialog.setTitle("Choose A payment method");
            choose_dialog.setPositiveButton("LINE Pay", new PriceSelectListener(this, price));
            choose_dialog.setOnCancelListener(new DismissOnCancelListener(this));
            choose_dialog.setNegativeButton("Credit Card", new CreditCardClickListener(this, price));
            choose_dialog.show();
        } else if (price.usingline) {
            runPurchase(price);
        }

    }

    /**
     * Starts CreditsPurchaseTask on the thread pool with this fragment as its PurchaseListener; a
     * rejected start is only logged.
     */
    void runPurchase(CreditsPrice price) {
        AsyncTask<Integer, Integer, Bundle> task = new CreditsPurchaseTask(getContext(), price, this);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


}
