package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.yaowarat.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import app.adapter.FeedAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The coupon tab, a coupon's detail, using it, and the rules that decide whether it can be used. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Before
    public void signIn() {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
    }

    private static String ids(RecyclerView list) {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add(((FeedAdapter) list.getAdapter()).getItem(i));
        return ids.toString();
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.item_feed_detail)).getText().toString();
    }

    @Test
    public void couponTabListsValidAndUsedCouponsAndOpensOne() throws Exception {
        CouponList home = Ui.launch(new Intent(Ui.app(), CouponList.class).putExtra("card_id", "OL1001"));
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        RecyclerView valid = pager.getChildAt(0).findViewById(R.id.feedlist);
        RecyclerView used = pager.getChildAt(1).findViewById(R.id.feedlist);
        Ui.waitFor("both coupon pages", () -> valid.getAdapter().getItemCount() == 3 && used.getAdapter().getItemCount() == 1);
        assertEquals("[2005, 2002, 2001] [2003]", ids(valid) + " " + ids(used));
        assertEquals("Gold fair pass: 5% off during the fair week", rowText(valid, 0));
        assertEquals(View.VISIBLE, valid.getChildAt(0).findViewById(R.id.item_feed_detail).getVisibility());
        valid.getChildAt(1).performClick();
        Intent open = Ui.nextStarted(home);
        assertEquals("OL1001", open.getStringExtra("cardid"));
        CouponActivity coupon = Ui.launch(open);
        Ui.waitFor("the detail", () -> TestApp.backend.calls.contains("POST /v3_get_coupon_detail"));
        Ui.waitFor("the detail text", () -> "Free gift wrapping".equals(((TextView) coupon.findViewById(R.id.item_coupon_detail)).getText().toString()));
        assertEquals("Use coupon", ((TextView) coupon.findViewById(R.id.item_feed_button_verify)).getText().toString());
    }

    private static CouponActivity open(String cardId, String feedId) throws Exception {
        CouponActivity coupon = Ui.launch(new Intent(Ui.app(), CouponActivity.class).putExtra("feedid", feedId).putExtra("cardid", cardId));
        Ui.waitFor("the coupon detail", () -> coupon.findViewById(R.id.activity_coupon_progress).getVisibility() == View.GONE
                && TestApp.backend.calls.contains("POST /v3_get_coupon_detail"));
        return coupon;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scanningTheShopsCodeUsesTheCoupon() throws Exception {
        CouponActivity coupon = open("OL1001", "2001");
        Button use = coupon.findViewById(R.id.item_feed_button_verify);
        assertEquals("Use coupon", use.getText().toString());
        use.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(coupon).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(coupon).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "ldcd://UC:91001:2001:0:0"));
        confirm();
        Ui.waitFor("the receipt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_were_success) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_coupon_code_use)).getText().toString().startsWith("Code: U-"));
        assertEquals(49, coupon("2001").get("available_count").getAsInt());
        assertTrue(shadowOf((Application) Ui.app()).getBroadcastIntents().stream().anyMatch(b -> "updatecoupon".equals(b.getAction())));
        Ui.waitFor("the used coupon", () -> use.getText().toString().equals("Used") && !use.isEnabled());
    }

    @Test
    public void aCouponOfANoQrCardIsUsedAfterTheConfirmAlone() throws Exception {
        CouponActivity coupon = open("OL1002", "2004");
        coupon.findViewById(R.id.item_feed_button_verify).performClick();
        assertEquals(null, shadowOf(coupon).getNextStartedActivity());
        confirm();
        Ui.waitFor("the receipt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_were_success) != null);
        assertEquals(119, coupon("2004").get("available_count").getAsInt());
    }

    private static JsonObject coupon(String id) {
        for (JsonElement c : TestApp.backend.data().getAsJsonArray("coupons"))
            if (c.getAsJsonObject().get("source_id").getAsString().equals(id)) return c.getAsJsonObject();
        return null;
    }

    /** Adds a coupon of card OL1001 to the stand-in: the base fields, then the given ones. */
    private static void addCoupon(String id, String fields) {
        synchronized (TestApp.backend) {
            TestApp.backend.data().getAsJsonArray("coupons").add(JsonParser.parseString("{source_id:'" + id + "',card_id:'OL1001',"
                    + "detail:'Coupon " + id + "',image:'img/coupon/" + id + "',created:'-1d',begin_date:'-1d',expired:'+30d',"
                    + "limited:'N',limit_no:0,total_count:0,available_count:0," + fields + "}"));
        }
    }

    private static String useButton(String id) throws Exception {
        Button use = open("OL1001", id).findViewById(R.id.item_feed_button_verify);
        return use.getText() + (use.isEnabled() ? "" : " (off)");
    }

    @Test
    public void theRulesDecideWhetherACouponCanBeUsedNow() throws Exception {
        String today = new String[]{"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"}[LocalDate.now().getDayOfWeek().getValue() % 7];
        String otherDays = "['SUN','MON','TUE','WED','THU','FRI','SAT']".replace("'" + today + "',", "").replace(",'" + today + "'", "");
        addCoupon("2101", "expired:'+3d'");
        addCoupon("2102", "usable_day:" + otherDays);
        addCoupon("2103", "limited:'Y',total_count:10");
        addCoupon("2104", "begin_date:'+2d'");
        assertEquals("Use coupon", useButton("2101"));
        assertEquals(Color.rgb(255, 102, 0), ((TextView) open("OL1001", "2101").findViewById(R.id.item_feed_expire)).getCurrentTextColor());
        assertEquals("Expired (off)", useButton("2003"));
        assertEquals("Used up for today (off)", useButton("2102"));
        assertEquals("Fully redeemed (off)", useButton("2103"));
        assertEquals("Used up for this period (off)", useButton("2104"));
    }

    @Test
    public void aLivePassShowsItsPassWhileLiveAndCountsDownBefore() throws Exception {
        CouponActivity live = open("OL1001", "2005");
        assertEquals(View.VISIBLE, live.findViewById(R.id.item_feed_button_live).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.qr_live).getVisibility());
        assertEquals("Ref:FAIR7", ((TextView) live.findViewById(R.id.live_pass)).getText().toString());
        addCoupon("2105", "live_begin:" + (System.currentTimeMillis() / 1000 + 9000) + ",duration:172800,duration_type:'S',pass_code:'P2'");
        CouponActivity soon = open("OL1001", "2105");
        assertEquals("2 days", ((TextView) soon.findViewById(R.id.item_feed_duration)).getText().toString());
        Button use = soon.findViewById(R.id.item_feed_button_verify);
        Ui.waitFor("the countdown", () -> use.getText().toString().startsWith("Starts in 2 hours"));
        assertFalse(use.isEnabled());
    }
}
