package com.synera.cards.client;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.OrderViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import java.util.List;

/**
 * One product of the shop (extra "product"): picture, name, price and detail, and a button that
 * puts it into the cart of the shop screen that opened it.
 */
public class OrderDetailActivity extends ToolAppActivity {
    private Order product;
    private ImageView imageView;
    private TextView nameView;
    private TextView priceView;
    private TextView priceBeforeView;
    private TextView detailView;
    private TextView cartCountView;
    private Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        product = (Order) getIntent().getSerializableExtra("product");

        imageView = findViewById(R.id.product_image);
        nameView = findViewById(R.id.product_name);
        priceView = findViewById(R.id.product_price);
        priceBeforeView = findViewById(R.id.product_price_before);
        detailView = findViewById(R.id.product_detail);
        cartCountView = findViewById(R.id.cart_count);
        addButton = findViewById(R.id.add_to_cart);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });
        refresh();
    }

    private void addToCart() {
        if (OrderNGViewmodel.getInstance() != null) {
            OrderNGViewmodel.getInstance().addOrder(product);
        } else if (OrderViewmodel.getInstance() != null) {
            OrderViewmodel.getInstance().addOrder(product);
        } else {
            return;
        }
        addButton.post(new OrderDetailRunnable(this));
    }

    /**
     * Shows the product and how many of it the cart holds.
     */
    void refresh() {
        if (product == null) {
            return;
        }
        getSupportActionBar().setTitle(product.product_name);
        nameView.setText(product.product_name);
        priceView.setText(AppUtils.formatCurrencySafe(this, product.product_price, product.currency));
        if (product.product_price_beforediscount > product.product_price) {
            priceBeforeView.setText(AppUtils.formatCurrencySafe(this, product.product_price_beforediscount, product.currency));
            priceBeforeView.setVisibility(View.VISIBLE);
        } else {
            priceBeforeView.setVisibility(View.GONE);
        }
        String detail = product.detail != null && !product.detail.isEmpty() ? product.detail : product.description;
        detailView.setText(detail != null ? Html.fromHtml(detail) : "");
        addButton.setVisibility(product.canbuy ? View.VISIBLE : View.GONE);

        String imageUrl = ApiConfig.baseUrl + product.image + "?token=" + CardApiClient.getAccountToken(this)
                + "&uuid=" + CardApiClient.getDeviceUuid(this);
        Glide.with(this).load(imageUrl).placeholder(R.drawable.post_load_icon).into(imageView);

        int inCart = 0;
        List<Order> cart = null;
        if (OrderNGViewmodel.getInstance() != null) {
            cart = OrderNGViewmodel.getInstance().getOrdersData().getValue();
        } else if (OrderViewmodel.getInstance() != null) {
            cart = OrderViewmodel.getInstance().getOrdersData().getValue();
        }
        if (cart != null) {
            for (Order order : cart) {
                if (order.credit_product_id.contentEquals(product.credit_product_id)) {
                    inCart = order.numorder;
                }
            }
        }
        cartCountView.setText(getString(R.string.in_cart_count, inCart));
        cartCountView.setVisibility(inCart > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
