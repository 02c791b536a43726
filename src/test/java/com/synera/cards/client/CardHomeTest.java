package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.Frame;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;
import com.synera.imagepickercropper.PickActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.config.ApiConfig;
import app.feed.CommentFragment;
import app.task.LoadCardTask;

import qrcode.QrCodeGenerator;

/** Card home, the card's web screen, the member card and my QR, scanning a QR, plastic cards, photo cards. */
@RunWith(RobolectricTestRunner.class)
public class CardHomeTest {

    @Before
    public void signIn() {
        // out of the debug shop mode, so a tapped card is the one loaded
        Ui.app().getSharedPreferences("debugconfig", android.content.Context.MODE_PRIVATE).edit().putBoolean("debugisshop", false).commit();
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
    }

    private static JsonObject membership(String cardId) {
        return TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject(cardId);
    }

    /** My cards, the named card tapped: the screen it opens. */
    private static <T extends Activity> T open(String name) throws Exception {
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        RecyclerView list = cards.findViewById(R.id.fragment_cardlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_cards_title)).getText().toString()))
                list.getChildAt(i).performClick();
        Intent next = Ui.nextStarted(cards);
        while (next.getComponent() == null) next = Ui.nextStarted(cards);  // the location permission asked first
        return Ui.launch(next);
    }

    private static String titles(Menu menu) {
        List<CharSequence> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle());
        return out.toString();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The text of the QR code an image view shows, read as a scanner would. */
    private static String qrText(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    private static int calls(String path) {
        synchronized (TestApp.backend.calls) {
            return (int) TestApp.backend.calls.stream().filter(c -> c.endsWith(path)).count();
        }
    }

    // ---- card home

    @Test
    public void aCardOpensIntoItsTabsWhoseHomeGridOpensTheListsAndItsStarPinsIt() throws Exception {
        JsonObject custom = new JsonObject();  // a custom entry, its icon_img left out
        custom.addProperty("name", "Gold price");
        custom.addProperty("icon", "custom");
        custom.addProperty("uri", "https://example.com/price");
        TestApp.backend.data().getAsJsonArray("cards").get(0).getAsJsonObject().getAsJsonArray("menu").add(custom);
        membership("OL1001").addProperty("changed", "+1d");
        Ui.syncCards();
        CardHomeActivity home = open("Yaowarat Gold");
        BottomNavigationView bar = home.findViewById(R.id.bottom_bar);
        assertEquals("[Home, News, Info, Scan QR]", titles(bar.getMenu()));
        assertEquals(View.GONE, home.findViewById(R.id.dotmenu).getVisibility());
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        assertEquals(2, pager.getCurrentItem());
        bar.setSelectedItemId(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        RecyclerView grid = home.getFragment(0, app.feed.CardHomeFragment.class).getView().findViewById(R.id.feedlist);
        Ui.waitFor("the home grid", () -> grid.getChildCount() > 3);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            String label = ((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString();
            labels.add(label);
            if (label.equals("Points") || label.equals("Coupons")) grid.getChildAt(i).performClick();
        }
        assertTrue(labels.toString(), labels.contains("Gold price"));
        List<String> lists = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Intent list = Ui.nextStarted(home);
            assertEquals("OL1001", list.getStringExtra("card_id"));
            lists.add(list.getComponent().getClassName());
        }
        lists.sort(null);
        assertEquals("[" + CouponList.class.getName() + ", " + PointList.class.getName() + "]", lists.toString());

        shadowOf(home).clickMenuItem(R.id.action_star);
        try (Cursor c = Ui.app().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"pin", "flag"}, "card_id like ?", new String[]{"OL1001"}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getLong(0) > 0);
            assertEquals("P", c.getString(1));
        }
        assertTrue(shadowOf(Ui.app()).getBroadcastIntents().stream().anyMatch(b -> Ui.app().getString(R.string.action_update_card).equals(b.getAction())));
        Ui.syncCards();
        assertTrue(membership("OL1001").get("pin").getAsLong() > 0);
    }

    @Test
    public void anExpiredCardOpensItsInformationAndItsMemberCardIsGrey() throws Exception {
        membership("OL1002").addProperty("expire_date", "-1d");
        membership("OL1002").addProperty("changed", "+1d");
        Ui.syncCards();
        CardHomeActivity home = open("Noodle House");
        Intent info = Ui.nextStarted(home);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("OL1002", info.getStringExtra("cardid"));
        assertTrue(home.isFinishing());
        OnlineCardImageActivity card = Ui.launch(new Intent(Ui.app(), OnlineCardImageActivity.class).putExtra("cardid", "OL1002"));
        assertNotNull(((ImageView) card.findViewById(R.id.card)).getColorFilter());
    }

    @Test
    public void aLaterCardResultRebuildsTheHomeWithOnePageListener() throws Exception {
        CardHomeActivity home = open("Yaowarat Gold");
        LoadCardTask load = new LoadCardTask(home, "OL1001", true, "normal");  // a card result, as the home's own load brings it
        load.execute(0);
        Ui.waitFor("the card result", () -> load.getStatus() == AsyncTask.Status.FINISHED);
        ((BottomNavigationView) home.findViewById(R.id.bottom_bar)).setSelectedItemId(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2, 0]", home.tabHistory.toString());  // a second listener would add another 0
    }

    // ---- the card's web screen

    @Test
    public void theWebScreenShowsTheCardsPageForAViewAndDetail() throws Exception {
        WebActivity web = Ui.launch(new Intent(Ui.app(), WebActivity.class).putExtra("extra.id", "OL1001")
                .putExtra("extra.view", 2).putExtra("extra.detail_id", "2001"));
        String coupon = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(coupon, coupon.startsWith(ApiConfig.appUrl + "1001?view=2&detail_id=2001&token="));
        assertTrue(AccountTest.fetch(coupon, null).contains("10% off gold polishing ("));
        WebActivity.currentInstance.loadCard("OL1002", null, 7);
        shadowOf(Looper.getMainLooper()).idle();
        String feed = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(feed, feed.startsWith(ApiConfig.appUrl + "1002?view=7&token="));
        assertTrue(AccountTest.fetch(feed, null).contains("Try our new tom yum noodles"));
        assertEquals("OL1002", shadowOf(web).getResultIntent().getStringExtra("cardid"));
    }

    // ---- member card QR and my QR

    @Test
    public void theMemberCardShowsTheServersCodeRefreshedAlsoAfterAPauseAndTheOfflineCodeWithoutIt() throws Exception {
        CardHomeActivity home = open("Yaowarat Gold");
        home.findViewById(R.id.v_cover_click).performClick();
        ActivityController<OnlineCardImageActivity> shown = Robolectric.buildActivity(OnlineCardImageActivity.class, Ui.nextStarted(home)).setup();
        OnlineCardImageActivity card = shown.get();
        ImageView qr = card.findViewById(R.id.card_full_qr);
        Ui.waitFor("the server's code", () -> calls("/v2_get_qr_verify_code") == 1 && ((TextView) card.findViewById(R.id.card_full_qr_indicator)).length() > 0);
        assertTrue(qrText(qr), qrText(qr).matches("c1:1001:a1b2c3d4e5f60718:1001:1001(\\d{6}):\\1"));
        assertEquals("00001001", ((TextView) card.findViewById(R.id.card_full_qr_indicator)).getText().toString());
        assertNull(((ImageView) card.findViewById(R.id.card)).getColorFilter());
        Object shownAt = qr.getTag();
        Ui.waitFor("the refresh 10 s later", () -> calls("/v2_get_qr_verify_code") == 2 && !qr.getTag().equals(shownAt));
        shown.pause().resume();  // the screen off and on again: the refreshes go on
        Ui.waitFor("the code on return", () -> calls("/v2_get_qr_verify_code") == 3);

        TestApp.backend.stop();
        OnlineCardImageActivity offline = Ui.launch(new Intent(Ui.app(), OnlineCardImageActivity.class).putExtra("cardid", "OL1002"));
        Ui.waitFor("the failed request", () -> true);
        assertEquals("c0:1001:a1b2c3d4e5f60718:1002", qrText(offline.findViewById(R.id.card_full_qr)));
    }

    @Test
    public void myQrShowsTheReferrerNumberAndTheUsersCode() throws Exception {
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        ((NavigationView) cards.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_myqr, 0);
        MyqrActivity mine = Ui.launch(Ui.nextStarted(cards));
        assertEquals("Referrer: 00001001", ((TextView) mine.findViewById(R.id.refererer)).getText().toString());
        assertEquals("un:1001:somchai", qrText(mine.findViewById(R.id.qr_image)));
        AccountManager am = AccountManager.get(Ui.app());
        am.removeAccountExplicitly(am.getAccountsByType(Ui.app().getString(R.string.account_type))[0]);
        Ui.signIn("mali", "mali5678");
        assertEquals("un:1002:mali", qrText(Robolectric.buildActivity(MyqrActivity.class).setup().get().findViewById(R.id.qr_image)));
    }

    // ---- scanning

    /** The camera's part: a picture of a QR code of the text, as a preview frame. */
    private static Frame picture(String text) {
        return new Frame.Builder().setBitmap(QrCodeGenerator.generate(text, 300)).build();
    }

    /** Scan QR on the card home's bottom bar: the scanner it opens for its result. */
    private static IntentForResult scanFrom(CardHomeActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_bar)).setSelectedItemId(3);
        IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(13320, scan.requestCode);
        shadowOf(home).getNextStartedActivity();
        return scan;
    }

    private static void scan(CardHomeActivity home, String text) throws Exception {
        IntentForResult scan = scanFrom(home);
        QrScannerActivity scanner = Ui.launch(scan.intent);
        scanner.scanFrame(picture(text));
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void aScannedPictureOrATypedCodeReachesCardHomeWhichRoutesItByPrefix() throws Exception {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = open("Yaowarat Gold");
        scan(home, "yaowarat://UP:9001001:30:Ring cleaning");
        Intent use = Ui.nextStarted(home);
        assertEquals(PointList.class.getName(), use.getComponent().getClassName());
        assertEquals("ldcd://UP:9001001:30:Ring cleaning", use.getStringExtra("arg_use_qr"));

        IntentForResult scan = scanFrom(home);
        QrScannerActivity scanner = Ui.launch(scan.intent);
        ((EditText) scanner.findViewById(R.id.qr_code_input)).setText("PT-0001");
        scanner.findViewById(R.id.qr_code_submit).performClick();
        shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Ui.waitFor("the ticket's points", () -> "You received 20 points from Yaowarat Gold.".equals(message()));
        assertEquals(140, membership("OL1001").get("points").getAsInt());
    }

    @Test
    public void aCodeThatFitsNoPrefixIsAWrongQr() throws Exception {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = open("Noodle House");
        scan(home, "https://example.com/promo");
        assertEquals("Wrong QR", message());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---- plastic cards

    @Test
    public void aScannedPlasticCardIsBoundAndThenRemoved() throws Exception {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = open("Yaowarat Gold");
        scan(home, "yaowarat://BP:9001001:4000123412345678");
        BindPlasticActivity bind = Ui.launch(Ui.nextStarted(home));
        confirm();
        Ui.waitFor("the bind", bind::isFinishing);
        assertEquals("4000123412345678", membership("OL1001").get("plastic").getAsString());
        assertEquals(2, shadowOf(bind).getResultCode());

        Ui.waitFor("the card's plastic number", () -> {
            try (Cursor c = Ui.app().getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"plastic_code"}, "_id like ?", new String[]{"OL1001"}, null)) {
                return c.moveToFirst() && "4000123412345678".equals(c.getString(0));
            }
        });
        BindPlasticActivity remove = Ui.launch(new Intent(Ui.app(), BindPlasticActivity.class).putExtra("card_id", "OL1001"));
        assertEquals("Remove plastic card", remove.bindButton.getText().toString());
        remove.bindButton.performClick();
        confirm();
        Ui.waitFor("the unbind", remove::isFinishing);
        assertEquals("", membership("OL1001").get("plastic").getAsString());
    }

    @Test
    public void anIncompleteProfileIsCompletedBeforeTheBindIsRetried() throws Exception {
        TestApp.backend.account("somchai").addProperty("profile_complete", false);
        BindPlasticActivity bind = Ui.launch(new Intent(Ui.app(), BindPlasticActivity.class).putExtra("card_id", "OL1001").putExtra("code", "4000123412341234"));
        confirm();
        Intent open = Ui.nextStarted(bind);
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("uid"));
        ProfileActivity profile = Ui.launch(open);
        WebView page = profile.findViewById(R.id.webview);
        String done = AccountTest.fetch(shadowOf(page).getLastLoadedUrl(), "fname=Somchai&tel=0812345678");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, done);
        shadowOf(bind).receiveResult(open, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        Ui.waitFor("the retried bind", bind::isFinishing);
        assertEquals("4000123412341234", membership("OL1001").get("plastic").getAsString());
        assertEquals("Y", TestApp.backend.lastForm.get("/v2_bind_plastic_card").get("profile"));
    }

    /** Yaowarat Gold's Info tab, the button of one of its rows pressed once the row shows. */
    private static InformationActivity pressInfoRow(int button) throws Exception {
        InformationActivity info = Ui.launch(new Intent(Ui.app(), InformationActivity.class).putExtra("cardid", "OL1001"));
        View b = info.findViewById(button);
        Ui.waitFor("the Info tab's row", b::isShown);
        b.performClick();
        return info;
    }

    @Test
    public void anEmptyPlasticCodeKeepsBindOff() throws Exception {
        BindPlasticActivity bind = Ui.launch(Ui.nextStarted(pressInfoRow(R.id.fragment_info_plastic_add)));
        assertEquals("Add plastic card", bind.bindButton.getText().toString());
        assertFalse(bind.bindButton.isEnabled());
        bind.plasticInput.setText("   ");
        assertFalse(bind.bindButton.isEnabled());
        bind.plasticInput.setText("4000123412341234");
        assertTrue(bind.bindButton.isEnabled());
    }

    @Test
    public void theInfoTabBindsAReferrer() throws Exception {
        TextView add = pressInfoRow(R.id.fragment_info_referer_add).findViewById(R.id.fragment_info_referer_add);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_referer)).setText("R1002");
        confirm();
        Ui.waitFor("the bound referrer", () -> !add.isEnabled());
        assertEquals("R1002", add.getText().toString());
        assertEquals("R1002", membership("OL1001").get("referrer").getAsString());
    }

    // ---- photo cards

    private static String photos() {
        List<String> out = new ArrayList<>();
        try (Cursor c = Ui.app().getContentResolver().query(CardProvider.IMAGES_URI, new String[]{"fid", "defaultOrder"},
                "card_id like ? and status not like 'D%'", new String[]{"5001"}, "img_order")) {
            while (c.moveToNext()) out.add(c.getString(0) + (c.getInt(1) == 1 ? " cover" : ""));
        }
        return out.toString();
    }

    /** A finger on the list at (x, y) of the list, then some frames. */
    private static void touch(View list, int action, int x, int y) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
        e.offsetLocation(-at[0], -at[1]);
        list.dispatchTouchEvent(e);
        frames();
    }

    /** A quarter second, task by task: the list's drag animations repost themselves until the clock moves on. */
    private static void frames() {
        for (int i = 0; i < 30; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(8));
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp")  // every photo row in view
    public void aPhotoCardIsEditedAndItsPhotosPagedThrough() throws Exception {
        CardHomeActivity home = open("Library card");
        assertEquals(CardPhotoHomeActivity.class, home.getClass());
        CommentFragment[] notes = new CommentFragment[1];  // the photo card's one tab: Notes
        Ui.waitFor("the notes tab", () -> (notes[0] = home.getFragment(0, CommentFragment.class)) != null && notes[0].getView() != null);
        notes[0].commentText.setText("Locker 12");
        notes[0].sendButton.performClick();
        RecyclerView noted = notes[0].getView().findViewById(R.id.feedlist);
        Ui.waitFor("the note read back", () -> noted.getAdapter().getItemCount() == 1);
        noted.measure(0, 0);
        noted.layout(0, 0, 480, 1000);
        assertEquals("Locker 12", ((TextView) noted.getChildAt(0).findViewById(R.id.item_feed_detail)).getText().toString());
        shadowOf(home).clickMenuItem(R.id.action_edit);
        IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        PhotoCardEdit editor = Ui.launch(edit.intent);
        ((EditText) editor.findViewById(R.id.photocard_name)).setText("Gym card");
        ((Spinner) editor.findViewById(R.id.photocard_type)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = Ui.app().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name", "cat_id"}, "card_id like ?", new String[]{"5001"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Gym card 3", c.getString(0) + " " + c.getString(1));
        }

        File shot = new File(Ui.app().getFilesDir(), "gym.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).clickMenuItem(R.id.action_add_photo);
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        PickActivity picker = Ui.launch(pick.intent);
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[7001 cover, 7002, 5001_3]", photos());

        ListView list = editor.findViewById(R.id.lv_images);
        View first = list.getChildAt(0), handle = first.findViewById(R.id.iv_avatar);
        int bottom = list.getChildAt(2).getBottom();
        touch(list, MotionEvent.ACTION_DOWN, handle.getLeft() + 10, handle.getTop() + 10);
        for (int y = handle.getTop() + 30; y < bottom; y += 20) touch(list, MotionEvent.ACTION_MOVE, handle.getLeft() + 10, y);
        touch(list, MotionEvent.ACTION_UP, handle.getLeft() + 10, bottom - 10);
        for (int i = 0; i < 20; i++) frames();
        assertEquals("[7002, 5001_3, 7001 cover]", photos());

        list.getChildAt(1).findViewById(R.id.bt_default).performClick();
        assertEquals("[7002, 5001_3 cover, 7001]", photos());
        int row = list.getChildAt(0).getTop() + 20;
        for (int x = 100; x < 470; x += 60) touch(list, x == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, row);
        touch(list, MotionEvent.ACTION_UP, 470, row);
        assertEquals("[5001_3 cover, 7001]", photos());
        shadowOf(Ui.app()).getLatestPopupWindow().getContentView().findViewById(R.id.undo).performClick();
        assertEquals("[7002, 5001_3 cover, 7001]", photos());

        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        shadowOf(home).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertFalse(home.isFinishing());
        home.findViewById(R.id.v_cover_click).performClick();
        PhotoFullActivity full = Ui.launch(Ui.nextStarted(home));
        ViewPager pages = full.findViewById(R.id.view_pager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
    }
}
