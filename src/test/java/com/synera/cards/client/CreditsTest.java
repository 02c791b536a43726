package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.yaowarat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import co.omise.android.ui.PaymentCreatorActivity;

/** Issue 7: credits and payments. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    /** An EMVCo PromptPay QR for 0899999999 (Gold Wallet of OL1001) without an amount, from "Somsri Tea". */
    static final String PROMPTPAY_QR = "00020101021129370016A000000677010111011300668999999995802TH53037645910Somsri Tea6304A28C";
    /** The same for 0888888888, an account the stand-in does not know, 120 THB. */
    static final String UNKNOWN_PROMPTPAY_QR = "00020101021129370016A000000677010111011300668888888885802TH53037645406120.005910Somsri Tea63040380";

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

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for a shown dialog whose message contains the text. */
    private static Dialog dialogSaying(String text) {
        Ui.waitFor("a dialog saying " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int which) {
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        RecyclerView rv = list.findViewById(R.id.listview);
        View gold = row(rv, 0);
        assertEquals("Gold Wallet", text(gold, R.id.title));
        assertEquals("500", text(gold, R.id.point));
        assertEquals("Silver Points", text(row(rv, 1), R.id.title));
        assertEquals("80", text(row(rv, 1), R.id.point));
        gold.performClick();
        CreditsActivity credits = Ui.launch(Ui.nextStarted(list));
        RecyclerView history = credits.findViewById(R.id.listview);
        View header = row(history, 0);
        assertEquals("500", text(header, R.id.point));
        assertEquals("THB", text(header, R.id.unit));
        assertEquals("Top up", text(row(history, 1), R.id.title));
        assertEquals("Gold Wallet", credits.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aScannedPaymentCodePaysItsFixedAmountAndTheBalanceDrops() throws Exception {
        signedIn();
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = Ui.launch(new Intent(Ui.app(), CardHomeActivity.class).putExtra("card_id", "OL1001"));
        shadowOf(home).clickMenuItem(R.id.action_qr);
        Intent scanner = Ui.nextStarted(home);
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "yaowarat://UD:9001001:1:50:Coffee"));
        CreditsActivity credits = Ui.launch(Ui.nextStarted(home));
        Dialog confirm = dialogSaying("Confirm using 50 THB for Coffee ?");
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Gold Wallet"));
        click(confirm, Dialog.BUTTON_POSITIVE);
        dialogSaying(Ui.app().getString(R.string.credit_used_success));
        assertEquals(450, wallets().get("1").getAsDouble(), 0);
        Ui.waitFor("the new balance", () -> "450".equals(text(row(credits.findViewById(R.id.listview), 0), R.id.point)));
    }

    @Test
    public void aPromptPayQrFindsTheWalletAndPaysTheTypedAmount() throws Exception {
        signedIn();
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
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
        ((EditText) amount.findViewById(R.id.msg_amount)).setText("30");
        assertTrue(amount.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        Ui.waitFor("the history", () -> calls("/v2_get_credits_usage") > 0);
        click(amount, Dialog.BUTTON_POSITIVE);
        dialogSaying(Ui.app().getString(R.string.credit_used_success));
        assertEquals(470, wallets().get("1").getAsDouble(), 0);
    }

    @Test
    public void anAmountAboveTheBalanceIsRefusedBeforeItIsSent() throws Exception {
        signedIn();
        CreditsActivity credits = payWith("ldcd://UD:9001001:1:600:");
        Dialog confirm = dialogSaying("Confirm using Gold Wallet 600 THB ?");
        Ui.waitFor("the history", () -> calls("/v2_get_credits_usage") > 0);
        click(confirm, Dialog.BUTTON_POSITIVE);
        dialogSaying(Ui.app().getString(R.string.not_enough_credit, "Gold Wallet"));
        assertEquals(0, calls("/v2_use_code"));
        assertEquals(500, wallets().get("1").getAsDouble(), 0);
    }

    @Test
    public void unknownPaymentTargetsAreReported() throws Exception {
        signedIn();
        Ui.launch(new Intent(Ui.app(), CreditsActivity.class).putExtra("cardid", "OL1001").putExtra("cdid", "7").putExtra("code", "ldcd://UD:9001001:7:20:"));
        dialogSaying("Not have credit with id 7 in this card.");
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        cards.findViewById(R.id.create_bar_qr).performClick();
        shadowOf(cards).receiveResult(Ui.nextStarted(cards), Activity.RESULT_OK, new Intent().putExtra("result", UNKNOWN_PROMPTPAY_QR));
        dialogSaying("Unknown PromptPay account");
        assertEquals(0, calls("/v2_use_code"));
    }
}
