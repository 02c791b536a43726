package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.adapter.OrderAdapter;
import app.feed.OrderDetailFragment;
import app.feed.OrderHistoryFragment;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

/**
 * The orders of a card (arg_cardid): the list, or with arg_orderid the detail of that order;
 * arg_showdialog asks the detail to open its payment dialog.
 */
public class OrderHistoryActivity extends ToolAppActivity implements OrderAdapter.OnOrderClickListener {
    private OrderHistoryViewmodel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String cardId = intent.getStringExtra("arg_cardid");
        String orderId = intent.getStringExtra("arg_orderid");
        boolean showDialog = intent.getBooleanExtra("arg_showdialog", false);

        viewModel = ViewModelProviders.of(this).get(OrderHistoryViewmodel.class);
        viewModel.init(this, cardId);

        if (savedInstanceState == null) {
            if (orderId != null && !orderId.isEmpty()) {
                showOrder(orderId, showDialog, false);
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.content, new OrderHistoryFragment()).commit();
            }
        }
    }

    @Override
    public void onOrderClick(String id) {
        showOrder(id, false, true);
    }

    private void showOrder(String orderId, boolean showDialog, boolean addToBackStack) {
        viewModel.LoadOrderWithId(orderId, this);
        OrderDetailFragment detail = new OrderDetailFragment();
        if (showDialog) {
            detail.requestDialog();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content, detail);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
