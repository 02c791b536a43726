package com.synera.cards.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.yaowarat.R;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;
import app.feed.TaskFragment;
import app.listener.CardInfoListener;
import app.task.BaseBundleTask;
import app.task.DeleteCardTask;
import app.task.LoadCardTask;
import app.task.SubscribeTask;

public class InformationActivity extends BaseAppActivity implements
InformationFragment.InformationCallback, BaseBundleTask.TaskCallback,
LoadCardTask.CardListener,
CardInfoListener, SubscribeTask.SubscribeListener, DeleteCardTask.DeleteCallback {
	public ProgressDialog progressDialog;
	private String logoutAction;
	public static String cardId;
	
	private TaskFragment taskFragment;
	
	BroadcastReceiver logoutReceiver;
	PaymentReceiver paymentReceiver;
	private boolean needsRefresh = false;
	public  Context context;
	private int onlineStatus = 0;
	private boolean autoBuy = false;
	private boolean fromUrl = false;
	
	@Override
	public void confirmSMS(String cardId, final String serviceId, String text,
			String keypadPrice) {
		String title = getString(R.string.MSG_SMS_CONFIRM_TITLE);
		String msg = getString(R.string.MSG_SMS_CONFIRM_MSG, text);
		String ok = getString(R.string.ok);
		String cancel = getString(R.string.cancel);
		final EditText passwordInput = new EditText(this);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setView(passwordInput)
		.setPositiveButton(ok,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            		CardApiClient client = new CardApiClient(InformationActivity.this.context, ApiConfig.baseUrlWithoutSlash);
	            		client.sendConfirmSms((SubscribeTask.SubscribeListener) InformationActivity.this.context, cardId, serviceId, keypadPrice, text);
	                }
	            })
	.setNegativeButton(cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            		dismisProgress();
                }
            }).show();
	}

	@Override
	public void watingSMS(String cardId, String serviceId, String keyword) {
		
		
		AppUtils.scheduleCancelPayment(this);
		unregisterPaymentReceiver();
		paymentReceiver = new PaymentReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(paymentReceiver, filter);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			cardId = b.getString("cardid");
		    onlineStatus = b.getInt("onlinestatus");
		    autoBuy = b.getBoolean("auto-buy", false);
		    fromUrl = b.getBoolean("fromurl_arg", false);
		    
		    if (!cardId.startsWith("OL")){
		    	cardId = "OL"+cardId;
		    }
		    b.getBoolean("flag");
		}
		
		
		FragmentManager fm = getSupportFragmentManager();
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");

		if (taskFragment == null) {
			taskFragment = new TaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}
	
		setContentView(R.layout.activity_information);
		Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getContentResolver();
		logoutAction = getString(R.string.action_logout);
		getString(R.string.action_progress_dismiss);
		getString(R.string.action_sms_send);
		getString(R.string.action_sms_deliver);
		context = this;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (logoutReceiver!=null){
			unregisterReceiver(logoutReceiver);
		}
		unregisterPaymentReceiver();
		super.onDestroy();
	}

	/** The SMS receiver may already be gone, which only logs. */
	private void unregisterPaymentReceiver() {
		if (paymentReceiver!=null){
			try {
				unregisterReceiver(paymentReceiver);
			}catch (IllegalArgumentException e){
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	

	

	@Override
	protected void onPause() {
		super.onPause();

		
	}


	@Override
	public void onCardLoaded(String result, boolean isPlaying, boolean error,
			String message, OnlineCard card) {
		if (isPlaying == true && this.fromUrl) {
			openCard(result);
			finish();
		}else{
			InformationFragment fragment = (InformationFragment) getSupportFragmentManager()
					.findFragmentById(R.id.headlines_fragment);
			if (fragment != null) {
				fragment.setCardArgs(result, isPlaying, autoBuy);
				fragment.refreshCardView();
				if (message.contentEquals("fragmentrefresh")) {
						fragment.setRefreshing(false);
				}
				
			}
		}
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
		supportInvalidateOptionsMenu();
		IntentFilter filter = new IntentFilter();
		filter.addAction(logoutAction);
		filter.addCategory(getString(R.string.account_authority));
		if (logoutReceiver!=null){
			unregisterReceiver(logoutReceiver);
		}
		logoutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().contentEquals(logoutAction)) {
					finish();
				}
			}
		};
		needsRefresh = needsRefresh;

	
		ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		new LoadCardTask(this, cardId,
				true, "autorefresh").execute(0);
	}



	@Override
	public void showConsent(String message) {
	}

	@Override
	public void onCardError(String errorMessage, String result, ResultResponse response) {
		 if (result.contentEquals("fragmentrefresh")){
			 InformationFragment fragment = (InformationFragment) getSupportFragmentManager()
						.findFragmentById(R.id.headlines_fragment);
				fragment.setRefreshing(false);
		 }
	}

	@Override
	public void createProgress() {

		progressDialog = ProgressDialog.show(context, "", getResources()
				.getString(R.string.MSG_WAITING));

	}
	
	@Override
	public void dismisProgress(){
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		unregisterPaymentReceiver();
	}

	@Override
	public void onPreExecute() {
		
		
	}

	@Override
	public void onProgressUpdate(Bundle progress) {
		
	}

	@Override
	public void onCancelled() {
		
	}

	@Override
	public void onPostExecute(Object result) {
		Bundle results = (Bundle) result;
		
		
	}

	@Override
	public void onAttatchAgain() {
		
	}

	@Override
	public void onAllFinished() {
		
	}


	@Override
	public String getCardName() {
		ContentResolver resolver = getContentResolver();
		String cardName = null;
		Uri cardUri = CardProvider.CARDS_URI;
		String selection = "card_id LIKE ?";
		String[] selectionArgs = new String[]{cardId};
		Cursor cursor = resolver.query(cardUri, new String[]{"name"}, selection, selectionArgs, null);
		if (cursor!=null){
			
			if (cursor.moveToNext()){
				cardName = cursor.getString(cursor.getColumnIndex("name"));
			}
		}
		cursor.close();
		if (cardName==null){
		    	 cardUri = CardProvider.CARDS_ONLINE_URI;
		    	 selection = "_id LIKE ?";
		    	 selectionArgs = new String[]{cardId};
		    	 cursor = resolver.query(cardUri, new String[]{"name"}, selection, selectionArgs, null);
		    	 if (cursor!=null){
		    			
		    			if (cursor.moveToNext()){
		    				cardName = cursor.getString(cursor.getColumnIndex("name"));
		    			}
		    		}
		    	 cursor.close();
		}
		return cardName;
	}

	public void openCard(String result) {
		CardApiClient client = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
		client
				.optIn(result);
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("extra.id", result);
		startActivity(intent);
	}


	@Override
	public void loadSubscribeSuccess(String result, String message) {
		openCard(result);
		finish();
	}


	public void loadSubscribeError(String result, String message) {
	}


	@Override
	public Bundle getPendingPointArgs() {
		return null;
	}


	@Override
	public void onDeleted(String result) {
		Intent deleteIntent = new Intent();
		deleteIntent.addCategory(getString(R.string.account_authority));
		deleteIntent.setAction(getString(R.string.action_delete));
		context.sendBroadcast(deleteIntent);
		deleteIntent.setAction(getResources()
				.getString(R.string.action_update_online));
		context.sendBroadcast(deleteIntent);
		
		
		InformationFragment fragment = (InformationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.headlines_fragment);
		fragment.setCardArgs(result, false, false);
		fragment.refreshCardView();
		finish();
	}


	@Override
	public String getCardIconUrl() {
		return null;
	}

	@Override
	public void onTaskStatus(String id, String task) {
	}
	
	@Override
	public int getStatus() {
		return onlineStatus;
	}

	
}
