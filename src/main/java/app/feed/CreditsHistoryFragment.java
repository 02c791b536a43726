/*
 * Shows the transaction history of one credit on a card and keeps the host CreditsActivity's
 * header in step with it. Card id, credit id and, optionally, the current amount, name and unit
 * come from the arguments. When a unit is given, transactions load straight away; otherwise all
 * credits of the card load first, the one with the matching id supplies name, unit and amount, and
 * only then are transactions fetched. The transaction callback formats the returned balance,
 * updates the activity and fills or refreshes the list, while errors either close the activity
 * (code 252) or show a retry panel.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditHistoryAdapter;
import app.cards.AppUtils;
import app.task.CreditTask;
import app.task.CreditTransactionsTask;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;

public class CreditsHistoryFragment extends BaseFragment implements CreditTransactionsTask.CreditTransactionsCallback, SwipeRefreshLayout.OnRefreshListener, CreditTask.CreditCallback, View.OnClickListener {
    private MyRecyclerView recyclerView;
    private String LOG_TAG = "mymy";
    private String cardId;
    private String creditId;
    private SwipeRefreshLayout swipeRefresh;
    private CreditHistoryAdapter adapter;
    TextView reloadMessage;
    Button reloadButton;
    ProgressBar progressBar;
    View reloadLayout;

    /**
     * Seeded from the arguments; a null or empty creditUnit marks that the credit's details are
     * not known yet, and this decides between loadCredits and loadTransactions both on create and
     * on retry.
     */
    private String amountText, creditName, creditUnit;
    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity) {
            this.activity = (Activity)context;
        }
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_credits_history, container, false);

        inflater.inflate(R.layout.credit_cover, container, false);

        Bundle bd = getArguments();
        cardId = bd.getString("cardid");
        creditId = bd.getString("cdid");
        amountText = bd.getString("now");
        creditName = bd.getString("name");
        creditUnit = bd.getString("unit");

        Log.d("mymy initView", "init");
        recyclerView = (MyRecyclerView) v.findViewById(R.id.listview);
        swipeRefresh = v.findViewById(R.id.swipe_container);
       swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
        swipeRefresh.setOnRefreshListener(this);
        if(recyclerView == null){
            Log.d("mymy initView","init null");
        }else{Log.d("mymy initView","init not null");
        }

        reloadLayout = v.findViewById(R.id.reload_layout);
        reloadMessage = v.findViewById(R.id.reload_msg);

        reloadButton = v.findViewById(R.id.reload_reconnect);
        reloadButton.setOnClickListener(this);

        progressBar = v.findViewById(R.id.reload_progress);

        showLoading();
        if(creditUnit != null && !creditUnit.isEmpty()) {
            loadTransactions();
        }else{
            loadCredits();
        }
        return v;
    }


    private void showLoading() {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);
        reloadMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadTransactions() {
        CreditTransactionsTask transactionsTask = new CreditTransactionsTask(getContext(), cardId, creditId, this);

        try {
            transactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void loadCredits() {
        CreditTask ct = new CreditTask(getContext(), cardId, this);

        try {
            ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void createProgress() {
        showLoading();
    }

    public void dismisProgress() {
        recyclerView.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
    }

    /**
     * Same layout as the non-252 branch of onError, for callers that have only a message.
     */
    public void showError( String message) {
        recyclerView.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
        reloadMessage.setVisibility(View.VISIBLE);
        reloadMessage.setText(message);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCreditsLoaded(ArrayList<Credit> credits) {
        if (credits != null && !credits.isEmpty()){
            int size = credits.size();
            for (int i = 0; i < size; i++){
               Credit c = credits.get(i);
               // Only the first credit whose cdid equals creditId is used: its details are stored,
               // pushed to the activity, and then transactions are loaded.
               if (c.cdid.contentEquals(creditId)){
                   creditName = c.credit_name;
                   creditUnit = c.credit_unit;
                   // Math.round rounds half up, and the format uses the default locale: amount
                   // 12.0 rounds to 12 with a difference under 0.0001, giving "12"; amount 12.5
                   // rounds to 13, differs by 0.5, and stays "12.50".
                   int roundedAmount = (int)Math.round(c.amount);
                   amountText = String.format("%.2f",c.amount);
                   // show whole amounts without decimals
                   if (Math.abs(roundedAmount - c.amount) < 0.0001){
                       amountText = String.valueOf(roundedAmount);
                   }
                   ((CreditsActivity)getActivity()).setCreditInfo(c.amount,amountText,creditName,creditUnit, c.canBuy);
                   loadTransactions();
                   return;
               }
            }
        }
    }

    /**
     * now is the balance delivered with the transactions and replaces any amount from the
     * arguments or the credits lookup; canBuy is not part of this response, so the activity's
     * current value is passed back to it unchanged.
     */
    public void onTransactionsLoaded(ArrayList<CreditTransaction> transactions, Double now) {
        Log.d(LOG_TAG, "getCreditsSuccess: " + transactions.size());
        swipeRefresh.setRefreshing(false);

        amountText = AppUtils.formatDouble(getContext(), now);

        boolean canbuy = ((CreditsActivity)getActivity()).getCanBuy();
        ((CreditsActivity)getActivity()).setCreditInfo(now,amountText,creditName,creditUnit, canbuy);
        // The first result creates the adapter, reveals the list and sets its layout manager;
        // later results only hand the new list and balance text to the existing adapter.
        if (adapter == null) {
            adapter = new CreditHistoryAdapter(getContext(), transactions, amountText, creditUnit, cardId);
            recyclerView.setVisibility(View.VISIBLE);
            reloadLayout.setVisibility(View.GONE);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        }
        else{
            adapter.updateTransactions(transactions,  amountText);
        }

    }

    @Override
    public void onError(int code, String message) {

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
        }
        // Runs after either branch, so the swipe spinner stops in both cases.
        swipeRefresh.setRefreshing(false);
    }



    @Override
    public void onRefresh() {
      // A swipe always reloads transactions with the creditId from the arguments, whatever
      // creditUnit holds.
      loadTransactions();
    }

    /**
     * The host has to be a CreditsActivity, since the cast fails otherwise; its buy menu is
     * updated on every resume, before the superclass call.
     */
    @Override
    public void onResume() {
        ((CreditsActivity)getActivity()).updateBuyMenu();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Retry repeats whichever step is still outstanding: the credits lookup while the unit is
        // unknown, otherwise the transaction load.
        if (creditUnit == null || creditUnit.isEmpty()){
            loadCredits();
        }else{
            loadTransactions();
        }
    }
}
