package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.services.FcmListenerService;
import com.synera.cards.yaowarat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import app.cards.AppUtils;

import co.omise.android.ui.PaymentCreatorActivity;

/** Credits and payments. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    /** An EMVCo PromptPay QR for 0899999999 (Gold Wallet of OL1001) without an amount, from "Somsri Tea". */
    static final String PROMPTPAY_QR = "00020101021129370016A000000677010111011300668999999995802TH53037645910Somsri Tea6304A28C";

    /** Signs somchai in, syncs his cards and gives card OL1001 a second wallet (80 PT) next to Gold Wallet (500 THB). */
    private static void signedIn() {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
        synchronized (TestApp.backend) {
            TestApp.backend.data().getAsJsonArray("credits").add(JsonParser.parseString(
                    "{cdid:'2',card_id:'OL1001',credit_name:'Silver Points',credit_unit:'PT',can_buy:'N',prices:[]}"));
            wallets().addProperty("2", 80);
        }
    }

    private static JsonObject wallets() {
        return TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject("OL1001").getAsJsonObject("credits");
    }

    private static View row(RecyclerView rv, int i) {
        Ui.waitFor("row " + i, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The screen's list, once its fragment has made it. */
    private static RecyclerView listOf(Activity a) {
        Ui.waitFor("the list", () -> a.findViewById(R.id.listview) != null);
        return a.findViewById(R.id.listview);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static long calls(String path) {
        return TestApp.backend.calls.stream().filter(c -> c.endsWith(path)).count();
    }

    /** CreditsActivity as CardHomeActivity and MycardsActivity start it for a payment code. */
    private static CreditsActivity payWith(String code) throws Exception {
        return Ui.launch(new Intent(Ui.app(), CreditsActivity.class).putExtra("cardid", "OL1001").putExtra("cdid", "1").putExtra("code", code));
    }

    @Test
    public void creditTabListsTheWalletsAndARowOpensItsHistory() throws Exception {
        signedIn();
        CreditList list = Ui.launch(new Intent(Ui.app(), CreditList.class).putExtra("card_id", "OL1001"));
        RecyclerView rv = listOf(list);
        View gold = row(rv, 0);
        assertEquals("Gold Wallet", text(gold, R.id.title));
        assertEquals("500", text(gold, R.id.point));
        assertEquals("Silver Points", text(row(rv, 1), R.id.title));
        assertEquals("80", text(row(rv, 1), R.id.point));
        gold.performClick();
        CreditsActivity credits = Ui.launch(Ui.nextStarted(list));
        RecyclerView history = listOf(credits);
        View header = row(history, 0);
        assertEquals("500", text(header, R.id.point));
        assertEquals("THB", text(header, R.id.unit));
        assertEquals("Top up", text(row(history, 1), R.id.title));
        assertEquals("Gold Wallet", credits.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aScannedPaymentCodePaysItsFixedAmountAndTheBalanceDrops() throws Exception {
        signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = Ui.launch(new Intent(Ui.app(), CardHomeActivity.class).putExtra("card_id", "OL1001"));
        shadowOf(home).clickMenuItem(R.id.action_qr);
        Intent scanner = Ui.nextStarted(home, QrScannerActivity.class);
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "yaowarat://UD:9001001:1:50:Coffee"));
        CreditsActivity credits = Ui.launch(Ui.nextStarted(home, CreditsActivity.class));
        Dialog confirm = Ui.dialogSaying("Confirm using 50 THB for Coffee ?");
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Gold Wallet"));
        Ui.press(confirm, Dialog.BUTTON_POSITIVE);
        Ui.dialogSaying(Ui.app().getString(R.string.credit_used_success));
        assertEquals(450, wallets().get("1").getAsDouble(), 0);
        Ui.waitFor("the new balance", () -> "450".equals(text(row(listOf(credits), 0), R.id.point)));
    }

    @Test
    public void aPromptPayQrFindsTheWalletAndPaysTheTypedAmount() throws Exception {
        signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        cards.findViewById(R.id.create_bar_qr).performClick();
        Intent scanner = Ui.nextStarted(cards);
        shadowOf(cards).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", PROMPTPAY_QR));
        Intent pay = Ui.nextStarted(cards);
        assertEquals("ldcd://UD:9001001:1:0:", pay.getStringExtra("code"));
        assertEquals("Somsri Tea", pay.getStringExtra("mname"));
        Ui.launch(pay);
        Ui.waitFor("the amount dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msg_amount) != null);
        androidx.appcompat.app.AlertDialog amount = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) amount.findViewById(R.id.msg_prefix)).getText().toString().contains("Somsri Tea"));
        assertFalse(amount.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) amount.findViewById(R.id.msg_amount)).setText(".");
        assertFalse(amount.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) amount.findViewById(R.id.msg_amount)).setText("30");
        assertTrue(amount.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        Ui.waitFor("the history", () -> calls("/v2_get_credits_usage") > 0);
        Ui.press(amount, Dialog.BUTTON_POSITIVE);
        Ui.dialogSaying(Ui.app().getString(R.string.credit_used_success));
        assertEquals(470, wallets().get("1").getAsDouble(), 0);
    }

    @Test
    public void anAmountAboveTheBalanceIsRefusedBeforeItIsSent() throws Exception {
        signedIn();
        CreditsActivity credits = payWith("ldcd://UD:9001001:1:600:");
        Dialog confirm = Ui.dialogSaying("Confirm using Gold Wallet 600 THB ?");
        Ui.waitFor("the history", () -> calls("/v2_get_credits_usage") > 0);
        Ui.press(confirm, Dialog.BUTTON_POSITIVE);
        Ui.dialogSaying(Ui.app().getString(R.string.not_enough_credit, "Gold Wallet"));
        assertEquals(0, calls("/v2_use_code"));
        assertEquals(500, wallets().get("1").getAsDouble(), 0);
    }

    /** CreditsActivity for Gold Wallet, its Buy item pressed: the buy fragment's price list. */
    private static RecyclerView buyScreen(CreditsActivity[] out) throws Exception {
        signedIn();
        CreditsActivity credits = Ui.launch(new Intent(Ui.app(), CreditsActivity.class).putExtra("cardid", "OL1001").putExtra("cdid", "1"));
        Ui.waitFor("the history", () -> calls("/v2_get_credits_usage") > 0);
        shadowOf(credits).clickMenuItem(R.id.action_buy_credit);
        shadowOf(Looper.getMainLooper()).idle();
        out[0] = credits;
        return credits.getSupportFragmentManager().findFragmentByTag("buyfragment").getView().findViewById(R.id.listview);
    }

    @Test
    public void buyingCreditPlacesTheOrderAndOpensLinePayOnceTheLineAppIsThere() throws Exception {
        CreditsActivity[] credits = new CreditsActivity[1];
        RecyclerView prices = buyScreen(credits);
        // drawn over the history, which it hides
        assertEquals(255, ((ColorDrawable) credits[0].getSupportFragmentManager().findFragmentByTag("buyfragment").getView().getBackground()).getAlpha());
        View big = row(prices, 1);
        assertEquals("Top up 500 THB", text(big, R.id.name));
        assertEquals("+520 THB", text(big, R.id.Credit));
        big.performClick();
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.linepay_confirm)), Dialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(credits[0]).getNextStartedActivity().getDataString());
        installLine();
        big.performClick();
        Intent pay = Ui.nextStarted(credits[0]);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        JsonObject order = TestApp.backend.account("somchai").getAsJsonArray("credit_orders").get(1).getAsJsonObject();
        assertEquals("line://pay/payment/" + order.get("id").getAsString(), pay.getDataString());
        assertEquals("N", order.get("status").getAsString());
        assertEquals(520, order.get("credit_value").getAsDouble(), 0);
    }

    @Test
    public void aCardPaymentWithoutATokenIsRefused() throws Exception {
        CreditsActivity[] credits = new CreditsActivity[1];
        row(buyScreen(credits), 0).performClick();
        Ui.waitFor("the payment chooser", () -> ShadowDialog.getLatestDialog() != null);
        Ui.press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        Intent cardIntent = Ui.nextStarted(credits[0]);
        assertEquals(10000L, cardIntent.getLongExtra("OmiseActivity.amount", 0));
        CreditCardActivity card = Ui.launch(cardIntent);
        card.findViewById(R.id.card_pay).performClick();
        Intent formIntent = Ui.nextStarted(card);
        PaymentCreatorActivity form = Robolectric.buildActivity(PaymentCreatorActivity.class, formIntent).setup().get();
        shadowOf(card).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        android.app.AlertDialog refused = (android.app.AlertDialog) Ui.dialogSaying(Ui.app().getString(R.string.msg_card_not_paid));
        assertEquals(Ui.app().getString(R.string.msg_payment_error), shadowOf(refused).getTitle().toString());
        assertFalse(card.isFinishing());
        assertEquals(500, wallets().get("1").getAsDouble(), 0);
    }

    private static void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        shadowOf(Ui.app().getPackageManager()).installPackage(line);
    }

    @Test
    public void linePayPaysTheShopOrderAndItsReturnOpensTheOrder() throws Exception {
        signedIn();
        synchronized (TestApp.backend) {
            TestApp.backend.account("somchai").add("carts", JsonParser.parseString("{OL1001:{id:'0',card_id:'OL1001',status:'I',"
                    + "items:[{product_id:'503',amount:2}],updated:0,payment_method:'2',shipping_method:'1',shipping_address:'',note:''}}"));
        }
        installLine();
        CheckoutActivity checkout = Ui.launch(new Intent(Ui.app(), CheckoutActivity.class).putExtra("cardid", "OL1001").putExtra("cardname", "Yaowarat Gold"));
        OrderNGViewmodel shop = OrderNGViewmodel.getInstance();
        Ui.waitFor("the cart", () -> shop.getCurrentPaymentmethod() != null);
        checkout.findViewById(R.id.paynow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        checkout.findViewById(R.id.paynow).performClick();
        LinePayActivity linePay = Ui.launch(Ui.nextStarted(checkout));
        Intent lineApp = Ui.nextStarted(linePay);
        JsonObject order = TestApp.backend.account("somchai").getAsJsonArray("orders").get(1).getAsJsonObject();
        assertEquals("line://pay/payment/" + order.get("id").getAsString(), lineApp.getDataString());
        assertEquals("N", order.get("status").getAsString());
        // the LINE app pays and hands back the shop's return address
        shadowOf(linePay).receiveResult(lineApp, Activity.RESULT_OK, new Intent().putExtra("url", shop.getLineResponse().getValue().return_uri));
        Intent history = Ui.nextStarted(linePay);
        assertEquals(OrderHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(order.get("id").getAsString(), history.getStringExtra("arg_orderid"));
        assertEquals("P", order.get("status").getAsString());
    }

    @Test
    public void aTransferOrderShowsTheServersPromptPayQr() throws Exception {
        signedIn();
        synchronized (TestApp.backend) {
            TestApp.backend.account("somchai").getAsJsonArray("orders").add(JsonParser.parseString("{id:'9002',card_id:'OL1001',status:'N',"
                    + "note:'',payment_method:'1',shipping_method:'1',shipping_address:'',updated:'-1d',items:[{product_id:'503',amount:2}]}"));
        }
        OrderHistoryActivity order = Ui.launch(new Intent(Ui.app(), OrderHistoryActivity.class).putExtra("arg_cardid", "OL1001").putExtra("arg_orderid", "9002"));
        View qrButton = order.findViewById(R.id.qr_payment_button);
        Ui.waitFor("the QR button", qrButton::isShown);
        qrButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View qr = ((androidx.fragment.app.DialogFragment) order.getSupportFragmentManager().findFragmentByTag("popup_info")).getView();
        assertEquals("Yaowarat Gold Co.", text(qr, R.id.bank_account_name));
        assertEquals("0899999999", text(qr, R.id.bank_account_id));
        assertTrue(text(qr, R.id.total_value).contains("13,000"));
        assertNotNull(((android.widget.ImageView) qr.findViewById(R.id.qr_image)).getDrawable());
    }

    /** Opens the paid card OL1005 (49 THB), buys it and agrees to pay by SMS. */
    private static InformationActivity buyByFixedSms() throws Exception {
        signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        Ui.app().getSharedPreferences("debugconfig", android.content.Context.MODE_PRIVATE).edit().putBoolean("debugisshop", false).commit();  // cards can be bought
        InformationActivity info = Ui.launch(new Intent(Ui.app(), InformationActivity.class).putExtra("cardid", "OL1005"));
        View buy = info.findViewById(R.id.fragment_info_button_buy);
        Ui.waitFor("the buy button", () -> buy.isShown() && buy.isEnabled());
        buy.performClick();
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.MSG_SUBSCRIBE_CONFIRM_MSG)), Dialog.BUTTON_POSITIVE);
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.MSG_SMS_CONFIRM_MSG, "49")), Dialog.BUTTON_POSITIVE);
        return info;
    }

    @Test
    public void smsPaymentSendsThePremiumSmsAndThePaymentAnswerCompletesIt() throws Exception {
        InformationActivity info = buyByFixedSms();
        JsonObject member = TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject("OL1005");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("504", sms.getDestinationAddress());
        assertEquals(member.get("order_id").getAsString(), sms.getText());
        assertEquals("W", member.get("status").getAsString());
        // the payment gateway's answer comes as a push
        android.os.Bundle push = new android.os.Bundle();
        push.putString("command", "subscribecard");
        push.putString("status", "OK");
        push.putString("id", "1005");
        push.putString("code", sms.getText());
        push.putString("msg", "Paid");
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Ui.dialogSaying(Ui.app().getString(R.string.alert_success_payment, "49"));
        // the payment notification: from today to the membership's end
        String end = AppUtils.formatDate(member.get("expire_date").getAsInt(), Ui.app().getResources().getConfiguration().locale);
        Ui.waitFor("the payment notification", () -> shadowOf(Ui.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> n.extras.getString(Notification.EXTRA_TEXT).contains(" - " + end + ")")));
    }

    @Test
    public void smsPaymentWithoutAnAnswerTimesOut() throws Exception {
        buyByFixedSms();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Ui.dialogSaying(Ui.app().getString(R.string.alert_waiting_payment));
    }
}
