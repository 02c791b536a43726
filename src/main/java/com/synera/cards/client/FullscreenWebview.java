package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterService;
import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.yaowarat.R;
import app.cards.AppUtils;
import app.feed.TaskFragment;
import app.task.BaseBundleTask;
import app.task.GetCardsTask;

public class FullscreenWebview extends AccountAuthenticatorActivity implements BaseBundleTask.TaskCallback {

	WebView webView;

	private TaskFragment taskFragment;

	private boolean logoutOnStop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullwebview);
		webView = (WebView) findViewById(R.id.fullscreen_webview);
		WebSettings settings = webView.getSettings();
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap) {
				// Only the link that opened this screen signs in, not one that a loaded page
				// navigates to.
				if (url.startsWith("synera://card/login") && url.equals(String.valueOf(getIntent().getData()))){
					logoutOnStop = false;
					// synera://card/login/<account>/<token>/<id>
					url = url.substring("synera://card/login/".length());
					String tokens[] = url.split("/");
					String account = tokens[0];
					String token = tokens[1];
					String id = tokens[2];
					loginAccount(account, id ,token);
					view.stopLoading();
				}
			}
		});
		settings.setJavaScriptEnabled(true);
		FragmentManager fm = getSupportFragmentManager();
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");

		if (taskFragment == null) {
			taskFragment = new TaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}

		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null){
			webView.loadUrl(data.toString());
		}
	}

	public void loginAccount(String accountName, String id, String token){
		AppUtils.setNewSync(this, true);
		String strAccountType = getString(R.string.account_type);
		Account account = new Account(accountName, strAccountType);
		AccountManager accountManager = AccountManager.get(this);
		boolean success = accountManager.addAccountExplicitly(account, "", null);
		if (success) {
			accountManager.setUserData(account, "token", token);
			accountManager.setUserData(account, "uid", id);
			final Bundle bundle = new Bundle();
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
			setAccountAuthenticatorResult(bundle);
		}

		if (success) {
			startService(new Intent(this, GcmRegisterService.class));
		}

		startService(new Intent(this, CheckVersionService.class));
		ContentResolver.setIsSyncable(account, strAccountType, 1);
		ContentResolver.setSyncAutomatically(account, strAccountType, true);
		ContentResolver.addPeriodicSync(account, strAccountType, new Bundle(),
				300);
		Bundle args = new Bundle();
		args.putString("token", token);
		GetCardsTask task = new GetCardsTask(this, this);
		if (taskFragment != null) {
			taskFragment.executeTask(args, task);
		}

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
		boolean status = results.getBoolean("status");
		String task = results.getString("task");
		if (status == true) {
			if (task.contentEquals("getcards")) {
				String token = results.getString("token");
				Intent intent = new Intent(getApplicationContext(),
						MycardsActivity.class);
				intent.putExtra("token", token);
				startActivity(intent);
				setResult(1, null);
				Intent i = new Intent();
				i.putExtra("webcall", true);
				setResult(Activity.RESULT_OK, i);
				finish();
				finish();
			}
		}
	}

	@Override
	public void onAttatchAgain() {

	}

	@Override
	public void onAllFinished() {

	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
	}

	@Override
	protected void onStop() {
		if (logoutOnStop){
			LoginManager.getInstance().logOut();
		}
		super.onStop();
	}

}
