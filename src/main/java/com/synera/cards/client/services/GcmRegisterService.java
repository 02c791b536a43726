/*
 * IntentService that prepares push registration. When the "shouldRenewFcm" preference is set (true
 * by default), it deletes the FCM instance id so a new token is issued. Then, unless
 * "successregister" is already true, it requests the instance id and gives the result to a
 * RegistrationChecker on a new thread, which sends the token to the server and sets that flag.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.cards.AppUtils;

import java.io.IOException;

public class GcmRegisterService extends IntentService {


	/**
	 * Assigned in onCreate and read by RegistrationChecker as the Context for the API client and
	 * preferences.
	 */
	Context context;

	public GcmRegisterService() {
		super("gcmregisterservice");
	}

	@Override
	public void onCreate() {

		super.onCreate();
		context = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("mymy gcm service ", "start");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the first run after install renews the id.
		Boolean shouldRenewPush = pref.getBoolean("shouldRenewFcm", true);
		if(shouldRenewPush){
			Log.d("mymy gcm service ", "renew");
			FirebaseInstanceId instanceId;
			try {
				// drop the current instance id so that a fresh token is issued
				Log.d("mymy gcm service ", "deleteintance");
				instanceId = FirebaseInstanceId.getInstance();
				// A blocking call, made on the IntentService worker thread. The flag is cleared
				// only after it returns; an IOException skips that line, so the renewal is retried
				// on the next start.
				instanceId.deleteInstanceId();
				AppUtils.setShouldRenewFcm(this, false );
				Log.d("mymy gcm service ", "deleteintance end");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.d("mymy gcm service ", "start check regist");
		// Set by RegistrationChecker once the server has accepted a token.
		Boolean regisStatus = pref.getBoolean("successregister", false);

		if(!regisStatus) {
			Log.d("mymy gcm service ", "start check regist success");
			FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
			// The listener fires later on the task's callback thread, possibly after stopSelf
			// below; registration then runs on a new thread so the network call stays off that
			// thread.
			instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener() {
				@Override
				public void onSuccess(Object o) {
					InstanceIdResult instanceIdResult = (InstanceIdResult)o;
					Thread thread = new Thread(new RegistrationChecker(GcmRegisterService.this, instanceIdResult));
					thread.start();
				}
			});
		}
		this.stopSelf();

	}
}
