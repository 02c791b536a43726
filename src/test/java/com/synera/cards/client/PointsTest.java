package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synera.cards.client.newhome.PointList;
import com.synera.cards.yaowarat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The point tab (balance, history, a use code, a point ticket) and the rewards it opens. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    @Before
    public void signIn() {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static int points() {
        return TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject("OL1001").get("points").getAsInt();
    }

    private static PointList pointTab() throws Exception {
        PointList tab = Ui.launch(new Intent(Ui.app(), PointList.class).putExtra("card_id", "OL1001"));
        String balance = String.valueOf(points());
        Ui.waitFor("the balance", () -> tab.findViewById(R.id.point_point) != null
                && balance.equals(((TextView) tab.findViewById(R.id.point_point)).getText().toString()));
        return tab;
    }

    /** Presses the button, and the scanner (a device) reads the text. */
    private static void scan(Activity a, int button, String text) {
        a.findViewById(button).performClick();
        Intent scanner = Ui.nextStarted(a);
        assertEquals(QrScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTabShowsTheBalanceAndAUseCodeSpendsPointsAfterTheConfirm() throws Exception {
        PointList tab = pointTab();
        Ui.waitFor("the history", () -> ((androidx.recyclerview.widget.RecyclerView) tab.findViewById(R.id.point_history)).getAdapter().getItemCount() >= 2);
        scan(tab, R.id.point_use_buttonn, "ldcd://UP:91001:TX1001:30:Ring cleaning");
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.confirm_use_point_alert, 30, "Ring cleaning")), Dialog.BUTTON_POSITIVE);
        Ui.waitFor("the stand-in's balance", () -> points() == 90);
    }

    @Test
    public void aPointTicketAddsItsPointsOnce() throws Exception {
        PointList tab = pointTab();
        scan(tab, R.id.point_get_buttonn, "TK:PT-0001");
        Ui.waitFor("the ticket's points", () -> points() == 140);
        scan(tab, R.id.point_get_buttonn, "TK:PT-0001");
        Ui.dialogSaying("This ticket has already been used");
        assertEquals(140, points());
    }

    private static RewardActivity rewards() throws Exception {
        return rewards(pointTab());
    }

    private static RewardActivity rewards(PointList tab) throws Exception {
        Ui.waitFor("the rewards button", () -> tab.findViewById(R.id.point_get_rewardn).isEnabled());
        tab.findViewById(R.id.point_get_rewardn).performClick();
        RewardActivity rewards = Ui.launch(Ui.nextStarted(tab));
        ListView list = rewards.findViewById(R.id.list_reward);
        Ui.waitFor("the rewards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return rewards;
    }

    private static void redeem(RewardActivity rewards, int row) {
        ListView list = rewards.findViewById(R.id.list_reward);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View redeem = list.getChildAt(row).findViewById(R.id.redeem);
        assertTrue(redeem.getVisibility() == View.VISIBLE && redeem.isEnabled());
        redeem.performClick();
    }

    @Test
    public void aRewardIsRedeemedAfterTheConfirm() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // the cloth's reward starts today, at the day boundary that the list rounds to
        TestApp.backend.data().getAsJsonArray("rewards").get(0).getAsJsonObject().addProperty("start_date", now - now % 86400);
        PointList tab = pointTab();
        // the used history's total (0) is shown, and the balance still pays for the reward
        tab.findViewById(R.id.filter).performClick();
        ListView filter = (ListView) shadowOf(Ui.app()).getLatestPopupWindow().getContentView();
        filter.performItemClick(null, 2, 0);  // "Used"
        Ui.waitFor("the used total", () -> "0".equals(((TextView) tab.findViewById(R.id.point_point)).getText().toString()));
        RewardActivity rewards = rewards(tab);
        redeem(rewards, 0);
        ListView list = rewards.findViewById(R.id.list_reward);
        assertEquals("50 points", ((TextView) list.getChildAt(0).findViewById(R.id.point)).getText().toString());
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.confirm_use_point_alert, 50, "Polishing cloth")), Dialog.BUTTON_POSITIVE);
        Ui.waitFor("the stand-in's balance", () -> points() == 70);
    }

    @Test
    public void aRewardAboveTheBalanceIsRefused() throws Exception {
        TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject("OL1001").addProperty("points", 40);
        redeem(rewards(), 0);
        Ui.dialogSaying(Ui.app().getString(R.string.not_enough_point));
        assertEquals(40, points());
    }

    @Test
    public void aRewardThatNeedsAThaiIdAsksForItAndRefusesAShortOne() throws Exception {
        RewardActivity rewards = rewards();
        redeem(rewards, 1);
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.confirm_use_point_alert, 100, "Gold voucher 500 THB")), Dialog.BUTTON_POSITIVE);
        Ui.waitFor("the Thai ID dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.thaiid) != null);
        android.app.AlertDialog thaiIdDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText id = thaiIdDialog.findViewById(R.id.thaiid);
        id.setText("123456789012");
        ((EditText) thaiIdDialog.findViewById(R.id.credit_first)).setText("1234");
        ((EditText) thaiIdDialog.findViewById(R.id.credit_second)).setText("56");
        ((EditText) thaiIdDialog.findViewById(R.id.credit_third)).setText("7890");
        thaiIdDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertNotNull(id.getError());
        id.setText("1234567890123");
        thaiIdDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the stand-in's balance", () -> points() == 20);
        assertEquals("1234567890123", TestApp.backend.lastForm.get("/v2_use_point_product").get("thaiid"));
    }
}
