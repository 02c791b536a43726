package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.appevents.AppEventsLogger;
import com.github.chrisbanes.photoview.PhotoView;
import com.synera.cards.yaowarat.R;
import app.cards.AppUtils;
import app.cards.ImageLoader;
import com.github.chrisbanes.photoview.OnPhotoTapListener;

public class ImageFullViewActivity extends BaseAppActivity {

	
	String cardUrl = null;
	String cardId = null;
	BroadcastReceiver mLogoutReceiver;
	PhotoView photoView;
	private ActionBar actionBar;
	private boolean uiVisible = true;
	
	public static final int DEFAULT_FLAG = 0;

	  static void toggleFullscreen(ImageFullViewActivity activity){
		    if(activity.uiVisible){
		        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		        activity.actionBar.hide();
		    }
		    else{
		        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		        activity.actionBar.show();
		    }
		    activity.uiVisible = !activity.uiVisible;
		}
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
	
	    setContentView(R.layout.activity_singlefullimage);
	    actionBar = getSupportActionBar();
	    if (savedInstanceState != null) {
	    	cardUrl = savedInstanceState.getString("cardurl");
	    	cardId = savedInstanceState.getString("cardid");
	    } else {
	    	cardUrl = getIntent().getStringExtra("cardurl");
		    
	    	cardId = getIntent().getStringExtra("cardid");
	    	
	    	if (cardUrl!=null){
	    		cardUrl = cardUrl.replace("?time=", "_original?time=");
	    	}
	    }
	    photoView = (PhotoView) findViewById(R.id.imagefullview);
	    ImageLoader.getInstance(this).loadWithDrawable(cardUrl, photoView, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), 1024, 1024);
	    photoView.setOnPhotoTapListener(new OnPhotoTapListener() {

		      @Override
		      public void onPhotoTap(ImageView view, float x, float y) {
		        toggleFullscreen(ImageFullViewActivity.this);
		      }
		    });
	  }

	 

	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
	    if (cardUrl!=null){
			outState.putString("cardurl", cardUrl);
			outState.putString("cardid", cardId);
	    }
	    super.onSaveInstanceState(outState);
	  }

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.photoview, menu);
	    return true;
	  }

	  @Override
		public void onDestroy() {
			if (mLogoutReceiver!=null){
				unregisterReceiver(mLogoutReceiver);
			}
			super.onDestroy();
		}

		private void saveBitmap(Bitmap bitmap, String path, String title){
			
			getContentResolver();
			AppUtils.saveBitmapToGallery(ImageFullViewActivity.this, bitmap, path, cardId, title, null);
		}

		@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_share_photo:
	    	Intent sendIntent = new Intent();
	    	sendIntent.setAction(Intent.ACTION_SEND);
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, cardUrl);
	    	sendIntent.setType("text/plain");
	    	startActivity(sendIntent);
	      return true;
	    case R.id.action_save_photo:
	    	int permissionCheck = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	if (permissionCheck==PackageManager.PERMISSION_GRANTED){
	    		BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
	    	    Bitmap bitmap = drawable.getBitmap();
				saveBitmap(bitmap, getString(R.string.save_image), getString(R.string.save_image));
	    	}else if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				      AppUtils.showSettingsSnackbar(photoView, "For save image please enable storage permission", this);
	    	}else{
				    requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				        1247);
	    	}
	    	return true;
	    default:
	      return super.onOptionsItemSelected(item);
	    }
	  }
	  
	  
	  @Override
	  public void onRequestPermissionsResult(int requestCode,
			  String permissions[], int[] grantResults) {
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {

	      case 1247: {

	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	
	    		BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
	    	    Bitmap bitmap = drawable.getBitmap();
				saveBitmap(bitmap, getString(R.string.save_image), getString(R.string.save_image));
	        } else {

	          AppUtils.showCustomToast("For save image please enable storage permission", this);
	          
	        }
	      }
	    }
	  }


	@Override
	  protected void onResume() {
	  super.onResume();
	  	AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
	  IntentFilter filter = new IntentFilter();
	  filter.addAction(getString(R.string.action_logout));
	  filter.addCategory(getString(R.string.account_authority));
	  if (mLogoutReceiver!=null){
		  unregisterReceiver(mLogoutReceiver);
	  }
	  mLogoutReceiver = new BroadcastReceiver() {
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
	  
	  if (intent.getAction().contains(
			  getString(R.string.action_logout))) {
		  ImageFullViewActivity.this.finish();
	  }
	  }
	  };
	  ContextCompat.registerReceiver(this, mLogoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	  }
}
