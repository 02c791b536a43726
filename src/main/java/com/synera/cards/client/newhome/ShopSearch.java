/*
 * Shows shop search for one card: an autocomplete field fed by view-model suggestions, a container
 * holding either a ShopSuggestFragment or a ShopSearchResultFragment2, and the same cart badge and
 * checkout action as the shop list. onCreate reads card, keyword and category from saved state or
 * the intent and chooses the first content: the keyword "#*" loads with a null keyword and the
 * category id, another keyword loads that keyword, a category name alone loads the category, and
 * otherwise the suggestion fragment opens with the keyboard raised. Later searches go through
 * runSearch, which creates the result fragment on first use and reuses it through the shared
 * resultFragment field, while onCardSelected always installs a fresh one.
 */
package com.synera.cards.client.newhome;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.synera.cards.yaowarat.R;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

import app.feed.ShopSuggestListener;
import app.feed.ShopSuggestFragment;
import app.feed.ShopSearchResultFragment2;

import app.cards.AppUtils;

import java.util.Objects;

public class ShopSearch extends ToolAppActivity implements ShopSuggestListener
{
	/**
	 * All four are filled in onCreate, from saved state when there is one, else from the launch
	 * intent.
	 */
	private String cardId = null;
	private String keyword = null;
	private String categoryId = null, categoryName;

	private OrderNGViewmodel viewModel;

	@Override
	public String getCardId() {
		return cardId;
	}

