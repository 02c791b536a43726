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
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.config.ApiConfig;
import qrcode.QrCodeGenerator;

/** Issue 5: card home, the card's web screen, the member card and my QR, scanning a QR, plastic cards, photo cards. */
@RunWith(RobolectricTestRunner.class)
public class CardHomeTest {

    @Before
    public void signIn() {
        // out of the debug shop mode, so a tapped card is the one loaded
        Ui.app().getSharedPreferences("debugconfig", 0).edit().putBoolean("debugisshop", false).commit();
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

    private static String get(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ---- card home

    @Test
    public void aCardOpensIntoItsTabsWhoseHomeGridOpensTheListsAndItsStarPinsIt() throws Exception {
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
        for (int i = 0; i < grid.getChildCount(); i++) {
            String label = ((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString();
            if (label.equals("Points") || label.equals("Coupons")) grid.getChildAt(i).performClick();
        }
        Intent points = Ui.nextStarted(home), coupons = Ui.nextStarted(home);
        assertEquals(PointList.class.getName(), points.getComponent().getClassName());
        assertEquals(CouponList.class.getName(), coupons.getComponent().getClassName());
        assertEquals("OL1001", coupons.getStringExtra("card_id"));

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
        Ui.syncCards();
        CardHomeActivity home = open("Noodle House");
        Intent info = Ui.nextStarted(home);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("OL1002", info.getStringExtra("cardid"));
        assertTrue(home.isFinishing());
        OnlineCardImageActivity card = Ui.launch(new Intent(Ui.app(), OnlineCardImageActivity.class).putExtra("cardid", "OL1002"));
        assertNotNull(((ImageView) card.findViewById(R.id.card)).getColorFilter());
    }

    // ---- the card's web screen

    @Test
    public void theWebScreenShowsTheCardsPageForAViewAndDetail() throws Exception {
        WebActivity web = Ui.launch(new Intent(Ui.app(), WebActivity.class).putExtra("extra.id", "OL1001")
                .putExtra("extra.view", 2).putExtra("extra.detail_id", "2001"));
        String coupon = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(coupon, coupon.startsWith(ApiConfig.appUrl + "1001?view=2&detail_id=2001&token="));
        assertTrue(get(coupon, null).contains("10% off gold polishing ("));
        WebActivity.currentInstance.loadCard("OL1002", null, 7);
        shadowOf(Looper.getMainLooper()).idle();
        String feed = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(feed, feed.startsWith(ApiConfig.appUrl + "1002?view=7&token="));
        assertTrue(get(feed, null).contains("Try our new tom yum noodles"));
        assertEquals("OL1002", shadowOf(web).getResultIntent().getStringExtra("cardid"));
    }

    // ---- member card QR and my QR

    @Test
    public void theMemberCardShowsTheServersCodeRefreshedAndTheOfflineCodeWithoutIt() throws Exception {
        CardHomeActivity home = open("Yaowarat Gold");
        home.findViewById(R.id.v_cover_click).performClick();
        OnlineCardImageActivity card = Ui.launch(Ui.nextStarted(home));
        ImageView qr = card.findViewById(R.id.card_full_qr);
        Ui.waitFor("the server's code", () -> calls("/v2_get_qr_verify_code") == 1 && ((TextView) card.findViewById(R.id.card_full_qr_indicator)).length() > 0);
        assertTrue(qrText(qr), qrText(qr).matches("c1:1001:a1b2c3d4e5f60718:1001:1001(\\d{6}):\\1"));
        assertEquals("00001001", ((TextView) card.findViewById(R.id.card_full_qr_indicator)).getText().toString());
        assertNull(((ImageView) card.findViewById(R.id.card)).getColorFilter());
        Ui.waitFor("the refresh 10 s later", () -> calls("/v2_get_qr_verify_code") == 2);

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
        String done = get(shadowOf(page).getLastLoadedUrl(), "fname=Somchai&tel=0812345678");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, done);
        shadowOf(bind).receiveResult(open, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        Ui.waitFor("the retried bind", bind::isFinishing);
        assertEquals("4000123412341234", membership("OL1001").get("plastic").getAsString());
        assertEquals("Y", TestApp.backend.lastForm.get("/v2_bind_plastic_card").get("profile"));
    }

    @Test
    public void anEmptyPlasticCodeKeepsBindOff() throws Exception {
        BindPlasticActivity bind = Ui.launch(new Intent(Ui.app(), BindPlasticActivity.class).putExtra("card_id", "OL1001"));
        assertEquals("Add plastic card", bind.bindButton.getText().toString());
        assertFalse(bind.bindButton.isEnabled());
        bind.plasticInput.setText("   ");
        assertFalse(bind.bindButton.isEnabled());
        bind.plasticInput.setText("4000123412341234");
        assertTrue(bind.bindButton.isEnabled());
    }
}
