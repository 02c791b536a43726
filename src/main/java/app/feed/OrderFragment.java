/*
 * Shows a card's shop products as a paged, filterable, searchable list and lets the user buy or
 * try them, with a cart badge and shop actions in the toolbar. The view model holds the data: the
 * fragment gives it the card id, a category or a keyword, and observeOrders then submits each new
 * paged list to the adapter. Lifecycle order matters: onCreateView reads the card id and builds
 * the views, onViewCreated sets up the view model and its observers, and onActivityCreated
 * requests categories and cart once per instance. Checkout, history and detail screens report back
 * through onActivityResult, and the try flow returns through onCheckOrderFinish.
 */
package app.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.FeedAdapter;
import app.adapter.ProductPagedAdapter;
import app.cards.AppUtils;
import app.listener.CardActionListener;
import app.task.CheckOrderTask;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LongRouteActivity;
import com.synera.cards.client.OrderDetailActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends TaskFragment
        implements FeedAdapter.ItemCallback, View.OnClickListener, CardActionListener, SwipeRefreshLayout.OnRefreshListener, CheckOrderTask.CheckOrderListener {

    private ProductPagedAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Set to this fragment in onCreate and onActivityCreated and handed to the adapter, so product
     * clicks come back here.
     */
    private CardActionListener callback;

    /**
     * Package-visible so the listeners in this package can push a category or cart request into
     * it; onViewCreated replaces it with a fragment-scoped instance.
     */
    OrderViewmodel viewModel;
    /**
     * Ensures categories and cart are requested only on the first onActivityCreated of this
     * instance, not again when the view is rebuilt.
     */
    private boolean needsInit = true;
    /**
     * Last count given to setCartCount; the posted UI update reads this field rather than its
     * argument, so the latest value wins.
     */
    int cartCount = 0;

    MenuItem addOrderMenuItem, historyMenuItem, filterMenuItem;

    /**
     * The fragment itself, set in onCreateView; observeOrders ties the order observers to it
     * rather than to the view lifecycle.
     */
    LifecycleOwner lifecycleOwner;

    /**
     * Built by the category observer; stays null until categories arrive while the filter item
     * exists, and both filter click paths do nothing while it is null.
     */
    private PopupMenu categoryMenu = null;

    private RecyclerView orderList;
    private TextView emptyView;
    /**
     * Badge on the cart action view, found in onCreateOptionsMenu; null before the menu exists.
     */
    TextView countView;
    AppCompatAutoCompleteTextView searchInput;
    private ImageButton searchButton;

    /**
     * Read from the "arg_cardid" argument in onCreateView; every card query and every launched
     * screen uses it.
     */
    private String cardId = null;
    private View successView, blackView;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True while the search box has text; the search button then clears the text instead of
     * searching it.
     */
    private boolean hasKeyword = false;

    public OrderFragment() {
    }

    /**
     * Looks up the card's name by card_id (matched with LIKE) and returns the first row's value,
     * or an empty string when no row matches; the cursor is closed either way.
     */
    private String getCardName(){
        Cursor c = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[] {"name"}, "card_id like ?", new String[] { cardId }, null);
        String card = "";
        if(c != null && c.getCount() > 0) {
            c.moveToFirst();
            card = c.getString(0);
        }
        if(c != null)
            c.close();
        return card;
    }

    /**
     * Loads the drawable and tints it with the accent color before setting it, so the search and
     * clear icons share the same tint.
     */
    private void setButtonIcon(ImageButton button, @DrawableRes int drawableId){
        Drawable icon;
        icon = ResourcesCompat.getDrawable(button.getResources(), drawableId, null);
        DrawableCompat.setTint(icon, button.getResources().getColor(R.color.accent));
        DrawableCompat.setTint(icon, button.getResources().getColor(R.color.accent));
        button.setImageDrawable(icon);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callback = this;
        // onViewCreated runs before this, so these requests go to the fragment-scoped view model
        // created there.
        if(needsInit) {
            viewModel.updateCategory();
            viewModel.updateCart();
            needsInit = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        callback = this;
        // Activity-scoped model used only until onViewCreated replaces it.
        viewModel = ViewModelProviders.of(getActivity()).get(OrderViewmodel.class);
    }

    /**
     * Shows the shop controls only when the card's row has has_shop_buy equal to 1; with no card
     * id or no matching row, shopBuy stays false.
     */
    public void updateMenuVisibility() {
        boolean shopBuy =false;
        if(cardId != null) {
            shopBuy = false;
            Cursor c = getContext().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_shop_buy"}, "card_id like ?", new String[]{cardId}, null);


            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                shopBuy = c.getInt(0) == 1;
            }
            if (c != null)
                c.close();
        }

        if(shopBuy) {
            rootView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
            if(addOrderMenuItem != null)
                addOrderMenuItem.setVisible(true);
            if(historyMenuItem != null)
                historyMenuItem.setVisible(true);
            if(filterMenuItem != null)
                filterMenuItem.setVisible(true);
        } else {
            // This branch hides only the cart and history items; the search layout and a filter
            // item shown by the category observer keep their current state.
            if(addOrderMenuItem != null)
                addOrderMenuItem.setVisible(false);
            if(historyMenuItem != null)
                historyMenuItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated menu creation from stacking duplicate items.
        menu.clear();
        inflater.inflate(R.menu.order, menu);
        MenuItem cartMenu = menu.findItem(R.id.action_add_order);
        View actionView = cartMenu.getActionView();
        countView = actionView.findViewById(R.id.txtCount);
        // cartCount++ yields the old value and setCartCount stores it back, so the field ends
        // unchanged: with 3, it passes 3 and cartCount stays 3.
        setCartCount(cartCount++);
        // A custom action view takes its own clicks, so checkout is wired here as well as in
        // onOptionsItemSelected.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheckout();
            }
        });

        // Shows the count the view model already holds, since its observer may have fired before
        // countView existed.
        if(viewModel != null)
            setCartCount(viewModel.getOrdersNumber().getValue());

        filterMenuItem = menu.findItem(R.id.action_filter);
        addOrderMenuItem = menu.findItem(R.id.action_add_order);
        historyMenuItem = menu.findItem(R.id.action_history_order);

        View filterActionView = filterMenuItem.getActionView();
        filterActionView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // No popup until the category observer has built one.
                if(categoryMenu == null)
                    return;
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) categoryMenu.getMenu(), v);
                menuHelper.show();
            }
        });
        // Runs after the items are found so their visibility can be applied.
        updateMenuVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh and the error snackbar's retry both end here; the spinner stops when
        // the order observer receives the reloaded list.
        if(viewModel != null)
            viewModel.refreshOrders();
    }

    /**
     * Registers a new observer on the order list, owned by the fragment, on each call; category
     * selection, search and onViewCreated all call it after changing the query. Each delivered
     * list stops the refresh spinner, toggles the empty text and is diffed into the adapter, after
     * which menu visibility is checked again.
     */
    final void observeOrders(){
        viewModel.getOrder().observe(lifecycleOwner, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                PagedList<Order> orders = (PagedList<Order>) o;
                setLoading(false);
                int first = 0, last = 0;

                // A null or empty list shows the no-products text in place of the loading text set
                // in onViewCreated.
                if(orders != null && orders.size() > 0)
                    emptyView.setVisibility(View.GONE);
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_products);
                }

                first = layoutManager.findFirstVisibleItemPosition();
                last = layoutManager.findLastVisibleItemPosition();

                adapter.submitList(orders);
                updateMenuVisibility();
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the count and, once the badge view exists, posts a UI-thread update so callers on any
     * thread can use it.
     */
    public void setCartCount(final int count) {
        cartCount = count;
        if (countView != null) {
            // Negative counts are stored but leave the badge as it was.
            if (count < 0) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Zero hides the badge; a count of 2 shows "2".
                    if (cartCount == 0)
                        countView.setVisibility(View.GONE);
                    else {
                        countView.setVisibility(View.VISIBLE);
                        countView.setText(Integer.toString(cartCount));
                    }
                }
            });

        }
    }

    @Override
    public View getHeaderView(int position, String category, View convertView) {
        return null;
    }

    @Override
    public void onListEmpty() {

    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Hides the keyboard, then sends the search box text (not the passed view's text) as the
     * keyword and re-observes orders. Returns false when there is no view model, so an editor
     * action is then left unconsumed.
     */
    static boolean submitSearch(OrderFragment fragment, TextView view) {

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (fragment.viewModel != null) {

            fragment.viewModel.setKeyword(fragment.lifecycleOwner, fragment.searchInput.getText().toString());
            fragment.observeOrders();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        // On first creation cardId is still null here, so this takes the no-shop-buy branch.
        updateMenuVisibility();
        lifecycleOwner = this;
        orderList = rootView.findViewById(R.id.order_list);
        emptyView = rootView.findViewById(R.id.empty);
        successView = rootView.findViewById(R.id.success_view);
        blackView = rootView.findViewById(R.id.black);

        searchInput = rootView.findViewById(R.id.search);

        rootView.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With text present the button acts as clear: it empties the box and then searches
                // with an empty keyword.
                if(hasKeyword) {
                    searchInput.setText("");
                }
                submitSearch(OrderFragment.this, searchInput);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The icon swaps between clear and search as the box gains or loses text;
                // searchButton is assigned below, before any edit can reach this.
                if(charSequence.length() > 0)
                {
                    hasKeyword = true;
                    setButtonIcon(searchButton, R.drawable.ic_clear_search);
                } else {
                    hasKeyword = false;
                    setButtonIcon(searchButton, R.drawable.ic_shop_search);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchButton = ((ImageButton) rootView.findViewById(R.id.search_button));
        setButtonIcon(searchButton, R.drawable.ic_shop_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard search action submits; the suggestion dropdown is closed first
                // so it does not cover the results.
                if(i == EditorInfo.IME_ACTION_SEARCH) { //Search key action
                    AutoCompleteTextView tv = searchInput;
                    if (tv != null) {
                        tv.dismissDropDown();
                    }
                    return submitSearch(OrderFragment.this, textView);
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());


        // The refresh gesture and spinner are wired only when a card id argument is given; without
        // one swipeRefresh stays null and setLoading does nothing.
        if (getArguments() != null) {
            cardId = getArguments().getString("arg_cardid");
            if(cardId != null) {
                if(swipeRefresh != null)
                    swipeRefresh.setRefreshing(true);
                swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
                swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.accent));
                swipeRefresh.setOnRefreshListener(this);
            }
        }

        orderList.setLayoutManager(layoutManager);
        orderList.setNestedScrollingEnabled(true);
        return rootView;
    }

    /**
     * Reverse of the reveal in onTryClick. Example: a 400x300 view gives cx 200, cy 150 and a
     * radius of 250, enough to reach the corners.
     */
    public void hideSuccessView() {
        int cx = successView.getWidth() / 2;
        int cy = successView.getHeight() / 2;

        // radius that covers the whole view
        float finalRadius = (float) Math.hypot(cx, cy);

        // shrink the view from the full radius down to zero
        double startRadius = Math.hypot(cx, cy);
        Animator anim = ViewAnimationUtils.createCircularReveal(successView, cx, cy, finalRadius, 0);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hidden only at the end, because the view must stay shown while the circle
                // shrinks.
                successView.setVisibility(View.INVISIBLE);
            }
        });

        // start the animation and hide the dimmed background
        anim.start();
        // The dim background goes at once rather than waiting for the animation.
        blackView.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when no swipe layout was wired.
     */
    public void setLoading(boolean loading){
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(loading);
        }
    }

    /**
     * Request code 3478 is shared with the order detail screen, and onActivityResult treats both
     * results alike.
     */
    public void openCheckout(){
        Intent intent = new Intent(getContext(), CheckoutActivity.class);
        intent.putExtra("cardid", cardId);
        intent.putExtra("cardname", getCardName());
        startActivityForResult(intent, 3478);
    }

    /**
     * Every branch falls through to the superclass result; the filter item opens the category
     * popup with icons forced on, and only once it has been built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_add_order){
            openCheckout();
        } else if(item.getItemId() == R.id.action_history_order) {
            Intent intent = new Intent(getContext(), OrderHistoryActivity.class);
            Bundle b = new Bundle();
            b.putString("arg_cardid", cardId);
            intent.putExtras(b);
            startActivityForResult(intent, 102);
        } else if(item.getItemId() == R.id.action_filter && categoryMenu != null) {
            MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) categoryMenu.getMenu(), item.getActionView());
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from checkout or detail reinitialises the view model for this card,
        // refreshes categories and finishes the host activity. The cast runs first, so if the host
        // is not a CardHomeActivity the exception is swallowed and nothing else happens.
        if(requestCode == 3478) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    CardHomeActivity home = (CardHomeActivity) getActivity();
                    viewModel.init(getContext(), cardId, getCardName());
                    viewModel.updateCategory();
                    home.finish();
                } catch (Exception e) {
                }
            }
        } else if(requestCode == 102){
            // History returns code 2 to ask for checkout: any cart update in the "data" extra is
            // applied first, and checkout opens even when there is none.
            if (resultCode == 2) {
                if (data != null) {
                    CartUpdateResponse resp = (CartUpdateResponse) data.getSerializableExtra("data");
                    viewModel.updateCartStatus(resp);
                }
                openCheckout();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replaces the activity-scoped model from onCreate with one scoped to this fragment; all
        // observers below and the init use it.
        viewModel = ViewModelProviders.of(this).get(OrderViewmodel.class);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.loading);
        // callback is this fragment, so product clicks arrive at onItemClick and onTryClick.
        adapter = new ProductPagedAdapter(getContext(), callback);
        // Needs cardId, which onCreateView has already read from the arguments.
        viewModel.init(getContext(), cardId, getCardName());
        orderList.setAdapter(adapter);

        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                Integer price = (Integer) o;
            }
        });


        viewModel.getError().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                ResultResponse res = (ResultResponse) o;
                // Code -2 is ignored; any other error shows a retry snackbar and is then reset so
                // the same error is not shown again.
                if (res != null && res.code != -2) {
                    AppUtils.showSnackbarWithAction(getActivity().findViewById(android.R.id.content), "No connection", "RETRY", new RetryClickListener(OrderFragment.this));
                    viewModel.resetError();
                }
            }
        });


        viewModel.getOrdersNumber().observe(getViewLifecycleOwner(), new Observer(){
            @Override
            public void onChanged(@Nullable Object o) {
                Integer number = (Integer) o;
                // Keeps the cart badge in step with the view model's order count.
                setCartCount(number);
            }
        });

        viewModel.getCategory().observe(getViewLifecycleOwner(), new Observer(){
            @Override
            public void onChanged(@Nullable Object o) {
                List<ShopCategory> categories = (List<ShopCategory>) o;
                // Categories that arrive before the menu exists are dropped, leaving categoryMenu
                // null.
                if(filterMenuItem != null) {
                    if(categories == null) {
                        filterMenuItem.setVisible(false);
                    } else {
                        filterMenuItem.setVisible(true);
                        categoryMenu = new PopupMenu(getContext(), filterMenuItem.getActionView());
                        Menu menu = categoryMenu.getMenu();
                        // Item id 0 means all categories; each category gets its numeric id plus
                        // one, and order i plus one keeps it after ALL. Example: id "4" named Tea
                        // becomes item 5, which CategoryMenuListener maps back to 4. A non-numeric
                        // id throws NumberFormatException here.
                        menu.add(0, 0, 0, "ALL");
                        for(int i = 0; i < categories.size(); i++){
                            menu.add(0, Integer.valueOf(categories.get(i).id).intValue() + 1, i + 1, categories.get(i).name);
                        }
                        categoryMenu.setOnMenuItemClickListener(new CategoryMenuListener(OrderFragment.this));
                    }
                }
            }
        });

        viewModel.getSuggestData().observe(getViewLifecycleOwner(), new Observer<String[]>() {
            @Override
            public void onChanged(@Nullable String[] o) {
                String suggests[] = o;
                ArrayAdapter<String> adapter
                        = new ArrayAdapter<>(getContext(),
                        R.layout.item_search_suggest,
                        R.id.suggest_item, suggests);
                searchInput.setAdapter(adapter);
                // Threshold 1 shows suggestions after the first typed character.
                searchInput.setThreshold(1);
            }
        });
                // Starts the order stream once every other observer is in place.
                observeOrders();
        }

        /**
         * Opens the detail screen with request code 3478, so an OK result from it takes the same
         * path as checkout.
         */
        @Override
        public void onItemClick(Order product){
            Intent intent = new Intent(getContext(), OrderDetailActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("product", product);
            intent.putExtras(b);
            startActivityForResult(intent, 3478);
        }

        @Override
        public void onTryClick(Order product){
            // A product with a try goes to the view model's try check, which reports back through
            // onCheckOrderFinish; otherwise a buyable product is added to the cart and the success
            // overlay is revealed from the center.
            if(product.hasTry) {
                if (viewModel != null) {
                    viewModel.loadTry(getContext(), product.credit_product_id, this);
                }
            } else if(product.canbuy) {
                if (viewModel != null) {
                    viewModel.addOrder(product);

                    // The dim layer is shown before the reveal starts; hideSuccessView hides both
                    // again.
                    blackView.setVisibility(View.VISIBLE);
                    // get the center for the clipping circle
                    int cx = successView.getWidth() / 2;
                    int cy = successView.getHeight() / 2;

                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.hypot(cx, cy);

                    // create the animator for this view (the start radius is zero)
                    Animator anim = ViewAnimationUtils.createCircularReveal(successView, cx, cy, 0, finalRadius);

                    // make the view visible and start the animation
                    successView.setVisibility(View.VISIBLE);
                    anim.addListener(new AnimationEndListener(this));
                    anim.start();
                }
            }
        }

    /**
     * Reached when the try check started in onTryClick finishes; opens the long route screen with
     * the product, the full list and its position.
     */
    @Override
    public void onCheckOrderFinish(boolean putLimit, String identity,Order product, ArrayList<Order> products, int position){
        Intent intent = new Intent(getContext(), LongRouteActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("product", product);
        b.putSerializable("products", products);
        b.putInt("position", position);
        intent.putExtras(b);
        startActivity(intent);
    }
}
