package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.material.navigation.NavigationView;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.AccountAuthenticatorService;
import com.synera.cards.yaowarat.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.config.ApiConfig;

/**
 * Register and forgot password, web, Facebook and ONE ID sign-in, consent, profile, debug settings,
 * sign out, settings and about, branches and map. The tests play the parts that are not the app's: the WebView's
 * engine (the pages come from the backend stand-in), Facebook's sign-in and Graph /me, and Android's account service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountTest.SystemAccounts.class, AccountTest.FacebookGraph.class})
public class AccountTest {

    /**
     * Android's account service: removing an account first asks the app's authenticator, as the system does (once
     * per account: a removal asked for again while the authenticator runs joins the one in progress).
     */
    @Implements(AccountManager.class)
    public static class SystemAccounts extends ShadowAccountManager {
        private final java.util.Set<Account> removing = new HashSet<>();

        @Implementation
        @Override
        protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
            if (!removing.add(account)) return super.removeAccount(account, callback, handler);
            try {
                shadowOf(Ui.app()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
                // each test's app is a new process: the service's static authenticator must not be an earlier test's
                java.lang.reflect.Field cached = AccountAuthenticatorService.class.getDeclaredField("authenticator");
                cached.setAccessible(true);
                cached.set(null, null);
                IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountAuthenticatorService.class)
                        .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
                authenticator.getAccountRemovalAllowed(new IAccountAuthenticatorResponse.Stub() {
                    @Override public void onResult(Bundle value) { }
                    @Override public void onRequestContinued() { }
                    @Override public void onError(int code, String message) { throw new AssertionError(message); }
                }, account);
            } catch (android.os.RemoteException | ReflectiveOperationException e) {
                throw new AssertionError(e);
            } finally {
                removing.remove(account);
            }
            return super.removeAccount(account, callback, handler);
        }
    }

    /** Facebook's Graph API: the app's /me request gets the signed-in Facebook user's fields. */
    @Implements(GraphRequest.class)
    public static class FacebookGraph {
        static JSONObject me;
        @RealObject GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            if ("me".equals(request.getGraphPath()) && request.getCallback() != null)
                new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(new GraphResponse(request, null, me.toString(), me)));
            return null;
        }
    }

    // ---- the WebView's part: pages from the stand-in, their forms, the links the app's WebViewClient sees

    private static String shown(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page at the url (the form posted, when given), or where a redirect points. */
    static String fetch(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() == 302) return c.getHeaderField("Location");
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Opens the page, fills its form (hidden fields kept) with the typed values and sends it: the next address or page. */
    private static String submit(String pageUrl, String... typed) throws IOException {
        String page = fetch(pageUrl, null);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
        assertTrue("a form on " + pageUrl + ": " + page, action.find());
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input[^>]*?name=\"([^\"]*)\"(?:[^>]*?value=\"([^\"]*)\")?").matcher(page);
        while (input.find()) fields.put(input.group(1), input.group(2) == null ? "" : input.group(2).replace("&amp;", "&"));
        for (int i = 0; i < typed.length; i += 2) fields.put(typed[i], typed[i + 1]);
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet())
            form.append(form.length() == 0 ? "" : "&").append(f.getKey()).append('=').append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
        return fetch(URI.create(pageUrl).resolve(action.group(1)).toString(), form.toString());
    }

    /** The page navigates: the app's WebViewClient decides. */
    private static void navigate(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    // ---- the app

    private static AccountManager accounts() {
        return AccountManager.get(Ui.app());
    }

    private static Account account(String name) {
        for (Account a : accounts().getAccountsByType(Ui.app().getString(R.string.account_type)))
            if (a.name.equals(name)) return a;
        return null;
    }

    private static void waitForAccount(String name) {
        Ui.waitFor("the account " + name, () -> account(name) != null && accounts().getUserData(account(name), "token") != null);
    }

    private static boolean tokenWorks(String token) {
        try {
            return fetch(ApiConfig.baseUrl + "v2_get_uid", "token=" + token).contains("\"uid\"");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static WelcomeActivity welcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View signIn = welcome.findViewById(R.id.welcome_button_signin);
        Ui.waitFor("the welcome buttons", signIn::hasOnClickListeners);
        return welcome;
    }

    private static LoginActivity login() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.welcome_button_signin).performClick();
        return Ui.launch(Ui.nextStarted(welcome));
    }

    private static Intent nextStarted(Activity from, Class<?> type) {
        Intent next = Ui.nextStarted(from);
        while (!type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) next = Ui.nextStarted(from);
        return next;
    }

    private static MycardsActivity myCards() throws Exception {
        return Ui.launch(new Intent(Ui.app(), MycardsActivity.class));
    }

    private static void drawer(MycardsActivity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(Uri table) {
        try (Cursor c = Ui.app().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    // ---- register and forgot password

    @Test
    public void registeringOnTheRegisterPageSignsTheNewAccountIn() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.welcome_button_newaccount).performClick();
        Intent open = Ui.nextStarted(welcome);
        RegisterActivity register = Ui.launch(open);
        WebView web = register.findViewById(R.id.webview);
        assertEquals(ApiConfig.registerUrl, shown(web));
        navigate(web, submit(shown(web), "user", "nok", "pass", "nok12345", "fname", "Nok", "tel", "0812223333"));
        assertTrue(register.isFinishing());
        shadowOf(welcome).receiveResult(open, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        waitForAccount("nok");
        assertTrue(tokenWorks(accounts().getUserData(account("nok"), "token")));
        nextStarted(welcome, WebActivity.class);
        assertTrue(new CardApiClient(Ui.app(), ApiConfig.baseUrlWithoutSlash).login("nok", "nok12345").getBoolean("status"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordAndSignsIn() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.login_button_forgot).performClick();
        Intent open = Ui.nextStarted(login);
        ForgotPasswordActivity forgot = Ui.launch(open);
        WebView web = forgot.findViewById(R.id.webview);
        assertEquals(ApiConfig.forgotPasswordUrl + "?locale=" + Locale.getDefault().getLanguage(), shown(web));
        assertTrue(submit(shown(web), "mail", "somchai@example.com").contains("sent to somchai@example.com"));
        String mailLink = ApiConfig.forgotPasswordUrl + "?reset=" + TestApp.backend.account("somchai").get("reset_code").getAsString();
        navigate(web, submit(mailLink, "pass", "fresh-pass1"));
        shadowOf(login).receiveResult(open, Activity.RESULT_OK, shadowOf(forgot).getResultIntent());
        waitForAccount("somchai");
        assertEquals("1001", accounts().getUserData(account("somchai"), "uid"));
        CardApiClient client = new CardApiClient(Ui.app(), ApiConfig.baseUrlWithoutSlash);
        assertTrue(client.login("somchai", "fresh-pass1").getBoolean("status"));
        assertFalse(client.login("somchai", "somchai123").getBoolean("status"));
    }

    @Test
    public void theSignInScreenOfASignedInAccountOpensMyCardsNotItself() throws Exception {
        Ui.signIn("somchai", "somchai123");
        LoginActivity login = Ui.launch(new Intent(Ui.app(), LoginActivity.class));
        assertEquals(MycardsActivity.class.getName(), Ui.nextStarted(login).getComponent().getClassName());
    }

    // ---- web sign-in

    @Test
    public void theWebSignInLinkAddsTheAccountAndOpensMyCards() throws Exception {
        String link = submit(ApiConfig.registerUrl, "user", "webby", "pass", "webby123", "fname", "Web", "tel", "0812224444");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo handler = Ui.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(FullscreenWebview.class.getName(), handler.activityInfo.name);
        // a page that the screen shows can't sign in by going to such a link
        FullscreenWebview page = Ui.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.registerUrl)).setClassName(Ui.app(), handler.activityInfo.name));
        WebView pageWeb = page.findViewById(R.id.fullscreen_webview);
        shadowOf(pageWeb).getWebViewClient().onPageStarted(pageWeb, link, null);
        assertEquals(null, account("webby"));
        FullscreenWebview screen = Ui.launch(view.setClassName(Ui.app(), handler.activityInfo.name));
        WebView web = screen.findViewById(R.id.fullscreen_webview);
        shadowOf(web).getWebViewClient().onPageStarted(web, shown(web), null);
        waitForAccount("webby");
        Account account = account("webby");
        assertTrue(tokenWorks(accounts().getUserData(account, "token")));
        String type = Ui.app().getString(R.string.account_type);
        assertTrue(ContentResolver.getSyncAutomatically(account, type));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, type).size());
        assertEquals("com.synera.cards.client.services.GcmRegisterService", Ui.nextService().getComponent().getClassName());
        assertEquals("com.synera.cards.client.services.CheckVersionService", Ui.nextService().getComponent().getClassName());
        nextStarted(screen, MycardsActivity.class);
    }

    // ---- Facebook sign-in

    /** Taps the Facebook button and plays Facebook: the user allows what the app asks; /me gives the user's fields. */
    private static WelcomeActivity facebook(String fbUid, String email) throws Exception {
        com.facebook.login.LoginManager.getInstance().logOut();  // Facebook's state outlives the test's app: start signed out
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.authButton).performClick();
        Intent dialog = Ui.nextStarted(welcome);
        LoginClient.Request request = dialog.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        assertTrue(request.getPermissions().toString(), request.getPermissions().containsAll(Arrays.asList("public_profile", "email")));
        AccessToken token = new AccessToken("fbtoken-" + fbUid, request.getApplicationId(), fbUid, request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        FacebookGraph.me = new JSONObject().put("id", fbUid).put("name", "Facebook User").put("email", email);
        shadowOf(welcome).receiveResult(dialog, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        return welcome;
    }

    @Test
    public void facebookSignInOfALinkedUserAddsTheAccount() throws Exception {
        WelcomeActivity welcome = facebook("fb-1001", "somchai@example.com");
        waitForAccount("somchai");
        assertTrue(tokenWorks(accounts().getUserData(account("somchai"), "token")));
        assertEquals("fbtoken-fb-1001", TestApp.backend.lastForm.get("/v2_login_third_party").get("access_token"));
        nextStarted(welcome, WebActivity.class);
    }

    @Test
    public void facebookSignInOfAnUnknownUserCompletesTheProfileFirst() throws Exception {
        WelcomeActivity welcome = facebook("fb-2002", "lek@example.com");
        Intent open = nextStarted(welcome, ProfileActivity.class);
        assertEquals("fb:fb-2002:fbtoken-fb-2002:" + Ui.app().getString(R.string.app_id), open.getStringExtra("socialtoken"));
        ProfileActivity profile = Ui.launch(open);
        WebView web = profile.findViewById(R.id.webview);
        navigate(web, submit(shown(web), "user", "lek", "fname", "Lek", "tel", "0815556666"));
        shadowOf(welcome).receiveResult(open, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        waitForAccount("lek");
        assertEquals("lek@example.com", TestApp.backend.account("lek").get("mail").getAsString());
        assertEquals("fb-2002", TestApp.backend.account("lek").getAsJsonObject("social").get("fb").getAsString());
    }

    // ---- ONE ID sign-in

    @Test
    public void oneIdSignInAddsTheAccount() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.one_button).performClick();
        Intent open = Ui.nextStarted(login);
        OneActivity one = Ui.launch(open);
        WebView web = one.findViewById(R.id.webview);
        String redirect = submit(shown(web), "user", "mali", "pass", "mali5678");
        assertTrue(redirect, redirect.startsWith("https://auth.example/oneid?code="));
        navigate(web, redirect);
        assertTrue(one.isFinishing());
        shadowOf(login).receiveResult(open, Activity.RESULT_OK, shadowOf(one).getResultIntent());
        waitForAccount("mali");
        assertEquals("1002", accounts().getUserData(account("mali"), "uid"));
        assertTrue(tokenWorks(accounts().getUserData(account("mali"), "token")));
    }

    // ---- consent

    private static WebResourceRequest click(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new LinkedHashMap<>(); }
        };
    }

    @Test
    public void acceptingTheConsentPageCompletesConsent() throws Exception {
        Ui.signIn("mali", "mali5678");
        assertFalse(AppUtils.isConsentComplete(Ui.app()));
        MycardsActivity home = myCards();
        ConsentActivity consent = Ui.launch(nextStarted(home, ConsentActivity.class));
        WebView web = consent.findViewById(R.id.webview);
        Matcher accept = Pattern.compile("href=\"([^\"]*approve[^\"]*)\"").matcher(fetch(shown(web), null));
        assertTrue(accept.find());
        String approve = URI.create(shown(web)).resolve(accept.group(1).replace("&amp;", "&")).toString();
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click(approve))) fetch(approve, null);
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(AppUtils.isConsentComplete(Ui.app()));
        assertEquals("Y", TestApp.backend.account("mali").get("consent").getAsString());
    }

    @Test
    public void closingTheConsentOfAPrivateCardCancelsTheJoin() throws Exception {
        Ui.signIn("mali", "mali5678");
        shadowOf(Ui.app()).grantPermissions(android.Manifest.permission.CAMERA);
        MycardsActivity home = myCards();
        nextStarted(home, ConsentActivity.class);  // the version consent that every resume asks for
        home.findViewById(R.id.create_bar_qr).performClick();
        Intent scanner = nextStarted(home, QrScannerActivity.class);
        shadowOf(home).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "ldcd://ybatqbpneq:PC:C1003:5:0:123456"));
        ConsentActivity consent = Ui.launch(nextStarted(home, ConsentActivity.class));
        WebView web = consent.findViewById(R.id.webview);
        assertTrue(shown(web), shown(web).contains("&close=1"));
        Matcher close = Pattern.compile("href=\"([^\"]*close)\"").matcher(fetch(shown(web), null));
        assertTrue(close.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click(URI.create(shown(web)).resolve(close.group(1)).toString()));
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertEquals("N", TestApp.backend.account("mali").get("consent").getAsString());
        assertFalse(TestApp.backend.account("mali").getAsJsonObject("cards").has("OL1003"));
    }

    @Test
    public void withoutAnAccountTheConsentScreenClosesAtOnce() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertTrue(consent.isFinishing());
        assertNull(consent.findViewById(R.id.webview));
        assertTrue(shadowOf(Ui.app()).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver().getClass().getName().startsWith(ConsentActivity.class.getName())));
    }

    // ---- profile

    @Test
    public void theDrawerProfileSavesTheProfileAndMarksItComplete() throws Exception {
        Ui.signIn("mali", "mali5678");
        PreferenceManager.getDefaultSharedPreferences(Ui.app()).edit().putBoolean("profileComplete", false).commit();
        MycardsActivity home = myCards();
        drawer(home, R.id.nav_profile);
        Intent open = nextStarted(home, ProfileActivity.class);
        assertEquals("1002", open.getStringExtra("uid"));
        ProfileActivity profile = Ui.launch(open);
        WebView web = profile.findViewById(R.id.webview);
        navigate(web, submit(shown(web), "fname", "Mali", "lname", "Srisuk", "tel", "0899990000"));
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        assertTrue(AppUtils.isProfileComplete(Ui.app()));
        assertEquals("mali", AppUtils.getUsername(Ui.app()));
        assertEquals("0899990000", TestApp.backend.account("mali").get("tel").getAsString());
        assertTrue(TestApp.backend.account("mali").get("profile_complete").getAsBoolean());
    }

    // ---- debug settings

    @Test
    public void debugSaveInMockModeCreatesTheMockAccountAndAnEmptyTokenIsNotStored() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertEquals(ApiConfig.baseUrl, debug.urlInput.getText().toString());
        debug.mockSwitch.setChecked(true);
        assertEquals(View.VISIBLE, debug.tokenLayout.getVisibility());
        debug.shopIdInput.setText("77");
        debug.shopSwitch.setChecked(false);
        debug.usernameInput.setText("mock1");
        debug.uidInput.setText("4242");
        debug.tokenInput.setText("tok-mock-1");
        debug.applyButton.performClick();
        assertEquals("tok-mock-1", accounts().getUserData(account("mock1"), "token"));
        assertEquals("4242", accounts().getUserData(account("mock1"), "uid"));
        assertEquals("tok-mock-1", AppUtils.getToken(Ui.app()));
        assertEquals("77", AppUtils.getDebugAppId(Ui.app()));
        assertFalse(AppUtils.isDebugShop(Ui.app()));

        debug.usernameInput.setText("mock2");
        debug.tokenInput.setText("");
        debug.applyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(account("mock1"));
        assertNotNull(account("mock2"));
        assertEquals("tok-mock-1", AppUtils.getToken(Ui.app()));
    }

    // ---- sign out

    @Test
    public void signOutRemovesTheAccountWipesTheTablesAndShowsTheWelcomeScreen() throws Exception {
        Ui.signIn("somchai", "somchai123");
        String token = accounts().getUserData(account("somchai"), "token");
        Ui.syncCards();
        assertTrue(rows(CardProvider.CARDS_URI) > 0);
        MycardsActivity home = myCards();

        drawer(home, R.id.nav_signout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(account("somchai"));
        assertFalse(TestApp.backend.calls.contains("POST /v2_logout"));

        drawer(home, R.id.nav_signout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(account("somchai"));
        assertTrue(TestApp.backend.calls.contains("POST /v2_logout"));
        assertFalse(tokenWorks(token));
        assertEquals(0, rows(CardProvider.CARDS_URI));
        assertEquals(0, rows(CardProvider.CARDS_ONLINE_URI));
        nextStarted(home, WelcomeActivity.class);
        assertTrue(home.isFinishing());
    }

    // ---- settings and about

    @Test
    public void settingsShowTheMemberCodeAndAboutShowsNameVersionAndYear() throws Exception {
        Ui.signIn("somchai", "somchai123");
        MycardsActivity home = myCards();
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        PreferencesActivity settings = Ui.launch(nextStarted(home, PreferencesActivity.class));
        assertEquals("somchai", ((TextView) settings.findViewById(R.id.account_name)).getText().toString());
        app.feed.SettingsFragment prefs = (app.feed.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fm_content);
        assertEquals("00001001", prefs.findPreference("referer").getSummary().toString());
        prefs.findPreference("about").performClick();
        AboutActivity about = Ui.launch(nextStarted(settings, AboutActivity.class));
        String name = Ui.app().getString(R.string.app_name) + " " + Ui.app().getString(R.string.pref_about_version, "7.1.59");
        assertEquals(name, ((TextView) about.findViewById(R.id.shop_name)).getText().toString());
        assertEquals(Ui.app().getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)),
                ((TextView) about.findViewById(R.id.copyright)).getText().toString());
    }

    // ---- branches and map

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String rowText(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void branchesListTheCardsBranchesSearchAfterAPauseAndOpenTheMap() throws Exception {
        Ui.signIn("somchai", "somchai123");
        Ui.syncCards();
        BranchesActivity branches = Ui.launch(new Intent(Ui.app(), BranchesActivity.class).putExtra("tags", "yaowarat-gold").putExtra("cardid", "OL1001"));
        RecyclerView list = branches.findViewById(R.id.fragment_onlinecard);
        Ui.waitFor("the branches", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("Yaowarat Gold - Yaowarat", rowText(list, 0));

        branches.findViewById(R.id.action_search).performClick();
        SearchView search = find(branches.getWindow().getDecorView(), SearchView.class);
        search.setQuery("silom", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, list.getAdapter().getItemCount());
        Ui.waitFor("the search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Yaowarat Gold - Silom", rowText(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = nextStarted(branches, MapActivity.class);
        assertEquals("B2", open.getStringExtra("ooi_arg"));
        MapActivity map = Ui.launch(open);
        WebView web = map.findViewById(R.id.maplayout);
        assertTrue(shown(web), shown(web).startsWith(ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=OL1001&ooi=B2"));
        assertTrue(fetch(shown(web), null).contains("\"id\":\"B2\""));
    }
}
