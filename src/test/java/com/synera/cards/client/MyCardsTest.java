package com.synera.cards.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** My cards, the card store, card info and subscription, removing a card, account, sync and provider. */
@RunWith(RobolectricTestRunner.class)
public class MyCardsTest {

    /** somchai signed in and synced, out of the debug shop mode, on My cards. */
    private static MycardsActivity myCards() {
        Ui.app().getSharedPreferences("debugconfig", android.content.Context.MODE_PRIVATE).edit().putBoolean("debugisshop", false).commit();
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
        MycardsActivity a = Robolectric.buildActivity(MycardsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static JsonObject membership(String cardId) {
        return TestApp.backend.account("somchai").getAsJsonObject("cards").getAsJsonObject(cardId);
    }

    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /** The card names the list shows, in order. */
    private static List<String> names(Activity a, int id) {
        RecyclerView rv = list(a, id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.item_cards_title);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private static void waitForNames(Activity a, int id, String... names) {
        Ui.waitFor("the cards " + asList(names), () -> names(a, id).equals(asList(names)));
    }

    /** Waits for the activity to start another screen of the app and returns that intent. */
    private static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        Ui.waitFor("a screen started from " + from.getClass().getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    private static void tap(Activity a, int id, String name) {
        RecyclerView rv = list(a, id);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.item_cards_title);
            if (t != null && t.getText().toString().equals(name)) rv.getChildAt(i).performClick();
        }
    }

    private static Spinner categories(MycardsActivity a) {
        Toolbar bar = a.findViewById(R.id.mToolbar);
        return bar.getMenu().findItem(R.id.action_filter).getActionView().findViewById(R.id.custom_spinner);
    }

    private static void search(MycardsActivity a, String text) {
        if (a.findViewById(R.id.toolbar_search) != null) a.findViewById(R.id.toolbar_search).performClick();
        Toolbar bar = a.findViewById(R.id.mToolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    private static void closeSearch(MycardsActivity a) {
        ((Toolbar) a.findViewById(R.id.mToolbar)).getMenu().findItem(R.id.action_search).collapseActionView();
    }

    @Test
    public void myCardsListsTheAccountsCardsAndACategoryNarrowsThem() {
        MycardsActivity a = myCards();
        waitForNames(a, R.id.fragment_cardlist, "Noodle House", "Yaowarat Gold", "Library card");
        Spinner spinner = categories(a);
        assertEquals("Food", spinner.getAdapter().getItem(3));
        spinner.setSelection(3);
        waitForNames(a, R.id.fragment_cardlist, "Noodle House");
        spinner.setSelection(4);
        waitForNames(a, R.id.fragment_cardlist, "Yaowarat Gold");
    }

    @Test
    public void searchNarrowsTheListAndOffersCardsNotJoinedYet() {
        MycardsActivity a = myCards();
        search(a, "gold");
        waitForNames(a, R.id.fragment_cardlist, "Yaowarat Gold");
        search(a, "spa");
        waitForNames(a, R.id.fragment_cardlist, "Premium Spa");
        // a search that matches no card shows the empty list
        search(a, "zzz");
        waitForNames(a, R.id.fragment_cardlist);
        assertTrue(a.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void aTapOpensAnOwnedCardsHomeAndACardNotJoinedItsInformation() {
        MycardsActivity a = myCards();
        waitForNames(a, R.id.fragment_cardlist, "Noodle House", "Yaowarat Gold", "Library card");
        tap(a, R.id.fragment_cardlist, "Yaowarat Gold");
        Intent home = started(a);
        assertEquals(CardHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("OL1001", home.getStringExtra("card_id"));
        tap(a, R.id.fragment_cardlist, "Noodle House");
        assertEquals("OL1002", started(a).getStringExtra("card_id"));
        tap(a, R.id.fragment_cardlist, "Library card");
        assertEquals(CardPhotoHomeActivity.class.getName(), started(a).getComponent().getClassName());
        search(a, "spa");
        waitForNames(a, R.id.fragment_cardlist, "Premium Spa");
        tap(a, R.id.fragment_cardlist, "Premium Spa");
        Intent info = started(a);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("OL1005", info.getStringExtra("cardid"));
    }

    @Test
    public void subscribingAFreeCardAddsItToMyCards() throws Exception {
        TestApp.backend.account("somchai").getAsJsonObject("cards").remove("OL1002");
        MycardsActivity a = myCards();
        waitForNames(a, R.id.fragment_cardlist, "Yaowarat Gold", "Library card");
        search(a, "noodle");
        waitForNames(a, R.id.fragment_cardlist, "Noodle House");
        tap(a, R.id.fragment_cardlist, "Noodle House");
        InformationActivity info = Ui.launch(started(a));
        View buy = info.findViewById(R.id.fragment_info_button_buy);
        Ui.waitFor("the subscribe button", () -> buy.isShown() && buy.isEnabled());
        buy.performClick();
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.MSG_SUBSCRIBE_CONFIRM_MSG)), Dialog.BUTTON_POSITIVE);
        Intent page = started(info);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("OL1002", page.getStringExtra("extra.id"));
        assertEquals("Y", membership("OL1002").get("status").getAsString());
        closeSearch(a);
        waitForNames(a, R.id.fragment_cardlist, "Noodle House", "Yaowarat Gold", "Library card");
    }

    @Test
    public void removingAnExpiredCardTakesItOffTheStandInAndMyCards() throws Exception {
        membership("OL1002").addProperty("expire_date", "-1d");
        MycardsActivity a = myCards();
        waitForNames(a, R.id.fragment_cardlist, "Noodle House", "Yaowarat Gold", "Library card");
        // the information screen, as the card home opens it for an expired card
        InformationActivity info = Ui.launch(new Intent(Ui.app(), InformationActivity.class).putExtra("cardid", "OL1002"));
        View remove = info.findViewById(R.id.fragment_info_button_remove);
        Ui.waitFor("the remove button", remove::isShown);
        remove.performClick();
        Ui.press(Ui.dialogSaying(Ui.app().getString(R.string.MSG_DELETE_CONFIRM_MSG)), Dialog.BUTTON_POSITIVE);
        Ui.waitFor("the stand-in's removal", () -> membership("OL1002").get("status").getAsString().equals("N"));
        waitForNames(a, R.id.fragment_cardlist, "Yaowarat Gold", "Library card");
    }

    @Test
    public void theStoreListsFeaturedAndNearbyCardsAndACategorysCardsPageByPage() throws Exception {
        for (int i = 1; i <= 11; i++)
            TestApp.backend.data().getAsJsonArray("cards").add(com.google.gson.JsonParser.parseString(
                    "{card_id:'OL20" + (10 + i) + "',name:'Club " + i + "',cat_id:'3',kind:'public',price:'0',description:''}"));
        MycardsActivity a = myCards();
        // the version check that sign-in starts turns the store on
        Robolectric.buildService(com.synera.cards.client.services.CheckVersionService.class).create().startCommand(0, 1);
        Ui.waitFor("the store switched on", () -> android.preference.PreferenceManager.getDefaultSharedPreferences(Ui.app()).getBoolean("online", false));
        // a location fix at Victory Monument, stored as My cards stores it
        a.onLocation(13.765, 100.538);
        a.findViewById(R.id.create_bar_new).performClick();
        StoreActivity store = Ui.launch(started(a));
        // the featured cards, then the nearby ones, nearest first
        waitForNames(store, R.id.fragment_onlinecard, "Yaowarat Gold", "Noodle House", "Noodle House", "Yaowarat Gold");
        // the spinner's first row is all cards, then the categories by name: Food, Lifestyle, ...
        JsonObject mine = TestApp.backend.account("somchai").getAsJsonObject("cards");
        mine.add("OL2020", com.google.gson.JsonParser.parseString("{status:'N',expire_date:'broken'}"));  // Club 10's row: HTTP 500
        ((Spinner) store.findViewById(R.id.store_category)).setSelection(2);
        List<String> lifestyle = new ArrayList<>(asList("Concert Club", "Premium Spa"));
        for (int i = 1; i <= 11; i++) lifestyle.add("Club " + i);
        // the second page fails: the list's footer says so, and its button loads that page again
        waitForNames(store, R.id.fragment_onlinecard, lifestyle.subList(0, 10).toArray(new String[0]));
        Ui.waitFor("the footer's error", () -> store.findViewById(R.id.list_error).isShown());
        synchronized (TestApp.backend) {
            mine.remove("OL2020");
        }
        store.findViewById(R.id.activity_onlinecard_reconnect).performClick();
        waitForNames(store, R.id.fragment_onlinecard, lifestyle.toArray(new String[0]));
        // Food (id 1): its own cards, not "Club 1", "Club 10", "Club 11" of Lifestyle
        ((Spinner) store.findViewById(R.id.store_category)).setSelection(1);
        waitForNames(store, R.id.fragment_onlinecard, "Noodle House", "Members Cafe");
    }

    /** Runs the sync adapter the way Android's sync manager does: the service the manifest declares for its XML's authority, bound and started. */
    private static void runSyncAdapter(Account account) throws Exception {
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(Ui.app().getPackageName());
        ServiceInfo info = Ui.app().getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        XmlResourceParser xml = Ui.app().getResources().getXml(info.metaData.getInt("android.content.SyncAdapter"));
        while (xml.next() != XmlResourceParser.START_TAG) { }
        String ns = "http://schemas.android.com/apk/res/android";
        assertEquals(account.type, Ui.app().getString(xml.getAttributeResourceValue(ns, "accountType", 0)));
        String authority = Ui.app().getString(xml.getAttributeResourceValue(ns, "contentAuthority", 0));
        assertTrue(ShadowContentResolver.getStatus(account, authority).syncRequests > 0);
        Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), bind).create().get();
        boolean[] done = {false};
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager calls as the system
        ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() { }
            public void onFinished(SyncResult result) { done[0] = true; }
        }, authority, account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        Ui.waitFor("the sync", () -> done[0]);
    }

    /** The name of the card that the provider's cards table holds under the authority the app uses, or null. */
    private static String storedCard(String cardId) {
        Cursor c = Ui.app().getContentResolver().query(Uri.parse("content://" + Ui.app().getString(R.string.account_authority) + "/cards"),
                new String[]{"name"}, "card_id like ?", new String[]{cardId}, null);
        return c.moveToFirst() ? c.getString(0) : null;
    }

    private static void scan(MycardsActivity a, String qr) {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.create_bar_qr).performClick();
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().putExtra("result", qr));
    }

    @Test
    public void aTicketQrSubscribesAndTheSyncAdapterBringsTheCardIntoTheProvider() throws Exception {
        MycardsActivity a = myCards();
        scan(a, "MT:TK-0001");
        Ui.dialogSaying("Subscribe success");
        assertEquals("Y", membership("OL1004").get("status").getAsString());
        assertEquals(null, storedCard("OL1004"));
        shadowOf(Ui.app()).clearBroadcastIntents();
        runSyncAdapter(AccountManager.get(Ui.app()).getAccountsByType(Ui.app().getString(R.string.account_type))[0]);
        assertEquals("Concert Club", storedCard("OL1004"));
        // The host ignores categories; a device delivers only what My cards' filter matches, action and category.
        IntentFilter filter = shadowOf(Ui.app()).getRegisteredReceivers().stream().filter(w -> w.getBroadcastReceiver() == a.receiver).findFirst().get().getIntentFilter();
        for (String action : asList(a.cardUpdateAction, a.categoryUpdateAction))
            assertTrue(action, shadowOf(Ui.app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())
                    && filter.match(Ui.app().getContentResolver(), i, false, "test") >= 0));
    }

    @Test
    public void aCardsUseCodeQrOpensItsPage() throws Exception {
        MycardsActivity a = myCards();
        scan(a, "ldcd://UC:9001001:A1B2C3");
        Intent page = started(a);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1001", page.getStringExtra("extra.id"));
        assertEquals("ldcd://UC:9001001:A1B2C3", page.getStringExtra("extra.qr"));
    }

    @Test
    public void aMisprintedBindPlasticQrSaysWrongQr() throws Exception {
        MycardsActivity a = myCards();
        scan(a, "ldcd://BP:9O01001:A1B2C3");
        Ui.dialogSaying("Wrong QR");
    }

    @Test
    public void theAuthenticatorOffersSignInForTheOnlyAccount() throws Exception {
        shadowOf(Ui.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(Ui.app().getPackageName());
        ServiceInfo info = Ui.app().getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), bind).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { answer[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        };
        String type = Ui.app().getString(R.string.account_type);
        authenticator.addAccount(response, type, null, null, new Bundle());
        Intent signIn = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        answer[0] = null;
        Ui.signIn("somchai", "somchai123");
        authenticator.addAccount(response, type, null, null, new Bundle());
        assertEquals(null, answer[0]);
    }
}
