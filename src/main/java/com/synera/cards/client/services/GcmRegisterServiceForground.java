/*
 * Does the same push-token renewal and registration as GcmRegisterService, but as a foreground
 * service that shows a low-key "Register push token" notification while it works. onCreate creates
 * the notification channel, calls startForeground and sets the static running flag that isRunning
 * reports. onHandleIntent deletes the instance id when "shouldRenewFcm" is set, then requests the
 * token unless "successregister" is true. The token is handed to a ForegroundRegistrationChecker
 * on a new thread, which sends it to the server.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

import java.io.IOException;

public class GcmRegisterServiceForground extends IntentService {

	/**
	 * Static and not synchronised; true from onCreate until the end of onHandleIntent. A
	 * registration thread started here may still be running after it turns false.
	 */
	private static Boolean running = false;

	/**
	 * Assigned in onCreate and read by ForegroundRegistrationChecker for the API client and
	 * preferences.
	 */
	Context context;
	public GcmRegisterServiceForground() {
		super("gcmregisterservice");
	}

	@Override
	public void onCreate() {
		// Creating a channel with an existing id does not reset the user's settings for it, so
		// running this on every start is harmless.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		String NOTIFICATION_CHANNEL_ID = "my_channel_01";

		CharSequence name = "Cards Notification";
		String Description = "Cards Notification";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
		mChannel.setDescription(Description);
		mChannel.enableLights(true);
		mChannel.setLightColor(Color.RED);
		mChannel.enableVibration(true);
		// Alternates wait and vibrate durations in milliseconds, starting with a 100 ms wait.
		mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
		notificationManager.createNotificationChannel(mChannel);

		String notificationTitle = "";
		String tickerText = "";
		int icon = R.drawable.ic_launcher_white;

		// setWhen(0) and the same pattern, sound and lights as the channel apply on versions that
		// take these from the notification rather than the channel.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
				.setWhen(0)
				.setAutoCancel(true)
				.setContentTitle(notificationTitle)
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Register push token"))
				.setColor(getResources().getColor(R.color.accent))
				.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setLights(Color.RED, 1000, 500)
				.setContentText("Register push token");

		notificationBuilder.setTicker(tickerText)
				.setSmallIcon(icon)
				.setContentTitle(notificationTitle);
		Notification notification = notificationBuilder.build();


		// Must come before the work starts; if the service was launched with
		// startForegroundService, Android stops the app unless this is called promptly.
		this.startForeground(1, notification);
		// Set before super.onCreate, so isRunning reports true as soon as the foreground
		// notification is up.
		running = true;
		super.onCreate();
		context = this;


	}

	@Override
	public void onDestroy(){
		// Passing true also removes the "Register push token" notification.
		this.stopForeground(true);
		super.onDestroy();
	}


	/**
	 * Lets callers avoid starting the service again while a run is in progress.
	 */
	public static Boolean isRunning(){
		return running;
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
				// A blocking call on the worker thread. The flag is cleared only after it returns;
				// an IOException leaves the flag set, so renewal is retried on the next start.
				instanceId.deleteInstanceId();
				AppUtils.setShouldRenewFcm(this, false );
				Log.d("mymy gcm service ", "deleteintance end");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.d("mymy gcm service ", "start check regist");
		// Written by ForegroundRegistrationChecker once the server accepts a token.
		Boolean regisStatus = pref.getBoolean("successregister", false);

		if(!regisStatus) {
			Log.d("mymy gcm service ", "start check regist success");
			FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
			// Asynchronous: the callback can run after this method has cleared running and stopped
			// the service.
			instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener() {
				@Override
				public void onSuccess(Object o) {
					InstanceIdResult instanceIdResult = (InstanceIdResult)o;
					Thread thread = new Thread(new ForegroundRegistrationChecker(GcmRegisterServiceForground.this, instanceIdResult));
					thread.start();
				}
			});
		}
		// Cleared before stopSelf, even though the registration thread may still be working.
		running = false;
		this.stopSelf();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
