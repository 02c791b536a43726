/*
 * Settings screen that shows the signed-in user's name and avatar above a SettingsFragment placed
 * into fm_content. Tapping the avatar opens ProfileActivity for the current user. While the screen
 * exists after onResume, a logout broadcast finishes it with a signed_out result. Back and the
 * home item both play the reverse slide animation.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.yaowarat.R;

import app.UrlUtils;
import app.cards.AppUtils;
import app.cards.ImageLoader;
import app.feed.SettingsFragment;
import qrcode.QrCodeGenerator;

public class PreferencesActivity extends AppCompatActivity implements View.OnClickListener {

	public String signOutAction;
	BroadcastReceiver signOutReceiver;
	Context context;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
			overridePendingTransition(R.anim.left_to_right_re,
					R.anim.left_to_right);
	}

	@Override
	public void onClick(View v) {
      Intent intent = new Intent(this, ProfileActivity.class);
      // The first entry of the user info array is passed as the profile's uid.
      intent.putExtra("uid", QrCodeGenerator.getUserInfo(this)[0]);
      startActivityForResult(intent, 100);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; onResume builds its receiver filter from this action.
        signOutAction = getString(R.string.action_logout);
        
		super.onCreate(savedInstanceState);
		context = this;
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		this.setContentView(R.layout.activity_preferences);

		TextView name = (TextView) findViewById(R.id.account_name);
		ImageView avatar = (ImageView) findViewById(R.id.iv_avatar);
		avatar.setOnClickListener(this);
		
		String profileName = AppUtils.getUsername(this);
		name.setText(profileName);
		
		SettingsFragment newFragment = new SettingsFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.fm_content, newFragment);
		transaction.commit();
		ab.setDisplayHomeAsUpEnabled(true);

        ImageLoader imgLoader = ImageLoader.getInstance(context);

        // Avatar URL is the profile image path joined with the user name; the unknown-user
        // drawable and a 200 by 200 size are passed to the loader along with it.
        String url = UrlUtils.concat("http://www.profiles.example/profileimage/", profileName);

        imgLoader.loadWithDrawable(url, avatar, context.getResources().getDrawable( R.drawable.unknown_user), 200, 200);
	}
	
	@Override
	public void onDestroy(){
		// Nulling the field after unregistering keeps a later call from unregistering the same
		// receiver twice.
		if (signOutReceiver != null){
			unregisterReceiver(signOutReceiver);
			signOutReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: // just move to back 
			finish();
			overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);			
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this.getApplication(),
				getString(R.string.facebook_adid));
		supportInvalidateOptionsMenu();

		IntentFilter intentFilter 	= new IntentFilter();
		intentFilter.addAction(signOutAction);
		intentFilter.addCategory(getString(R.string.account_authority));
		// Drop the receiver from an earlier resume so only one is registered at a time.
		if (signOutReceiver != null){
			unregisterReceiver(signOutReceiver);
		}
		
		signOutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent intent) {

				String action = intent.getAction();
				// Unlike the full-screen viewer's receiver, this compares the whole action string.
				if (action.contentEquals(signOutAction)){
					// finish activity
					Bundle conData = new Bundle();
					// Tells the caller through the signed_out extra that the screen closed because
					// the user signed out.
					conData.putBoolean("signed_out", true);
					Intent ret = new Intent();
					ret.putExtras(conData);
					PreferencesActivity.this.setResult(RESULT_OK, ret);
					PreferencesActivity.this.finish();
				}
			}
			
		};		
		ContextCompat.registerReceiver(this, signOutReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);		
	}
}
