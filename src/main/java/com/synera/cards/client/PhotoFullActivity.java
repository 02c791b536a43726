/*
 * Full-screen pager over one card's photos. The card id and an optional local photo id come from
 * the intent extras. PhotoPagerAdapter queries the card's image rows whose status does not start
 * with D, sorted by img_order, and builds each page as an ImagePagerFragment given that row's
 * image URL. The first page shown is the photo with the given local id, or the default photo when
 * no id is passed. From onResume on, a receiver closes the screen when the logout broadcast
 * arrives.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.CirclePageIndicator;
import com.synera.cards.client.view.HackyViewPager;
import com.synera.cards.yaowarat.R;

import app.feed.ImagePagerFragment;

public class PhotoFullActivity extends FragmentActivity {
	String logoutAction;
	BroadcastReceiver br;

	/**
	 * Holds a single cursor for its lifetime; with a null card id the cursor stays null and the
	 * pager has no pages.
	 */
	public static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		private Cursor cursor;

		public PhotoPagerAdapter(FragmentManager fm, Context context,
				String cardId) {
			super(fm);
			if (cardId != null) {
				ContentResolver contentResolver = context
						.getContentResolver();
				cursor = contentResolver
						.query(CardProvider.IMAGES_URI,
								new String[] { "img_url", "defaultOrder", "local_id" },
								"card_id LIKE ? and status not like 'D%'",
								new String[] { cardId }, "img_order asc");
			}
		}
		
		/**
		 * Returns the index of the first row whose defaultOrder is 1, scanning from the first row.
		 * With no flagged row it returns the row count (e.g. 3 for three rows), and 0 for an empty
		 * or missing cursor. It moves the shared cursor, which getItem repositions before reading.
		 */
		static int findDefaultOrderIndex(PhotoPagerAdapter adapter){
			int index = 0;		
			if (adapter.cursor != null && adapter.cursor.getCount() >= 1) {
				adapter.cursor.moveToFirst();
	
				do {
					int isDefault = adapter.cursor.getInt(adapter.cursor
							.getColumnIndex("defaultOrder"));
					if (isDefault == 1) {		
						return index;
					}
					index++;
				} while (adapter.cursor.moveToNext());
			}
			return index;
		}

		/**
		 * Same scan keyed on local_id: the index of the first matching row, otherwise the row
		 * count, or 0 for an empty or missing cursor.
		 */
		static int findLocalIdIndex(PhotoPagerAdapter adapter, int localId){
			int index = 0;		
			if (adapter.cursor != null && adapter.cursor.getCount() >= 1) {
				adapter.cursor.moveToFirst();
	
				do {
					int local = adapter.cursor.getInt(adapter.cursor
							.getColumnIndex("local_id"));
					if (local == localId) {		
						return index;
					}
					index++;
				} while (adapter.cursor.moveToNext());
			}
			return index;		
		}

		@Override
		public int getCount() {
			if (cursor != null) {
				return cursor.getCount();
			}
			return 0;
		}

		/**
		 * Moves the shared cursor to the page's row before reading img_url; with no cursor the
		 * fragment gets a null URL.
		 */
		@Override
		public Fragment getItem(int position) {
			String imgUrl = null;
			if (cursor != null) {
				cursor.moveToPosition(position);
				imgUrl = cursor.getString(cursor
						.getColumnIndex("img_url"));
			}
			Fragment fragment = new ImagePagerFragment();
			Bundle args = new Bundle();
			args.putString("resurl", imgUrl);
			fragment.setArguments(args);
			return fragment;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Hide title and status bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before content is set, so the window setup above
		// precedes super.onCreate and setContentView.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photofull);

		Bundle data = getIntent().getExtras();

		String cardId = null;
		int localId = 0;

		if (data != null) {
			cardId = data.getString("cardid");
			// 0 means no particular photo was requested and the default one is shown.
			localId = data.getInt("localid", 0);
		}

		HackyViewPager mPager = (HackyViewPager) findViewById(R.id.view_pager);
		mPager.setOffscreenPageLimit(1);
		logoutAction = getString(R.string.action_logout);

		PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(), this, cardId);

		mPager.setAdapter(adapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// Bind the page indicator to the pager
		if (adapter.getCount() > 1) {
			indicator.setViewPager(mPager);
		} else {
			indicator.setVisibility(View.GONE);
		}
		if (localId == 0){
			mPager.setCurrentItem(PhotoPagerAdapter.findDefaultOrderIndex(adapter));
		}else{
			// find position of localId
			mPager.setCurrentItem(PhotoPagerAdapter.findLocalIdIndex(adapter, localId));
		}
		mPager.setOffscreenPageLimit(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication(),
				getString(R.string.facebook_adid));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(logoutAction);
		intentFilter.addCategory(getString(R.string.account_authority));
		// Any earlier receiver is unregistered first, so repeated resumes leave only one
		// registered.
		if (br != null) unregisterReceiver(br);
		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent intent) {

				String action = intent.getAction();
				// Matches any action string containing the logout action.
				if (action.contains(logoutAction)) { // if is logout action,
														// exit
					finish();
				}
			}

		};
		ContextCompat.registerReceiver(this, br, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		// The receiver stays registered from onResume until here, including while paused.
		if (br != null) unregisterReceiver(br);
		super.onDestroy();
	}
}
