/*
 * Hosts a four-page shop pager for one card, identified by the "card_arg" string, and keeps a
 * bottom tab bar, the pager and a cart-count badge in step. onCreate reads the card id, finishes
 * at once if it is missing, then builds the pager adapter and both view models from it, so every
 * later query and intent depends on that id. Tab clicks move the pager and page changes move the
 * highlight, both through setTabSelection. The badge is filled by an observer, but its TextView is
 * only found in onCreateOptionsMenu, so counts that arrive before the menu exists are not shown.
 * Order history and checkout are started for a result, and onActivityResult chains history into
 * checkout and refreshes orders after a successful checkout.
 */
package com.synera.cards.client.newhome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.adapter.OrderAdapter;
import app.adapter.ShopTabAdapter;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

import java.util.Objects;

public class ShopList extends ToolAppActivity implements View.OnClickListener
        ,OrderAdapter.OnOrderClickListener
 {
    /**
     * Stays null until onCreate; it is then the selection argument of every CardProvider query and
     * the extra passed to child screens.
     */
    private String cardId = null;
     private ViewPager shopPager;
    private Context context;
    private View homeTab, foryouTab, categoryTab, myOrdersTab;
     private OrderNGViewmodel orderViewModel;
     private OrderHistoryViewmodel orderHistoryViewModel;

     /**
      * Reads the "name" column of the first row matching the card id; returns "" when the cursor
      * is null or has no rows. onCreate calls it twice, once for the pager adapter and once for
      * the view model.
      */
     private String getCardName()
    {
        String cardname = "";
        Cursor cardsCursor = this.getContentResolver()
                .query(
                        CardProvider.CARDS_URI,
                        new String[]{"name"},
                        "card_id LIKE ?",
                        new String[]{cardId},
                        null
                );
        if (cardsCursor != null && cardsCursor.getCount() > 0) {
            cardsCursor.moveToFirst();
            cardname = cardsCursor.getString(cardsCursor.getColumnIndex("name"));
        }
        // The cursor is closed whether or not a row was read.
        if (cardsCursor != null)
            cardsCursor.close();
        return cardname;
    }

    /**
     * Every caller passes exactly one true, in the order home, for-you, category, my-orders, which
     * matches pager pages 0 to 3.
     */
    private void setTabSelection(boolean home, boolean foryou, boolean cat, boolean my)
    {
        homeTab.setSelected(home);
        foryouTab.setSelected(foryou);
        categoryTab.setSelected(cat);
        myOrdersTab.setSelected(my);
    }

    @Override
     public void onOrderClick(String orderid) {
         // The card id comes from the view model, not the field, and the cart is refreshed before
         // leaving; request code 102 lets onActivityResult recognise the return from order
         // history.
         Intent intent = new Intent(this, OrderHistoryActivity.class);
         Bundle bundle = new Bundle();
         bundle.putString("arg_cardid", orderViewModel.getCardID());
         bundle.putString("arg_orderid", orderid);
         orderViewModel.updateCart();
         intent.putExtras(bundle);
         startActivityForResult(intent, 102);
    }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		 // 3478 is the request code of every checkout launch here, from the menu action and from
		 // the 102 branch below; a RESULT_OK return reloads the orders and stops.
		 if(requestCode == 3478) {
			 if (resultCode == RESULT_OK) {
				 orderViewModel.updateOrder(this);
				 return;
			 }
		 }
		 if (requestCode == 102)
		 {
			 // Checkout opens even when no extra came back; only the cart-status update needs the
			 // "data" extra.
			 if (resultCode == 2)
			 {  // result of order history to checkout
				 if (data != null) {
					 CartUpdateResponse cart = (CartUpdateResponse) data.getSerializableExtra("data");
					 orderViewModel.updateCartStatus(cart);
				 }
				 Intent chkIntent = new Intent(this, CheckoutActivity.class);
				 // Using 3478 again means a successful checkout started from history comes back
				 // through the first branch and reloads orders.
				 startActivityForResult(chkIntent, 3478);
			 }
		 }
	 }

	 @Override
    public void onClick(View view)
    {
        // Each tab id maps to one page index, 0 to 3; any other id is ignored.
        switch (view.getId())
        {
            case R.id.create_bar_home:
                shopPager.setCurrentItem(0, true);
                setTabSelection(true, false, false, false);
                break;
            case (R.id.create_bar_foryou):
                shopPager.setCurrentItem(1, true);
                setTabSelection(false, true,false, false);
                break;
            case (R.id.create_bar_category):
                shopPager.setCurrentItem(2, true);
                setTabSelection(false, false, true, false);
                break;
            case (R.id.create_bar_myorders):
                shopPager.setCurrentItem(3, true);
                setTabSelection(false, false, false, true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_shoplist);

        Intent in = getIntent();
        // The launch extra "custom_name" replaces the action bar title only when it is present and
        // non-empty.
        if(in.getStringExtra("custom_name") != null && !in.getStringExtra("custom_name").isEmpty()) {
            getSupportActionBar().setTitle(in.getStringExtra("custom_name"));
        }

        // The id written by onSaveInstanceState takes precedence over the launch extra after
        // recreation.
        if (savedInstanceState != null)
            cardId = savedInstanceState.getString("card_arg");
        else
            cardId = in.getStringExtra("card_arg");

        // Without a card id the activity finishes before any view setup, so shopPager and both
        // view models stay null; onResume checks the view models for null because of this path.
        if (cardId == null) {
            finish();
            return;
        }

        AppCompatImageButton searchButton = findViewById(R.id.msearch_button);
        searchButton.setImageDrawable(AppUtils.getTintedDrawable(getResources(), R.drawable.ic_shop_search));

        homeTab = findViewById(R.id.create_bar_home);
        foryouTab = findViewById(R.id.create_bar_foryou);
        categoryTab = findViewById(R.id.create_bar_category);
        myOrdersTab = findViewById(R.id.create_bar_myorders);

        EditText ed = findViewById(R.id.msearch);
        // Any touch on the field opens ShopSearch for the same card; returning true consumes the
        // event, so the field here does not handle it itself.
        ed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent intent = new Intent(context, ShopSearch.class);
                intent.putExtra("card_arg", cardId);
                startActivity(intent);

                return true;
            }
        });
        homeTab.setOnClickListener(this);
        foryouTab.setOnClickListener(this);
        categoryTab.setOnClickListener(this);
        myOrdersTab.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shopPager = findViewById(R.id.shop_tab);
        ShopTabAdapter shopTabAdapter = new ShopTabAdapter(
                getSupportFragmentManager(),
                cardId, getCardName()
        );
        shopPager.setAdapter(shopTabAdapter);
        // The first highlight matches page 0, the pager's starting page.
        setTabSelection(true, false, false, false);
        // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
        shopPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position)
                {
                    case 0:
                        setTabSelection(true, false, false, false);
                        break;
                    case 1:
                        setTabSelection(false, true, false, false);
                        break;
                    case 2:
                        setTabSelection(false, false, true, false);
                        break;
                    case 3:
                        setTabSelection(false, false, false, true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // ViewModelProviders scopes the model to this activity; init is still called on every
        // onCreate, and updateCart then feeds the count observer below.
        orderViewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
        orderViewModel.init(this, cardId, getCardName());
        orderViewModel.updateCart();
        orderViewModel.getOrdersNumber().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                // The observer is raw-typed, so the value is cast from Object and unboxed to an
                // int.
                int numOfOrders = (int)o;
                if(orderCountView != null)
                {
                    if (numOfOrders > 0) {
                        orderCountView.setVisibility(View.VISIBLE);
                        orderCountView.setText(String.valueOf(numOfOrders));
                    }
                    else {
                        orderCountView.setVisibility(View.GONE);
                    }
                }
            }
        });

        orderHistoryViewModel = ViewModelProviders.of(this).get(OrderHistoryViewmodel.class);
        orderHistoryViewModel.init(this, cardId);

    }



    /**
     * Set only in onCreateOptionsMenu; the count observers check it for null until the menu is
     * built.
     */
    TextView orderCountView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_detail, menu);
        MenuItem item = menu.findItem(R.id.action_add_order);
        View rootView = item.getActionView();
        // Only a has_shop_buy value of exactly 1 enables the cart action; a null cursor, no row or
        // any other value hides it.
        Cursor cursor =  this.getContentResolver()
                .query(
                        CardProvider.CARDS_URI,
                        new String[]{"has_shop_buy"},
                        "card_id LIKE ?",
                        new String[]{cardId},
                        null
                );
        boolean card_has_shop_buy = false;
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            card_has_shop_buy = (cursor.getInt(0) == 1);
        }
        if (cursor != null)
            cursor.close();
        if(card_has_shop_buy == false)
        {
            menu.findItem(R.id.action_add_order).setVisible(false);
        }
        // The badge is looked up even when the item is hidden, so count updates still reach it.
        orderCountView = rootView.findViewById(R.id.txtCount);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // context was set to this activity in onCreate, so requireNonNull passes once
                // onCreate has run.
                startActivityForResult(new Intent(Objects.requireNonNull(context), CheckoutActivity.class), 3478);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes history and cart on every return to the foreground, so changes made in
        // checkout or order history show here; the null checks cover the early finish in onCreate.
        if(orderHistoryViewModel != null)
            orderHistoryViewModel.refresh(this);
        if(orderViewModel != null)
            orderViewModel.updateCart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the card id is persisted; onCreate reads it back under the same key.
        outState.putString("card_arg", cardId);
        super.onSaveInstanceState(outState);
    }
}
