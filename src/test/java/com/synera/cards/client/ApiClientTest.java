package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.synera.cards.yaowarat.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cards.CardApiClient;
import app.config.ApiConfig;

/** The one CardApiClient, through ApiConfig, against the stand-in: the forms it posts and how it reports answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static CardApiClient client() {
        return new CardApiClient(Ui.app(), ApiConfig.baseUrlWithoutSlash);
    }

    private static Map<String, String> posted(String path) {
        return TestApp.backend.lastForm.get(path);
    }

    @Test
    public void loginPostsItsFormAndLaterCallsCarryTheSession() {
        Account account = Ui.signIn("somchai", "somchai123");
        Map<String, String> login = posted("/v2_login");
        assertEquals("somchai", login.get("user"));
        assertEquals("60428df56205ae3722b49ea79c0649d0", login.get("pass"));
        assertEquals("slogin", login.get("mode"));
        assertEquals("a1b2c3d4e5f60718", login.get("uuid"));
        assertEquals(Ui.app().getString(R.string.default_app_id), login.get("custom_id"));
        assertNull(login.get("token"));

        assertTrue(client().getQrVerifyCode("OL1001").getBoolean("status"));
        Map<String, String> later = posted("/v2_get_qr_verify_code");
        assertEquals("OL1001", later.get("card_id"));
        assertEquals(AccountManager.get(Ui.app()).getUserData(account, "token"), later.get("token"));
        assertEquals("a1b2c3d4e5f60718", later.get("uuid"));
        assertEquals("en", later.get("locale"));
    }

    @Test
    public void errorAnswersReachTheCallerAsTheClientReportsThem() {
        Ui.signIn("mali", "mali5678");
        Bundle notMember = client().getQrVerifyCode("OL1001");
        assertFalse(notMember.getBoolean("status"));
        assertEquals("You are not member of this card.", notMember.getString("msg"));

        assertTrue(client().logout());  // the stand-in drops the session; the app still holds its token
        Bundle denied = client().getQrVerifyCode("OL1001");
        assertFalse(denied.getBoolean("status"));
        assertEquals("Access Denied", denied.getString("msg"));
        assertEquals(0, AccountManager.get(Ui.app()).getAccountsByType(Ui.app().getString(R.string.account_type)).length);

        TestApp.backend.stop();
        Bundle offline = client().getQrVerifyCode("OL1001");
        assertFalse(offline.getBoolean("status"));
        assertEquals(Ui.app().getString(R.string.MSG_NETWORK_ERROR), offline.getString("msg"));
    }

    @Test
    public void myCardsLoadsTheProfileImageUnderTheAppUrl() {
        Ui.signIn("somchai", "somchai123");
        Robolectric.buildActivity(MycardsActivity.class).setup();
        Ui.waitFor("the profile image", () -> TestApp.backend.calls.contains("GET /profileimage"));
        assertEquals("1001", posted("/profileimage").get("uid"));
    }
}
