package com.synera.cards.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;
import app.adapter.CardPagerAdapter3;

public class ImageFullActivity extends FragmentActivity {

	  @SuppressLint("NewApi")
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		    setContentView(R.layout.activity_imagefull);
		    imageUrl = getIntent().getStringExtra("image_url");
		    Bundle bundle = getIntent().getExtras();
		    String cardId = null;
		    if (bundle!=null){
				cardId = bundle.getString("card_id");
		    }
		    if (imageUrl==null){
		    	  ContentResolver resolver = getContentResolver();
		    	    Uri imgUri = CardProvider.TMP_IMAGES_URI.buildUpon()
		    	        .build();
		    	    final String[] ALBUM_PROJECTION = new String[] {
		    	        "_id", "img"
		    	    };
		    	    Cursor cursor = resolver.query(imgUri, ALBUM_PROJECTION, null,
		    	        null, "");

		    	    adapter = new CardPagerAdapter3(
			    	        getSupportFragmentManager(), getApplicationContext(), cursor, null, cardId);
		    }else{
		    	adapter = new CardPagerAdapter3(
			    	         getSupportFragmentManager(), getApplicationContext(), null, imageUrl, cardId);
		    }
		   

		    ViewPager pager = ((ViewPager) findViewById(R.id.pager));
		    pager.setAdapter(adapter);
	  }

	  
	  CardPagerAdapter3 adapter;
	  String imageUrl = null;
	  BroadcastReceiver logoutReceiver;
	  
	  @Override
	  protected void onDestroy() {
	  if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
	  super.onDestroy();
	  }

	  @Override
	  protected void onResume() {
	  super.onResume();
	  AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

	  supportInvalidateOptionsMenu();
	  IntentFilter filter = new IntentFilter();
	  filter.addAction(getString(R.string.action_logout));
	  filter.addCategory(getString(R.string.account_authority));
	  if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
	  ContextCompat.registerReceiver(this, logoutReceiver = new BroadcastReceiver() {
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
	  
	  if (intent.getAction().contains(
			  getString(R.string.action_logout))) {
		  ImageFullActivity.this.finish();
	  }
	  }
	  }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	  }
	 

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	  }
	  
	
}