	/**
	 * Returns false and loads nothing while viewModel is null, which holds until near the end of
	 * onCreate; otherwise it loads the field's current text with the stored category id.
	 */
	static boolean runSearch(ShopSearch instance, TextView view)
	{
		boolean search_started = false;

		// The dropdown is dismissed first so the suggestion list does not stay over the results.
		instance.searchInput.dismissDropDown();
		// we need ViewModel to start search
		if(instance.viewModel != null)
		{
			// no result fragment to display search?
			if(instance.resultFragment == null)
			{
				// create one
				instance.resultFragment = ShopSearchResultFragment2.newInstance("", instance.cardId);
				// and add to view
				FragmentManager fragmentManager = instance.getSupportFragmentManager();
				// The fragment is created and committed only once; later calls reuse the same
				// instance.
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.container, instance.resultFragment);
				transaction.commit();
			}
			instance.resultFragment.loadOrders(view.getText().toString(), instance.categoryId);
			search_started = true;
		}
		return search_started;
	}

	/**
	 * Saves search history through the current result fragment; only the button and the keyboard
	 * search action call it, so plain typing does not store queries.
	 */
	static void refreshResults(ShopSearch instance)
	{
		if(instance.resultFragment != null) {
			instance.resultFragment.saveSearchHistory();
		}
	}

    /**
     * Shared by the static helpers, the listeners and onPause.
     */
    AppCompatAutoCompleteTextView searchInput;
	private AppCompatImageButton searchButton;
	private ShopSearchResultFragment2 resultFragment;
	private Context context;

	@Override
	public void onCardSelected(String suggestion) {

		// Hides the keyboard, puts the suggestion in the field with the cursor at its end, then
		// shows results in a new fragment. setText also fires the text watcher, which runs
		// runSearch first; the new fragment then replaces whatever that call placed in the
		// container.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		searchInput.clearFocus();

		searchInput.setText(suggestion);
		// The selection goes to the text length, after the last character; a five-letter
		// suggestion gives position 5.
		int pos = searchInput.getText().length();
		searchInput.setSelection(pos);
		searchInput.dismissDropDown();
		searchInput.clearFocus();


        // loadOrders is called on the new fragment before the transaction that attaches it is
        // committed.
        resultFragment = ShopSearchResultFragment2.newInstance("", this.cardId);
        resultFragment.loadOrders(suggestion, this.categoryId);
        // and add to view
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, resultFragment);
        transaction.commit();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.synera.cards.yaowarat.R.layout.activity_shopsearch);

		this.context = this;

		// Restore and launch use the same keys, including the "kerword_arg" spelling.
		if(savedInstanceState != null) {
			cardId = savedInstanceState.getString("card_arg");
			keyword = savedInstanceState.getString("kerword_arg");
			categoryId = savedInstanceState.getString("catid_arg");
			categoryName = savedInstanceState.getString("catname_arg");
		}
		else
		{
			Intent intent = getIntent();
			cardId = intent.getStringExtra("card_arg");
			keyword = intent.getStringExtra("kerword_arg");
			categoryId = intent.getStringExtra("catid_arg");
			categoryName = intent.getStringExtra("catname_arg");
		}
		searchInput = findViewById(com.synera.cards.yaowarat.R.id.msearch);

		searchButton = findViewById(com.synera.cards.yaowarat.R.id.msearch_button);
		searchButton.setImageDrawable(AppUtils.getTintedDrawable(getResources(), com.synera.cards.yaowarat.R.drawable.ic_shop_search));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runSearch(ShopSearch.this, searchInput);
				ShopSearch.refreshResults(ShopSearch.this);
			}
		});
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled; other actions return false and
				// keep their default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(ShopSearch.this, v);
					ShopSearch.refreshResults(ShopSearch.this);
					return true;
				}
				return false;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change runs a search without saving history; before viewModel is set
				// this does nothing.
				ShopSearch.runSearch(ShopSearch.this, searchInput);
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		// The "#*" keyword is checked before the general keyword branch, so it is never shown as a
		// title or passed as search text.
		if(keyword!=null && keyword.contentEquals("#*"))
		{
			resultFragment = ShopSearchResultFragment2.newInstance("", cardId);
			resultFragment.loadOrders(null, this.categoryId);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.container, resultFragment);
			transaction.commit();
		}
		else if(keyword != null) {
			// The keyword becomes the action bar title as well as the first search.
			getSupportActionBar().setTitle(keyword);

			resultFragment = ShopSearchResultFragment2.newInstance("", cardId);
			resultFragment.loadOrders(keyword, this.categoryId);
			// and add to view
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.container, resultFragment);
			transaction.commit();
		} else if(categoryName != null && !categoryName.isEmpty())
		{
			// keyword is null in this branch, so loadOrders gets a null keyword and filters by the
			// category id only.
			getSupportActionBar().setTitle(categoryName);

			resultFragment = ShopSearchResultFragment2.newInstance("", cardId);
			resultFragment.loadOrders(keyword, this.categoryId);
			// Replaces the fragment that a recreated activity restores, so one list shows.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, resultFragment);
			transaction.commit();
		}
		else {
			// With no keyword and no category name, suggestion mode opens: the keyboard toggle and
			// focus request are made now and repeated 300 ms later through a Handler on this
			// thread.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			searchInput.requestFocus();
			ShopSuggestFragment suggestFragment = new ShopSuggestFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, suggestFragment);
			transaction.commit();

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					searchInput.requestFocus();
				}
			}, 300);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Created after the first content, so runSearch calls made before this point return false.
		viewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
		String cardName = "";
		// Same lookup as the shop list's name query: the first matching row's "name", or "" when
		// there is none.
		Cursor cardsCursor = getContentResolver()
				.query(
						CardProvider.CARDS_URI,
						new String[]{"name"},
						"card_id LIKE ?",
						new String[]{cardId},
						null
				);
		if (cardsCursor != null && cardsCursor.getCount() > 0) {
			cardsCursor.moveToFirst();
			cardName = cardsCursor.getString(cardsCursor.getColumnIndex("name"));
		}
		if (cardsCursor != null) {
			cardsCursor.close();
		}
		viewModel.init(this, cardId, cardName);
		viewModel.updateCart();

		// Each new suggestion array replaces the field's adapter; a threshold of 1 lets the
		// dropdown open after one typed character.
		viewModel.getSuggestData().observe(this, new Observer<String[]>() {
			@Override
			public void onChanged(String[] items) {
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, com.synera.cards.yaowarat.R.layout.item_search_suggest, com.synera.cards.yaowarat.R.id.suggest_item, items);
				searchInput.setAdapter(adapter);
				searchInput.setThreshold(1);
			}
		});
		// Same badge logic as the shop list: shown with the count when above zero, hidden at zero,
		// and skipped until the menu has set orderCountView.
		viewModel.getOrdersNumber().observe(this, new Observer() {
			@Override
			public void onChanged(@Nullable Object o) {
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
	}

	TextView orderCountView;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.synera.cards.yaowarat.R.menu.order_detail, menu);
		MenuItem item = menu.findItem(com.synera.cards.yaowarat.R.id.action_add_order);
		View rootView = item.getActionView();
		// Only a has_shop_buy value of exactly 1 keeps the cart action visible; no row hides it.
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
		if (cursor != null) {
			cursor.close();
		}
		if(card_has_shop_buy == false)
		{
			menu.findItem(com.synera.cards.yaowarat.R.id.action_add_order).setVisible(false);
		}
		orderCountView = rootView.findViewById(com.synera.cards.yaowarat.R.id.txtCount);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checkout is started with request code 3478, the same code the shop list uses.
				startActivityForResult(new Intent(Objects.requireNonNull(context), CheckoutActivity.class), 3478);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		// Hides the keyboard and drops focus whenever the screen leaves the foreground.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		searchInput.clearFocus();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keyword is not written here, so after recreation getString yields null for it and
		// onCreate takes the category branch when a category name exists, else suggestion mode.
		outState.putString("card_arg", cardId);
		outState.putString("catid_arg", categoryId);
		outState.putString("catname_arg", categoryName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Clears focus each time the screen becomes visible, so the field starts unfocused.
		if(searchInput != null)
			searchInput.clearFocus();
	}
}
