/*
 * Turns each Firebase Cloud Messaging push into local work: server calls through CardApiClient,
 * in-app broadcasts through AppUtils, and system notifications. Data messages that carry a
 * "command" key are dispatched by exact string match to one branch per command. Messages without
 * one fall through to a branch that shows the notification payload and opens a link if one is
 * given. Most branches first call isCardAllowed, which reads the card's notification flags from
 * CardProvider and then asks hasAccountToken whether a signed-in account exists. The "store"
 * command starts a LoadCardTask with this service as its listener, and onCardLoaded decides which
 * screen the resulting notification opens.
 */
package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.NewsActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.feed.MessageFragment;
import app.task.BaseBundleTask;
import app.task.LoadCardTask;

import app.config.ApiConfig;

import java.util.Locale;
import java.util.Map;

/**
 * Implements the task and card-loading callbacks so it can be handed to LoadCardTask; onCardLoaded
 * is the only callback that does anything.
 */
public class FcmListenerService extends FirebaseMessagingService implements BaseBundleTask.TaskCallback, LoadCardTask.CardListener {

    /**
     * Tag used only for the log line that reports the received "msg" value.
     */
    private String	logTag = "mymy intent gcm";
    /**
     * Every server call in the branches below is made inline in this method, one after another,
     * before the method returns.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        if (data != null) {
            // Builds one debug line of every data pair, for example " command => alert; id => 5;
            // }"; pair order follows the map's iteration order.
            StringBuilder sb = new StringBuilder();
            for (String key : data.keySet()) {
                sb.append(" " + key + " => ").append(data.get(key)).append(";");
            }
            sb.append(" }");
            Log.d("mymy gcm receive", sb.toString());

            String msg = data.get("msg");
            Log.i(logTag, "Received: " + msg);
        }
        // The else-if further down hangs off this test, so the notification-payload path runs only
        // when there is no data map or it has no "command" key.
        if(data != null && data.containsKey("command")){
            String command = data.get("command");
            if(command != null){
                Log.d("mymy gcm command", command);
                // Matching is exact and case-sensitive; a command that matches no branch is
                // ignored without any log or notification.
                if(command.contentEquals("subscribecard")){

                    // A PendingIntent with the same target class and request code 0 matches one
                    // created earlier with those values, so cancel removes that pending
                    // PaymentReceiver alarm once the payment result arrives.
                    Intent alarmIntent = new Intent(this, PaymentReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);

                    String msg = data.get("msg");
                    String id = data.get("id");
                    String code = data.get("code");
                    String status = data.get("status");
                    // Only the exact status "OK" takes the success path; every other value is
                    // treated as a failed payment.
                    if(status.contentEquals("OK") ){
                        Log.d("mymy sms broadcast", "yoyo:"+id);
                        CardApiClient apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
                        // Online cards are stored under "OL" plus the server id, for example id
                        // "123" becomes "OL123".
                        apiClient.fetchOnlineCardDetail("OL"+id);

                        // Columns come back in the order listed, so index 0 is name, 2 is expired
                        // and 3 is price when the notice text is built below.
                        Cursor cr = this.getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
                                new String[]{ "name", "created", "expired", "price"}
                                , "_id LIKE ?",new String[]{"OL" + id}, null);
                        apiClient.requestAccountSync();
                        String[] categories = apiClient.syncStoreCategories();
                        // num starts at 10 only so the loop runs at least once. If pages return
                        // 10, 10 and then 4 cards, startFrom goes 0, 10, 20 and ends at 24. A
                        // first page of 0 stops the loop at once.
                        int num = 10;
                        int startFrom = 0;
                        if(categories != null && categories.length > 0 ){
                            // fetch online cards page by page until a page comes back short
                            while(num >= 10){
                                num = apiClient.syncOnlineCards("0", startFrom);
                                startFrom = startFrom + num;
                            }
                        }
                        apiClient.optIn(id);

                        // Dismisses the waiting progress UI with the server message, then reports
                        // success with the payment code.
                        AppUtils.broadcastActionWithMessage(this, "progress_demiss", msg);
                        AppUtils.broadcastActionWithMessage(this, "sms_success", code);


                        // The payment notice is shown only if the local online-card row exists; on
                        // a new cursor moveToNext lands on the first row.
                        if(cr != null && cr.moveToNext()){
                            Resources resources = this.getResources();
                            Configuration configuration = resources.getConfiguration();
                            Locale locale = configuration.locale;

                            // Current time is divided by 1000 to get seconds, the unit the expiry
                            // column is passed to formatDate in, so both ends of the period go
                            // through the same formatter and the device locale.
                            String notifyMsg  = "แจ้งชำระเงินทาง SMS ค่าสมาชิก Example Wallet: "+
                                    cr.getString(0) + " ("
                                    + AppUtils.formatDate((int)(System.currentTimeMillis()/1000), locale) +
                                    " - " + AppUtils.formatDate(cr.getInt(2), locale) + ") "+
                                    cr.getString(3) + " บาท ";
                            String cardId = "OL" + id;

                            Intent intent = new Intent(this, InformationActivity.class);
                            Log.d("mymy noti cardId", cardId);
                            Log.d("mymy noti msg", notifyMsg);
                            intent.putExtra("cardid", cardId);
                            // The notification is keyed by the bare id while the intent carries
                            // the "OL"-prefixed card id.
                            AppUtils.showNotification(this, id, notifyMsg, intent, InformationActivity.class);
                        }
                        // The cursor is closed whether or not a row was found.
                        if(cr != null) cr.close();

                    }else{
                        Log.d("mymy sms broadcast", "yoyo:"+id);
                        // On failure the subscription is withdrawn, a failure notice opens My
                        // Cards, and the waiting screen gets "sms_fail" with the code.
                        CardApiClient apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
                        apiClient.optOut(id);
                        notifyMyCards("payment: "+id+" Failed",id);

                        AppUtils.broadcastActionWithMessage(this, "progress_demiss", msg);
                        AppUtils.broadcastActionWithMessage(this, "sms_fail", code);
                    }

                }
                else if(command.contentEquals("ignoresubscribe")){
                    // Same handling as a failed payment, except no alarm is cancelled and no
                    // "sms_fail" broadcast is sent.
                    String msg = data.get("msg");
                    String id = data.get("id");
                    Log.d("mymy sms broadcast", "yoyo:"+id);
                    CardApiClient apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
                    apiClient.optOut(id);
                    notifyMyCards("payment: "+id+" Failed",id);
                    AppUtils.broadcastActionWithMessage(this, "progress_demiss", msg);

                }
                else if(command.contentEquals("alert")){

                    String message = data.get("msg");
                    String id = data.get("id");
                    // Shown only when the card's notification settings and the account check both
                    // allow it.
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow){
                        Intent intent = new Intent(this, InformationActivity.class);
                        intent.putExtra("cardid", id);
                        intent.putExtra("flag", true);
                        AppUtils.showNotification(this, id, message, intent, InformationActivity.class);
                    }
                }
                else if(command.contentEquals("helpdesk")){
                    String message = data.get("msg");
                    String id = data.get("id");
                    CardApiClient client = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
                    // Fetches the thread's messages from offset 0 before listeners are told to
                    // refresh.
                    client.getHelpdeskMessages(id, 0L);
                    AppUtils.broadcastActionWithMessage(this, "updatehelpdesk", message);
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow){
                        Intent intent = new Intent(this, HelpdeskList.class);
                        intent.putExtra("card_id", id);
                        AppUtils.showNotification(this, id, message, intent, CardHomeActivity.class);
                    }
                    // Runs on every helpdesk push, whether or not a notification was shown.
                    MessageFragment.clearInstance();
                }
                else if(command.contentEquals("magic")){
                    // Posts a fixed text with an empty content id, with no card check.
                    notifyMyCards("Alert dev@mail.example here!", "");
                }
                else if (command.contentEquals("feed")) {
                    CardApiClient apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
                    // Pending card updates are synced before deciding whether to notify.
                    apiClient.syncPendingCardUpdates();

                    String msg = data.get("msg");
                    String id = data.get("id");

                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("extra.id", id);
                    // The extra.view number selects the screen WebActivity shows: 7 here, 6 for
                    // credits, 4 for points, 1 for booking, 3 for shop orders and 2 for coupons.
                    intent.putExtra("extra.view", 7);
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow){
                        AppUtils.showNotification(this, id, msg, intent, WebActivity.class);
                        // Unlike the credits and point branches, the refresh broadcast here is
                        // sent only when the notification was allowed.
                        AppUtils.broadcastAction(this, "updatecoupon");
                    }
                }
                else if(command.contentEquals("credits")) {
                    String msg = data.get("msg");
                    String id = data.get("id");
                    String obj_id = data.get("obj_id");
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow){
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.id", id);
                        intent.putExtra("extra.view", 6);
                        intent.putExtra("extra.detail_id", obj_id);
                        AppUtils.showNotification(this, id, msg, intent, WebActivity.class);
                    }
                    // Sent even when the notification is suppressed, so open screens still refresh
                    // the balance.
                    AppUtils.broadcastAction(this, "updatecredit");
                }
                else if(command.contentEquals("level")) {

                    String message = data.get("msg");
                    String id = data.get("id");
                    boolean allowCard = isCardAllowed(id);
                    if(allowCard){
                        Intent intent = new Intent(this, InformationActivity.class);
                        intent.putExtra("cardid", id);
                        intent.putExtra("flag", true);
                        AppUtils.showNotification(this, id, message, intent, InformationActivity.class);
                    }
                }
                else if(command.contentEquals("got_point") || command.contentEquals("point")) {
                    String message = data.get("msg");
                    String id = data.get("id");
                    boolean allowCard = isCardAllowed(id);
                    if(allowCard) {
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.id", id);
                        intent.putExtra("extra.view", 4);
                        AppUtils.showNotification(this, id, message, intent, CardHomeActivity.class);
                    }
                    AppUtils.broadcastAction(this, "updatepoint");
                }else if(command.contentEquals("use_point_confirm")){
                    // The device UUID is only logged here.
                    String uuid = CardApiClient.getDeviceUuid(this);
                    Log.d("mymy uuid myuuid", uuid);
                    String tId = data.get("tid");
                    String id = data.get("id");
                    String point = data.get("point");
                    String remarks = data.get("remark");
                    // Strips the prefix, so "OL42" becomes "42"; the account check below adds it
                    // back, so ids with or without the prefix behave the same.
                    id = id.replace("OL","");

                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("extra.id", id);
                    // An activity started from a Service context has no task of its own, so
                    // Android requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent broadIntent = new Intent();
                    broadIntent.setAction("confirm_point");
                    broadIntent.putExtra("point", point);
                    broadIntent.putExtra("remark", remarks);
                    // Adding the account authority as a category means only receivers whose
                    // filters list that category get the confirm request.
                    broadIntent.addCategory(this.getString(R.string.account_authority));
                    Log.d("mymy send action", "confirm_point;"+this.getString(R.string.account_authority));
                    sendBroadcast(broadIntent);

                    // Uses hasAccountToken rather than isCardAllowed, so the card's notification
                    // flags do not block the confirmation screen; the broadcast above is sent
                    // either way.
                    boolean allowCard = hasAccountToken("OL" + id);
                    if(allowCard) {
                        startActivity(intent);
                    }

                }else if(command.contentEquals("used_point")){
                    String id = data.get("id");
                    boolean allowCard = isCardAllowed(id);
                    if(allowCard) {
                        String message = data.get("msg");
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.id", id);
                        intent.putExtra("extra.view", 4);
                        AppUtils.showNotification(this, id, message, intent, CardHomeActivity.class);
                    }
                    // Sent even when the notification is suppressed.
                    AppUtils.broadcastAction(this, "updatepoint");

                }else if(command.contentEquals("booking")) {
                    String id = data.get("id");
                    String obj_id = data.get("obj_id");
                    // The check uses the id as received; the prefix is removed only afterwards,
                    // for the intent and the notification key.
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow) {
                        id = id.replace("OL","");
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("extra.view", 1);
                        intent.putExtra("extra.detail_id", obj_id);
                        intent.putExtra("extra.id", id);

                        AppUtils.showNotification(this, id, data.get("msg"), intent, BookingActivity.class);
                    }
                }else if(command.contentEquals("use_point_cancel")){
                    String tId = data.get("tid");
                    // Passes the transaction id so the matching confirmation can be closed.
                    AppUtils.broadcastActionWithMessage(this, "dismiss_point", tId);

                }else if(command.contentEquals("subscribe_by_merchant")){

                    CardApiClient apiClient = new CardApiClient(this, ApiConfig.baseUrlWithoutSlash);
                    String id = data.get("id");
                    // Opts in and requests an account sync without showing anything.
                    apiClient.optIn(id);
                    apiClient.requestAccountSync();

                }else if(command.contentEquals("shop_order")){
                    String id = data.get("id");
                    String obj_id = data.get("obj_id");
                    // The prefix is stripped before the check; isCardAllowed adds it back, so
                    // "OL7" and "7" are checked as "OL7".
                    id = id.replace("OL","");
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("extra.view", 3);
                    intent.putExtra("extra.detail_id", obj_id);
                    intent.putExtra("extra.id", id);
                    String msg = data.get("msg");
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow) {
                        AppUtils.showNotification(this, id, msg, intent, WebActivity.class);
                    }

                }else if(command.contentEquals("use_coupon")){
                    //no action
                }else if(command.contentEquals("store")){
                    String cardId = data.get("obj_id");
                    String msg = data.get("msg");
                    // The card id comes from obj_id, not id; the result is delivered to
                    // onCardLoaded or onCardError on this service.
                    LoadCardTask cardTask = new LoadCardTask(this, cardId, true, msg);
                    cardTask.execute(new Integer[]{0});
                }else if(command.contentEquals("post")){
                    String id = data.get("id");
                    String msg = data.get("msg");
                    String pid = data.get("pid");
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow){
                        // Opens the comment screen for post pid on the given card.
                        Intent intent = new Intent(this, TestCommentActivity.class);
                        intent.putExtra("pid", pid);
                        intent.putExtra("cardname", "");
                        intent.putExtra("showkeyarg", true);
                        intent.putExtra("cardid", id);
                        AppUtils.showNotification(this, id, msg, intent, CardHomeActivity.class);
                    }
                }else if(command.contentEquals("coupon")) {
                    String id = data.get("id");
                    String obj_id = data.get("obj_id");
                    id = id.replace("OL","");
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("extra.view", 2);
                    intent.putExtra("extra.detail_id", obj_id);
                    intent.putExtra("extra.id", id);
                    String msg = data.get("msg");
                    boolean cardAllow = isCardAllowed(id);
                    if(cardAllow) {
                        AppUtils.showNotification(this, id, msg, intent, WebActivity.class);
                    }
                }else if(command.contentEquals("news")){
                    String msg = data.get("msg");
                    Intent newsIntent = new Intent(this, NewsActivity.class);
                    // News and link pushes skip the card check and use a null notification id.
                    AppUtils.showNotificationWithStyle(this, null, msg,
                            newsIntent, NewsActivity.class, null, null);
                }else if(command.contentEquals("link")){
                    String msg = data.get("msg");
                    String title = data.get("title");
                    String link = data.get("link");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // Opens the pushed link with whatever app handles ACTION_VIEW for it.
                    intent.setData(Uri.parse(link));
                    AppUtils.buildAndShowNotification(this, null, msg, title, intent, null);
                }
            }
        }



        else if(remoteMessage.getNotification() != null){
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            String title = notification.getTitle();
            String msg = notification.getBody();

            // Link source in priority order: the notification payload's link, then data "link",
            // then data "url"; with none the notification opens nothing.
            Uri uri = notification.getLink();
            if(uri != null){
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(uri);
                AppUtils.buildAndShowNotification(this, null, msg, title, intent, null);
            }else if(data.containsKey("link")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(data.get("link")));
                AppUtils.buildAndShowNotification(this, null, msg, title, intent, null);

            }else if(data.containsKey("url")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(data.get("url")));
                AppUtils.buildAndShowNotification(this, null, msg, title, intent, null);

            }else{

                AppUtils.buildAndShowNotification(this, null, msg, title, null, null);
            }
        }
    }

    /**
     * Returns false in debug-shop mode when the stored current card is missing or differs from
     * cardId. Otherwise returns true only if the first account of the app's type has "token" user
     * data; any further accounts are not checked.
     */
    private boolean hasAccountToken(String cardId){
        String cId = AppUtils.getCardId(this);
        Log.d("mymy current id",cId+";");
        boolean debugShop = AppUtils.isDebugShop(this.getApplicationContext());
        if( debugShop  && (cId == null || !cId.contentEquals(cardId))){
            return false;
        }
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
        if(accounts.length > 0){
            Account myAccount = accounts[0];
            if(myAccount != null && accountManager.getUserData(myAccount, "token") != null) {
                return true;
            }else{
                return false;
            }
        }
        return  false;
    }

