/*
 * Drives the purchase of an online card. It is at once the dialog click handler, view click
 * handler, SubscribeTask callback and broadcast receiver. confirmSubscribe shows a yes/no dialog
 * in mode 0; a yes starts a SubscribeTask, which may call confirmSMS to switch to mode 1 and ask
 * to pay by SMS. Accepting registers this receiver and calls sendPurchaseSms, which sends the code
 * and arms a 30-second PaymentTimeoutTask. onReceive turns the resulting broadcasts into
 * reportSuccess or reportFailure, and the waiting flag shared with the timeout task is cleared
 * whenever progress is dismissed.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.synera.cards.client.ConsentActivity;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.task.SubscribeTask;

import app.config.ApiConfig;

public class PaymentProcess extends BroadcastReceiver
 implements DialogInterface.OnClickListener, View.OnClickListener,SubscribeTask.SubscribeListener {

  /**
   * Broadcast action names read from resources in the constructor; onReceive compares incoming
   * actions against them.
   */
  private final String sendAction;
  private final String receiveAction;
  private final String deliverAction;
  /**
   * Holds whichever progress dialog createProgress or sendPurchaseSms showed last.
   */
  private ProgressDialog progressDialog;
  private OnlineCard onlineCard;
  private ConsentViewmodel consentModel ;

  public interface PaymentListener {
    void onSubscribeClick();

    void onPurchaseStarted(String cardId);

    void onPaymentFailed(String cardId);

    void onPaymentSucceeded(String cardId);
  }

  private PaymentListener listener;

  AppCompatActivity activity;
  /**
   * 0 while the subscribe dialog is up, 1 while the SMS confirmation is up. Both dialogs use this
   * object as their listener, so onClick branches on this value.
   */
  private int dialogMode;
  /**
   * Code handed over by confirmSMS; sent as the SMS body and attached to the sent and delivered
   * intents.
   */
  private String confirmCode;
  /**
   * Inflated once in the constructor; the text of forgetInput inside it is read as the password
   * for paid cards.
   */
  private View dialogView;
  private EditText forgetInput;
  /**
   * True while a sent SMS awaits an outcome. PaymentTimeoutTask reads it; dismisProgress and
   * unregisterSmsReceiver clear it.
   */
  boolean waiting = true;

  public PaymentProcess(AppCompatActivity activity, OnlineCard onlineCard, PaymentListener listener) {
    this.activity = activity;
    consentModel = new ConsentViewmodel();
    this.onlineCard = onlineCard;
    LayoutInflater inflater = LayoutInflater.from(activity);
    this.dialogView = inflater.inflate(R.layout.dialog_pass, null);
    this.forgetInput = dialogView.findViewById(R.id.input_forget);
    sendAction = activity.getString(R.string.action_sms_send);
    deliverAction = activity.getString(R.string.action_sms_deliver);
    receiveAction = activity.getString(R.string.action_sms_receive);
    this.listener = listener;

    TextView tv = dialogView.findViewById(R.id.text_forget);
    // The forgotten-password text is HTML, and LinkMovementMethod makes its links clickable.
    tv.setText(Html.fromHtml(activity.getResources().getString(R.string.forgetpass_link)));
    tv.setMovementMethod(LinkMovementMethod.getInstance());
  }


  /**
   * Handles the buttons of both dialogs, choosing the branch by dialogMode, not by which dialog
   * fired.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (dialogMode) {
      case 0:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Free cards (price 0) subscribe with a null password; paid cards pass whatever was
          // typed into forgetInput.
          if(onlineCard.price == 0){
            new SubscribeTask(activity, onlineCard.id, onlineCard.name,String.valueOf(onlineCard.price), null,this).execute(0);
          }else{
            String passwordVal = forgetInput.getText().toString();
            new SubscribeTask(activity, onlineCard.id, onlineCard.name,String.valueOf(onlineCard.price), passwordVal,this).execute(0);
          }

        } else {
          dismisProgress();
        }
        break;
      case 1:
        // Progress is closed before either button is handled, so cancel simply ends the flow.
        dismisProgress();
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // The receiver is registered for sent and delivered results before the SMS can go out.
          // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to it.
          IntentFilter filter = new IntentFilter();
          filter.addAction(deliverAction);
          filter.addAction(sendAction);
          ContextCompat.registerReceiver(activity, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
          // Both SEND_SMS and RECEIVE_SMS must already be granted. Otherwise permission is
          // requested with request code 1237, and sendPurchaseSms is not called from this path.
          if ( activity.checkSelfPermission("android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED &&
                  activity.checkSelfPermission("android.permission.RECEIVE_SMS") == PackageManager.PERMISSION_GRANTED) {
            sendPurchaseSms();
          }else {
            // The toast appears only when a rationale should be shown for both permissions; the
            // request is made either way.
            if(activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) &&
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS) ){
              AppUtils.showCustomToast("For purchase card please allow sms permission",activity);
              activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS,Manifest.permission.RECEIVE_SMS}, 1237);
            }else{
              activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS,Manifest.permission.RECEIVE_SMS}, 1237);
            }
          }
        }
        break;
    }
  }

  /**
   * Asks the server to opt the card out, then tells the listener. A new CardApiClient is built on
   * each call.
   */
  private void reportFailure(String cardId) {
    CardApiClient client = new CardApiClient(activity, ApiConfig.baseUrlWithoutSlash);
    client.optOut(cardId);
    listener.onPaymentFailed(cardId);
  }


  /**
   * Mirror of reportFailure: opts the card in on the server, then tells the listener it succeeded.
   */
  private void reportSuccess(String cardId) {
    CardApiClient client = new CardApiClient(activity, ApiConfig.baseUrlWithoutSlash);
    client.optIn(cardId);
    listener.onPaymentSucceeded(cardId);
  }

  @Override
  public void createProgress() {
    progressDialog = ProgressDialog.show(activity, "",
            activity.getString(R.string.onlinecard_progress));
  }

  /**
   * Stores the code for sendPurchaseSms and sets dialogMode to 1 before showing the non-cancelable
   * dialog, so its buttons reach case 1 of onClick.
   */
  @Override
  public void confirmSMS(String cardId, String confirmMessage, String cardPrice, String confirmCode) {
    this.confirmCode = confirmCode;
    dialogMode = 1;
    (new AlertDialog.Builder(activity))
            .setTitle(activity.getString(R.string.MSG_SMS_CONFIRM_TITLE))
            .setMessage(activity.getString(R.string.MSG_SMS_CONFIRM_MSG, cardPrice))
            .setPositiveButton(activity.getString(R.string.ok), this)
            .setCancelable( false )
            .setNegativeButton(activity.getString(R.string.cancel), this).show();
  }

  public void sendPurchaseSms() {

    progressDialog = ProgressDialog.show(activity, "",
            activity.getString(R.string.onlinecard_progress));
    String sentAction = activity.getString(R.string.action_sms_send);
    Intent sent = new Intent(sentAction);
    sent.putExtra("cardprice", onlineCard.price);
    sent.putExtra("confirmcode", confirmCode);
    // Both PendingIntents use request code 0 but different actions, so the system keeps them as
    // separate intents.
    PendingIntent sentIntent = PendingIntent.getBroadcast(activity, 0, sent, 0);

    String deliveredAction = activity.getString(R.string.action_sms_deliver);
    Intent delivered = new Intent(deliveredAction);
    delivered.putExtra("cardprice", onlineCard.price);
    delivered.putExtra("code", confirmCode);
    PendingIntent deliveredIntent = PendingIntent.getBroadcast(activity, 0, delivered, 0);

    // The destination number is looked up by the card's price, so the number depends on the price
    // charged.
    String number = CardApiClient.statusMessages.get(onlineCard.price);
    // Registers this receiver for the server's sms_success and sms_fail broadcasts before the SMS
    // is sent.
    watingSMS( onlineCard.id, onlineCard.name,  confirmCode);
    SmsManager sms = SmsManager.getDefault();
    // The confirm code is the whole SMS text; send and delivery outcomes come back through the two
    // PendingIntents into onReceive.
    sms.sendTextMessage(number, null, confirmCode, sentIntent, deliveredIntent);
    // waiting is set before the timer is armed. After 30000 ms the timeout acts only if no outcome
    // has cleared the flag.
    waiting = true;
    // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
    // one, such as the main thread.
    Handler handler = new Handler();
    handler.postDelayed(new PaymentTimeoutTask(this), 30000);
    CardApiClient client = new CardApiClient(activity, ApiConfig.baseUrlWithoutSlash);
    // The card is marked pending on the server as soon as the SMS is sent, and again when delivery
    // is confirmed.
    client.markCardPending(onlineCard.id);
    listener.onPurchaseStarted(onlineCard.id);
  }

  /**
   * Clearing waiting here is what stops a later PaymentTimeoutTask from reporting a timeout.
   */
  @Override
  public void dismisProgress() {
    waiting = false;
    if (null != progressDialog) {
      progressDialog.dismiss();
    }
  }

  /**
   * Unsubscribed cards always get the dialog; subscribed cards get it only when renewal is due.
   */
  public void confirmSubscribe() {
    Log.d("mymy payment ",String.valueOf(onlineCard.isSubscribed));
    if (onlineCard.isSubscribed) {
      // Converted to seconds because expire_date is compared as epoch seconds.
      long current = System.currentTimeMillis() / 1000;
      ContentResolver resolver = activity.getContentResolver();
      String sel = "card_id LIKE ?";
      String[] args = new String[]{onlineCard.id};
      // The limit clause is carried in the sort-order string so at most one row comes back.
      String order = "card_id asc limit 1";
      Cursor cursor = resolver.query(CardProvider.CARDS_URI,
              new String[]{"expire_date"}, sel, args, order);
      // With no matching row, expire stays 0 and no dialog is shown.
      long expire = 0L;
      if (cursor.moveToNext()) {
        expire = cursor.getLong(0);
      }
      cursor.close();
      // A zero expiry date never asks for renewal
      boolean showConfirm = false;
      if (expire != 0) {
        if (expire < current) {
          showConfirm = true;
        } else {
          long leftTime = expire - System.currentTimeMillis()/1000;
          // Renewal is offered within 30 days, 30*24*3600 = 2,592,000 s. For example, expiry in 10
          // days leaves 864,000 s, which is below the limit, so the dialog shows.
          if (leftTime < (30 * 24 * 3600)) {
            showConfirm = true;
          }
        }
      }
      if (!showConfirm) {
        return;
      }
    }
    Context context = this.activity;
    String title = onlineCard.name;
    title = context.getResources().getString(R.string.MSG_SUBSCRIBE_CONFIRM_WITH_PRICE, title);
    String message = AppUtils.getStringById(activity, R.string.MSG_SUBSCRIBE_CONFIRM_MSG);
    (new AlertDialog.Builder(this.activity)).setTitle(title).setCancelable( false ).setMessage(message)
            .setPositiveButton(
                    AppUtils.getStringById(this.activity, R.string.yes), this)
            .setNegativeButton(
                    AppUtils.getStringById(this.activity, R.string.no), null)
            .show();
    // Set after show(), but clicks arrive later through the message queue, so yes still sees mode
    // 0. The no button has no listener and only closes the dialog.
    dialogMode = 0;
  }

  /**
   * One unregisterReceiver call removes every filter this receiver was registered with, both SMS
   * results and server broadcasts.
   */
  public void unregisterSmsReceiver() {
    this.activity.unregisterReceiver(this);
    waiting = false;
  }

  /**
   * Refreshes online-card observers, asks for an immediate sync of the first account of the app's
   * type if one exists, broadcasts the update action, then reports success.
   */
  @Override
  public void loadSubscribeSuccess(String cardId, String msg ) {

    this.activity.getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI, null);

    Context context = this.activity;
    AccountManager mgr = AccountManager.get(context);
    Account[] accounts = mgr.getAccountsByType(context.getResources().getString(R.string.account_type));
    if(accounts.length > 0){
      Bundle settingsBundle = new Bundle();
      // EXPEDITED and MANUAL make the sync run now, ignoring backoff and the user's auto-sync
      // setting.
      settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      ContentResolver.requestSync(accounts[0], this.activity.getResources().getString(R.string.account_authority), settingsBundle);
    }

    Intent intent = new Intent();
    intent.setAction(this.activity.getString(R.string.action_update_online));
    intent.addCategory(this.activity.getString(R.string.account_authority));
    this.activity.sendBroadcast(intent);
    reportSuccess(cardId);
  }

  @Override
  public void showConsent( String modeSubscrib) {
    // The observer is tied to the activity's lifecycle and fires when ConsentActivity's outcome
    // reaches the view model.
    dismisProgress();
    consentModel.setModeSubscrib(modeSubscrib);
    consentModel.getResponse().observe(activity, new Observer() {
      @Override
      public void onChanged(Object o) {
          // Null and any value other than 1 are ignored; 1 completes the subscription, with the
          // mode string passed as the card id.
          Integer val = (Integer)  o;
          if(val != null){
            if(val == 1){
              loadSubscribeSuccess(modeSubscrib ,"");
            }
          }
      }
    });

    Intent intent = new Intent(activity, ConsentActivity.class);
    activity.startActivity(intent);
  }

  @Override
  public void onClick(View v) {
    // View clicks are forwarded only if a listener was supplied.
    if (null != listener) {
      listener.onSubscribeClick();
    }
  }

  @Override
  public void watingSMS(final String cardYid, final String cardKey, final String cardPassword ) {
          IntentFilter filter = new IntentFilter();
        filter.addAction("sms_success");
        filter.addAction("sms_fail");
        // Highest possible priority
        filter.setPriority(Integer.MAX_VALUE);
        filter.addCategory(this.activity.getString(R.string.account_authority));
        // A second registration of the same receiver next to the sent/delivered one; matching
        // broadcasts must carry the account authority category.
        ContextCompat.registerReceiver(this.activity, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
      }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Sent and delivered outcomes come from getResultCode, which the SMS system sets on the
    // broadcast.
    String action = intent.getAction();
    if (action.contentEquals(sendAction) ) {
      int res = getResultCode();
      // Codes 1 to 4 are SmsManager's generic failure, radio off, null PDU and no service errors.
      // Each shows its own alert, unregisters, reports failure and closes progress. Other codes do
      // nothing here and leave waiting set.
      switch (res) {
        case 1:
          AppUtils.showErrorDialog(activity.getString(R.string.alert_sms_generic_failure), this.activity);
          activity.unregisterReceiver(this);
          reportFailure(onlineCard.id);
          dismisProgress();
          break;
        case 2:
          AppUtils.showErrorDialog(activity.getString(R.string.alert_sms_radio_off), this.activity);
          activity.unregisterReceiver(this);
          reportFailure(onlineCard.id);
          dismisProgress();
          break;
        case 3:
          AppUtils.showErrorDialog(activity.getString(R.string.alert_sms_null_pdu), this.activity);
          activity.unregisterReceiver(this);
          reportFailure(onlineCard.id);
          dismisProgress();
          break;
        case 4:
          AppUtils.showErrorDialog(activity.getString(R.string.alert_sms_no_service), this.activity);
          activity.unregisterReceiver(this);
          reportFailure(onlineCard.id);
          dismisProgress();
          break;
      }
    } else if (action.contentEquals(deliverAction)) {
      int res = getResultCode();
      switch (res) {
        // Delivery alone only re-marks the card pending; success comes later from a result
        // broadcast or a reply SMS.
        case Activity.RESULT_OK:
          CardApiClient client = new CardApiClient(activity, ApiConfig.baseUrlWithoutSlash);
          client.markCardPending(onlineCard.id);
          break;
        case Activity.RESULT_CANCELED:
          AppUtils.showErrorDialog( activity.getString(R.string.alert_sms_not_deliver), this.activity);
          activity.unregisterReceiver(this);
          reportFailure(onlineCard.id);
          dismisProgress();
          break;
      }
    }else if (action.contentEquals(receiveAction) ) {
      // Only the first PDU is parsed, so a multi-part message is judged by its first part.
      Object[] pdus = (Object[]) intent.getExtras().get("pdus");
      SmsMessage messages = SmsMessage.createFromPdu((byte[]) pdus[0]);
      Log.d("mymy smsmsg", messages.getMessageBody() + ";" + messages.getDisplayOriginatingAddress());
      // The reply counts as success only if the sender address contains one of the two expected
      // strings; any other SMS is ignored.
      if (messages.getDisplayOriginatingAddress().contains("12345") ||
              messages.getDisplayOriginatingAddress().contains("Easy2Pay")) {
        Log.d("mymy sms broadcast", "yoyo:");
        unregisterSmsReceiver();
        dismisProgress();
        AppUtils.showErrorDialog(activity.getString(R.string.alert_success_payment,onlineCard.price), this.activity);
        reportSuccess(onlineCard.id);
      }
    } else if (action.contentEquals("sms_success") ) {
      Log.d("mymy gcm ","show success");
      unregisterSmsReceiver();
      dismisProgress();
      AppUtils.showErrorDialog(activity.getString(R.string.alert_success_payment, onlineCard.price), this.activity);
      reportSuccess(onlineCard.id);
    } else if (action.contentEquals("sms_fail") ) {
      // Failure is reported to the server and listener before the alert is shown.
      unregisterSmsReceiver();
      dismisProgress();
      reportFailure(onlineCard.id);
      AppUtils.showErrorDialog(activity.getString(R.string.alert_sms_waiting_ignore), this.activity);
    }
  }
}
