package com.synera.cards.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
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
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The shop (home, categories, search, paging), the cart and the checkout. */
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
        JsonObject carts = TestApp.backend.account("somchai").getAsJsonObject("carts");  // none before the first add
        return carts == null ? null : carts.getAsJsonObject("OL1001");
    }

    /** The product's amount in the stand-in's cart (0 when it is not there). */
    static int inCart(String productId) {
        if (cart() == null) return 0;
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
        // turned: the recreated screen shows one list, not the restored one under a new one
        ShopSearch turned = Robolectric.buildActivity(ShopSearch.class, rings.getIntent()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.container).count());
        waitForNames(turned, R.id.list, "Gold ring 1 salung", "Polishing service");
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
        Ui.waitFor("the results while typing", () -> search.findViewById(R.id.list) != null);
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
        beads.addProperty("thumbnail", "img/shopcat/3");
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
    /** The cart with two rings (one added, one more by its + button), then the review screen. */
    static CheckoutActivity review() throws Exception {
        CheckoutActivity checkout = addAndOpenCart(openShop(), "Gold ring 1 salung", "503", 1);
        checkout.findViewById(R.id.max_item).performClick();
        Ui.waitFor("the stand-in's cart", () -> inCart("503") == 2);
        checkout.findViewById(R.id.paynow).performClick();
        Ui.waitFor("the review", () -> withText(checkout.getWindow().getDecorView(), "PromptPay transfer") != null);
        return checkout;
    }

    @Test
    public void theReviewedCartIsPlacedAsAnOrderWithItsShipping() throws Exception {
        CheckoutActivity checkout = review();
        checkout.findViewById(R.id.review_shipment_method).performClick();
        choose("EMS");
        checkout.findViewById(R.id.paynow).performClick();
        Intent placed = Ui.nextStarted(checkout);
        assertEquals(OrderHistoryActivity.class.getName(), placed.getComponent().getClassName());
        JsonArray orders = TestApp.backend.account("somchai").getAsJsonArray("orders");
        JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
        assertEquals(placed.getStringExtra("arg_orderid"), order.get("id").getAsString());
        assertEquals("2", order.get("shipping_method").getAsString());
        assertEquals(0, inCart("503"));

        OrderHistoryActivity unpaid = Ui.launch(placed);  // a PromptPay transfer, not paid yet
        View transfer = unpaid.findViewById(R.id.payment_thaiqr_tran);
        Ui.waitFor("the Transfer button", transfer::isShown);
        assertTrue(((android.widget.ImageView) unpaid.findViewById(R.id.payment_thaiqr)).getDrawable() != null);
        transfer.requestRectangleOnScreen(new android.graphics.Rect(0, 0, transfer.getWidth(), transfer.getHeight()), true);  // scrolled to
        int[] at = new int[2];
        transfer.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})  // a finger's tap on "Transfer"
            unpaid.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 5, at[1] + 5, 0));
        Intent chat = Ui.nextStarted(unpaid, com.synera.cards.client.newhome.HelpdeskList.class);
        assertEquals("Order ID:" + order.get("id").getAsString(), chat.getStringExtra("initstring"));
    }

    @Test
    public void anOrderOfACartEmptiedMeanwhileIsRefusedWithThePaymentError() throws Exception {
        CheckoutActivity checkout = review();
        int before = TestApp.backend.account("somchai").getAsJsonArray("orders").size();
        cart().add("items", new JsonArray());  // emptied meanwhile (on another device)
        checkout.findViewById(R.id.paynow).performClick();
        Ui.waitFor("the payment error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your cart is empty") != null);
        assertEquals(before, TestApp.backend.account("somchai").getAsJsonArray("orders").size());
        assertFalse(checkout.isFinishing());
    }
    @Test
    public void myOrdersShowAnOrdersStatusAndTrackingAndACompletedOneIsOrderedAgain() throws Exception {
        ShopList shop = openShop();
        shop.findViewById(R.id.create_bar_myorders).performClick();
        click(shop, "Order ID: 9001");
        Intent open = Ui.nextStarted(shop);
        OrderHistoryActivity paid = Ui.launch(open);
        Ui.waitFor("the order's status", () -> withText(paid.getWindow().getDecorView(), "Paid") != null);
        assertEquals("EMS9001TH", ((TextView) paid.findViewById(R.id.tracking_info)).getText().toString());
        assertEquals(asList("Gold ring 1 salung"), texts(paid.findViewById(R.id.history_list), R.id.title));

        TestApp.backend.account("somchai").getAsJsonArray("orders").get(0).getAsJsonObject().addProperty("status", "C");
        OrderHistoryActivity done = Ui.launch(open);
        View reorder = done.findViewById(R.id.payment_reorder_button);
        Ui.waitFor("the reorder button", reorder::isShown);
        reorder.performClick();
        Intent cart = Ui.nextStarted(done);
        assertEquals(CheckoutActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(1, inCart("503"));
    }
    /** The camera is a device: the app's own picture callback gets a photo, as CameraView hands it one. */
    static void takePhoto(LongCameraLegacyActivity camera) throws Exception {
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(200, 170, 140));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        java.lang.reflect.Constructor<PictureResult.Stub> stubs = PictureResult.Stub.class.getDeclaredConstructor();
        stubs.setAccessible(true);
        PictureResult.Stub stub = stubs.newInstance();
        stub.data = jpeg.toByteArray();
        stub.format = com.otaliastudios.cameraview.controls.PictureFormat.JPEG;
        java.lang.reflect.Constructor<PictureResult> results = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        results.setAccessible(true);
        java.lang.reflect.Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (CameraListener l : (List<CameraListener>) listeners.get(camera.findViewById(R.id.preview))) l.onPictureTaken(results.newInstance(stub));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the shared picture is the screen as drawn, and Save reads it back
    public void aTryOnLaysTheProductOverThePhotoAndOffersToShareOrSaveIt() throws Exception {
        org.robolectric.Shadows.shadowOf(Ui.app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShopList shop = openShop();
        shop.findViewById(R.id.create_bar_foryou).performClick();
        click(shop, "Try");
        LongRouteActivity route = Ui.launch(Ui.nextStarted(shop));
        LongCameraLegacyActivity camera = Ui.launch(Ui.nextStarted(route));
        takePhoto(camera);
        LongPreviewActivity preview = Ui.launch(Ui.nextStarted(camera));
        preview.findViewById(R.id.use).performClick();
        LongTryActivity tryOn = Ui.launch(Ui.nextStarted(preview));
        assertEquals("Gold necklace 1 baht", ((TextView) tryOn.findViewById(R.id.product_name)).getText().toString());
        Ui.waitFor("the product's try image", () -> TestApp.backend.calls.stream().anyMatch(c -> c.contains("/img/product/501/try")));
        tryOn.findViewById(R.id.btn_share).performClick();
        Intent chooser = Ui.nextStarted(tryOn);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.synera.cards.yaowarat.provider", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        Intent save = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        FeedTest.Gallery gallery = FeedTest.Gallery.register();
        SaveActivity saved = Ui.launch(save);
        assertEquals(1, gallery.saved.size());
        assertEquals("image/jpeg", gallery.saved.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        android.graphics.Bitmap shared = android.graphics.BitmapFactory.decodeFile(Ui.app().getCacheDir() + "/images/image.jpg");
        android.graphics.Bitmap kept = android.graphics.BitmapFactory.decodeFile(Ui.app().getCacheDir() + "/gallery-1");
        assertEquals(shared.getWidth() + "x" + shared.getHeight(), kept.getWidth() + "x" + kept.getHeight());
        Intent viewer = Ui.nextStarted(saved);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", viewer.getDataString());
        assertTrue(saved.isFinishing());
    }
}