    /**
     * Normalises the id first, so "42" is looked up as "OL42". In the per-card row, mnoti 0 defers
     * to noti (1 allows, anything else blocks), mnoti 2 always allows and any other mnoti value
     * blocks. A missing row or a failed query leaves the default of allowed. Example: mnoti 0 with
     * noti 0 gives false; mnoti 2 with noti 0 gives true. The result is then ANDed with
     * hasAccountToken.
     */
    private boolean isCardAllowed(String cardId){
        if(!cardId.startsWith("OL")){
            cardId = "OL" + cardId;
        }
        String cId = AppUtils.getCardId(this);
        Log.d("mymy current id",cId+";");
        boolean debugShop = AppUtils.isDebugShop(this.getApplicationContext());
        // In debug-shop mode only the current card may notify, before any flag is read.
        if( debugShop  && (cId == null || !cId.contentEquals(cardId))){
            return false;
        }
        boolean hasNoti = true;
        Cursor cr = null;
        try {
            cr = this.getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{
                            "noti",
                            "mnoti"
                    }
                    , "card_id like ? ", new String[]{cardId}, null);
            if(cr != null && cr.moveToFirst()){
                int mnotiStatus = cr.getInt(1);
                if(mnotiStatus == 0){
                    int notiStatus = cr.getInt(0);
                    if(notiStatus == 1){
                        hasNoti = true;
                    }else{
                        hasNoti = false;
                    }
                }
                else if(mnotiStatus == 2){
                    hasNoti = true;
                }else{
                    hasNoti = false;
                }
            }
        }catch(Exception e){
            // A query failure is treated as allowed rather than silently dropping the
            // notification.
            hasNoti = true;
        }finally{
            // Closed on every path, including after an exception.
            if(cr != null) cr.close();
        }
        // Receives the prefixed id, so hasAccountToken's debug-shop comparison sees the same form
        // as the lookup.
        return hasNoti && hasAccountToken(cardId);
    }


    /**
     * The BaseBundleTask callbacks from here down are empty.
     */
    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(Bundle bundle) {

    }

    @Override
    public void onPostExecute(Object o) {
        Bundle bundle = (Bundle)o;

    }

    @Override
    public void createProgress() {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void dismisProgress() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onAttatchAgain() {

    }

    /**
     * A failed card load produces no notification.
     */
    @Override
    public void onCardError(String cardId, String id, ResultResponse result) {

    }

    /**
     * Opens My Cards; content_id is passed as the notification id, and may be empty.
     */
    private void notifyMyCards(String msg, String content_id){
        Intent intent = new Intent(this, MycardsActivity.class);
        AppUtils.showNotification(this, content_id, msg, intent,CardHomeActivity.class);
    }


    /**
     * Subscribed cards open CardHomeActivity on tab 9 with the card id. Others open
     * InformationActivity with flag set to self. Both carry the online status when a card object
     * is given, and nothing is shown unless isCardAllowed passes.
     */
    @Override
    public void onCardLoaded(String cardId, boolean subscribed, boolean self, String message, OnlineCard onlineCard){
        boolean cardAllow = isCardAllowed(cardId);
        if(cardAllow){
            if(subscribed){
                Intent intent = new Intent(this, CardHomeActivity.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("tab_id", 9);
                if(onlineCard != null){
                    intent.putExtra("onlinestatus", onlineCard.onlineStatus);
                }
                AppUtils.showNotification(this, cardId, message, intent,CardHomeActivity.class);
            }else{
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("cardid", cardId);
                intent.putExtra("flag", self);
                if(onlineCard != null){
                    intent.putExtra("onlinestatus", onlineCard.onlineStatus);
                }
                AppUtils.showNotification(this, cardId, message, intent,CardHomeActivity.class);
            }

        }

    }


}
