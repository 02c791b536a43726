package com.synera.cards.client.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;

public class PaymentReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("mymy sms ", "recieve");
		Bundle bundle = intent.getExtras();
		Object[] msgs = (Object[]) bundle.get("pdus");

		Bundle b = intent.getExtras();

		if (b != null && b.getBoolean("cancel", false)) {
			Log.d("mymy alarm service", "demiss");
				AppUtils.broadcastAction(context,
						"progress_demiss");
				Intent alarmintent = new Intent(context, PaymentReceiver.class);
				PendingIntent pending = PendingIntent.getBroadcast(
						context, 0, alarmintent, 0);
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pending);
				AppUtils.showErrorDialog(context.getString(R.string.alert_waiting_payment_tobackground), context);
		} else {
		SmsMessage sms = SmsMessage.createFromPdu((byte[]) msgs[0]);
		Log.d("mymy smsmsg",sms.getMessageBody()+";"+sms.getDisplayOriginatingAddress());

		if (sms.getDisplayOriginatingAddress().contains("12345")||sms.getDisplayOriginatingAddress().contains("Easy2Pay")) {
			Log.d("mymy sms broadcast","yoyo:");
			AppUtils.broadcastActionWithMessage(context,
					"progress_demiss",
					sms.getMessageBody());

			abortBroadcast();
		}
		}
	}
}
