package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.yaowarat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: the coupon tab, a coupon's detail, using it, and the rules that decide whether it can be used. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Before
    public void signIn() {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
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
        try { Ui.waitFor("both coupon pages", () -> valid.getChildCount() == 3 && used.getChildCount() == 1); } catch (AssertionError e) {
            System.out.println("DBG " + valid.getChildCount() + " " + used.getChildCount() + " " + valid.getAdapter().getItemCount() + " " + used.getAdapter().getItemCount() + TestApp.backend.calls); throw e; }
        System.out.println(rowText(valid, 0) + "|" + rowText(valid, 1) + "|" + rowText(valid, 2) + "|" + rowText(used, 0));
        valid.getChildAt(1).performClick();
        Intent open = Ui.nextStarted(home);
        assertEquals("OL1001", open.getStringExtra("cardid"));
        CouponActivity coupon = Ui.launch(open);
        Ui.waitFor("the detail", () -> TestApp.backend.calls.contains("POST /v3_get_coupon_detail"));
        TextView detail = coupon.findViewById(R.id.item_coupon_detail);
        System.out.println(detail.getText() + " " + ((TextView) coupon.findViewById(R.id.item_feed_button_verify)).getText());
    }
}
