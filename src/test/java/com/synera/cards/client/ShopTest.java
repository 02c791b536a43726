package com.synera.cards.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.newhome.ShopSearch;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8's jobs: the shop (home, categories, search, paging), the cart and the checkout. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Waits for the text on the screen and clicks it (the nearest parent that takes clicks). */
    static void click(View root, String text) {
        View[] v = new View[1];
        Ui.waitFor("'" + text + "'", () -> (v[0] = withText(root, text)) != null);
        while (!v[0].hasOnClickListeners()) v[0] = (View) v[0].getParent();
        v[0].performClick();
    }

    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /** The texts of the views with this id under v, in order. */
    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        return out;
    }

    /** The products the list holds (what the user sees, scrolling through it). */
    static List<String> names(Activity a, int listId) {
        List<String> out = new ArrayList<>();
        RecyclerView list = a.findViewById(listId);
        PagedList<Order> items = list == null ? null : ((PagedListAdapter<Order, ?>) list.getAdapter()).getCurrentList();
        if (items != null) for (Order o : items) out.add(o.product_name);
        return out;
    }

    static void waitForNames(Activity a, int listId, String... names) {
        Ui.waitFor("the products " + asList(names), () -> names(a, listId).equals(asList(names)));
    }

    /** Signed in, the card synced as the app syncs it, then the shop as the card home's Shop item opens it. */
    static ShopList openShop() throws Exception {
        Account a = Ui.signIn("somchai", "somchai123");
        CardSyncAdapterService.performSync(Ui.app(), a);
        return Ui.launch(new Intent(Ui.app(), ShopList.class).putExtra("card_arg", "OL1001").putExtra("custom_name", "Shop"));
    }

    static JsonObject cart() {
        return TestApp.backend.account("somchai").getAsJsonObject("carts").getAsJsonObject("OL1001");
    }

    /** The product's amount in the stand-in's cart (0 when it is not there). */
    static int inCart(String productId) {
        for (com.google.gson.JsonElement e : cart().getAsJsonArray("items"))
            if (e.getAsJsonObject().get("product_id").getAsString().equals(productId)) return e.getAsJsonObject().get("amount").getAsInt();
        return 0;
    }

    /** From the shop's home: the product's detail screen, "Add to cart" n times, then the cart. */
    static CheckoutActivity addAndOpenCart(ShopList shop, String product, String productId, int n) throws Exception {
        click(shop, product);
        OrderDetailActivity detail = Ui.launch(Ui.nextStarted(shop));
        for (int i = 1; i <= n; i++) {
            detail.findViewById(R.id.add_to_cart).performClick();
            int amount = i;
            Ui.waitFor("the stand-in's cart", () -> inCart(productId) == amount);
        }
        detail.finish();
        shop.findViewById(R.id.action_add_order).performClick();
        return Ui.launch(Ui.nextStarted(shop));
    }

    static void choose(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(item)) list.performItemClick(list.getChildAt(i), i, i);
    }

    @Test
    public void homeShowsItsRowsAndACategoryListsItsProducts() throws Exception {
        ShopList shop = openShop();
        waitForNames(shop, R.id.hot_list, "Gold necklace 1 baht", "Gold necklace 2 salung");
        waitForNames(shop, R.id.recommended_list, "Gold necklace 2 salung", "Polishing service");
        waitForNames(shop, R.id.all_list, "Gold necklace 1 baht", "Gold ring 1 salung");

        shop.findViewById(R.id.create_bar_category).performClick();
        click(shop, "Rings");
        ShopSearch rings = Ui.launch(Ui.nextStarted(shop));
        assertEquals("Rings", rings.getSupportActionBar().getTitle());
        waitForNames(rings, R.id.list, "Gold ring 1 salung", "Polishing service");
    }

    @Test
    public void searchFindsProductsAndOffersTheKeywordNextTime() throws Exception {
        ShopList shop = openShop();
        long t = SystemClock.uptimeMillis();
        shop.findViewById(R.id.msearch).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent open = Ui.nextStarted(shop);
        ShopSearch search = Ui.launch(open);
        assertTrue(search.findViewById(R.id.nocontent_text).isShown());
        ((EditText) search.findViewById(R.id.msearch)).setText("necklace");
        search.findViewById(R.id.msearch_button).performClick();
        waitForNames(search, R.id.list, "Gold necklace 1 baht", "Gold necklace 2 salung");
        search.finish();

        ShopSearch again = Ui.launch(open);
        click(again, "necklace");
        waitForNames(again, R.id.list, "Gold necklace 1 baht", "Gold necklace 2 salung");
    }

    @Test
    public void aLongListLoadsPageByPageToItsEnd() throws Exception {
        JsonObject shop = TestApp.backend.data().getAsJsonObject("shops").getAsJsonObject("OL1001");
        JsonObject beads = new JsonObject();
        beads.addProperty("id", "3");
        beads.addProperty("name", "Beads");
        shop.getAsJsonArray("categories").add(beads);
        for (int i = 1; i <= 25; i++) {
            JsonObject p = new JsonObject();
            for (String[] kv : new String[][]{{"credit_product_id", "7" + i}, {"category", "3"}, {"product_name", "Bead " + i},
                    {"description", ""}, {"product_price", "100"}, {"price_before_discount", ""}, {"image", "img/product/7" + i}})
                p.addProperty(kv[0], kv[1]);
            shop.getAsJsonArray("products").add(p);
        }
        ShopList home = openShop();
        home.findViewById(R.id.create_bar_category).performClick();
        click(home, "Beads");
        int before = TestApp.backend.calls.size();
        ShopSearch search = Ui.launch(Ui.nextStarted(home));
        RecyclerView list = search.findViewById(R.id.list);
        Ui.waitFor("the last page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 25;
        });
        assertEquals("Bead 25", names(search, R.id.list).get(24));
        assertEquals(3, TestApp.backend.calls.subList(before, TestApp.backend.calls.size()).stream()
                .filter(c -> c.endsWith("/v2_get_credit_products")).count());
    }
}
