/*
 * Shows the user's order history from an OrderHistoryViewmodel, switching between loading, empty
 * and list states as its data changes. Errors appear as text plus a snackbar whose retry reloads
 * orders. While resumed, a not-exported broadcast receiver reloads history on an order status
 * update action; it is replaced on each resume and unregistered on detach. The host context, when
 * it implements the click interface, receives order clicks.
 */
package app.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OrderAdapter;
import app.cards.AppUtils;

import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.yaowarat.R;

import java.util.List;

public class OrderHistoryFragment extends BaseFragment {
    RecyclerView orderList;

    TextView emptyText;

    ImageView emptyImage;

    OrderHistoryViewmodel viewModel;

    OrderAdapter adapter;

    View progressView;

    OrderAdapter.OnOrderClickListener clickListener;

    BroadcastReceiver statusReceiver;

    View rootView;

    Context attachedContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedContext = context;
        try {
            // Hosts that do not implement the interface leave clickListener null, and the adapter
            // is built with null.
            clickListener = (OrderAdapter.OnOrderClickListener) context;
        } catch (ClassCastException cce) {
            //do nothing
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        rootView = view;
        emptyText = (TextView) view.findViewById(R.id.nocontent_text);
        progressView = view.findViewById(R.id.progress);
        emptyImage = (ImageView) view.findViewById(R.id.nocontent_image);

        // The title is set only when hosted by OrderHistoryActivity.
        if(getContext() instanceof OrderHistoryActivity) {
            ((OrderHistoryActivity)getContext()).setTitle("My Orders");
        }

        // Reset so a recreated view builds a new adapter for its new RecyclerView.
        adapter = null;
        orderList = (RecyclerView) view.findViewById(R.id.order_list);
        viewModel = OrderHistoryViewmodel.getInstance();
        // Observers are tied to the view's lifecycle owner, so they stop with the view.
        viewModel.getError().observe(getViewLifecycleOwner(), new Observer<ResultResponse>() {
            @Override
            public void onChanged(@Nullable ResultResponse resultResponse) {
                // A null response or code -2 leaves the screen unchanged.
                if(resultResponse==null || resultResponse.code == -2)
                    return;
                emptyText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
                emptyText.setText(resultResponse.msg);
                AppUtils.showSnackbarWithAction(rootView, resultResponse.msg, "RETRY", new RetryClickListener3(OrderHistoryFragment.this));
                // Resetting the error after showing it keeps the same message from being shown
                // again.
                viewModel.resetError();
            }
        });
        viewModel.getOrderHistory().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                List orderItems = (List) o;
                // The adapter is created only on the first non-empty list; null shows the loading
                // state and an empty list the no-orders state without an adapter.
                if(adapter==null) {
                    if(orderItems == null) {
                        progressView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        emptyText.setText(R.string.loading);
                    } else if(orderItems.isEmpty()) {
                        progressView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_orders);
                    } else {
                        progressView.setVisibility(View.GONE);
                        adapter = new OrderAdapter(getContext(), orderItems, clickListener);
                        orderList.setLayoutManager(new LinearLayoutManager(getContext()));
                        orderList.setAdapter(adapter);
                        emptyText.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);

                    }
                } else {
                    // With an adapter present, null again shows loading but keeps the current
                    // rows.
                    if (orderItems == null) {
                        progressView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        emptyText.setText(R.string.loading);
                    } else if (orderItems.isEmpty()) {
                        // An empty list is still pushed to the adapter so old rows disappear
                        // behind the no-orders message.
                        adapter.setOrders(orderItems);
                        progressView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_orders);
                    } else {
                        progressView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                        adapter.setOrders(orderItems);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        // Unregisters the receiver while the attached context is still known, then drops it so
        // onResume starts clean.
        if(statusReceiver!=null) {
            if(attachedContext != null)
                attachedContext.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        if(attachedContext != null) {
            // Drop the receiver of an earlier resume before registering a new one
            if(statusReceiver != null)
                attachedContext.unregisterReceiver(statusReceiver);
            // The filter needs both the action and the account authority category to match.
            IntentFilter ift = new IntentFilter();
            ift.addAction("updateorderstatus");
            ift.addCategory(getString(R.string.account_authority));
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action is checked again before reloading with the receiving context.
                    if(intent.getAction().contentEquals("updateorderstatus")) {
                        if(viewModel!=null)
                            viewModel.reloadOrderHistory(context);
                    }
                }
            };
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(attachedContext, statusReceiver, ift, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        super.onResume();
    }
}
