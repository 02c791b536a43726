package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;

import app.config.ApiConfig;

public class CheckVersionService extends IntentService {
	public CheckVersionService() {
		super("LoadFeedService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (AppUtils.getNetworkType(this) != -1) {
			AppUtils.getToken(this);
			
			CardApiClient client = new CardApiClient(this,ApiConfig.baseUrlWithoutSlash);
			Integer ret = client.checkAppVersion(null);
			if ((ret & 1 << 4) == 0) {

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						this).edit();
				editor.putBoolean("online", true);
				editor.commit();
			}

			if ((ret & 1) == 0) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						this).edit();
				editor.putBoolean("upgrade", false);
				editor.commit();
			} else {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						this).edit();
				editor.putBoolean("upgrade", true);
				editor.commit();
				Intent intent2 = new Intent(this, WelcomeActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("dialog", "ddd");
				this.startActivity(intent2);
				Intent i = new Intent();
				i.setAction(this.getString(R.string.action_logout));
				i.addCategory(this.getString(R.string.account_authority));
				this.sendBroadcast(i);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
