package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synera.cards.yaowarat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start, and signing in with user and password through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void startShowsTheWelcomeScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.findViewById(R.id.welcome_button_signin).isShown());
        assertTrue(welcome.findViewById(R.id.welcome_button_newaccount).isShown());
    }

    @Test
    public void upgradeFlagShowsTheForcedUpgradeDialog() {
        PreferenceManager.getDefaultSharedPreferences(Ui.app()).edit().putBoolean("upgrade", true).commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(Ui.app().getString(R.string.alert_upgrade_version_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private LoginActivity openLogin() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View signIn = welcome.findViewById(R.id.welcome_button_signin);
        Ui.waitFor("the welcome buttons", signIn::hasOnClickListeners);
        signIn.performClick();
        return Ui.launch(Ui.nextStarted(welcome));
    }

    private static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_input_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_input_password)).setText(password);
    }

    @Test
    public void signInAddsTheAccountAndGoesOn() throws Exception {
        LoginActivity login = openLogin();
        type(login, "somchai", "somchai123");
        login.findViewById(R.id.login_button_login).performClick();
        AccountManager am = AccountManager.get(Ui.app());
        Ui.waitFor("the account", () -> am.getAccountsByType(Ui.app().getString(R.string.account_type)).length == 1);
        Account account = am.getAccountsByType(Ui.app().getString(R.string.account_type))[0];
        assertEquals("somchai", account.name);
        assertEquals("1001", am.getUserData(account, "uid"));
        assertTrue(am.getUserData(account, "token").startsWith("tok-1001-"));
        Intent next = Ui.nextStarted(login);
        assertNotNull(next.getComponent());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        LoginActivity login = openLogin();
        type(login, "somchai", "nope");
        login.findViewById(R.id.login_button_login).performClick();
        Ui.waitFor("the error dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Invalid username or password", message.getText().toString());
        assertEquals(0, AccountManager.get(Ui.app()).getAccountsByType(Ui.app().getString(R.string.account_type)).length);
    }

    @Test
    public void anEmptyFieldKeepsSignInOff() throws Exception {
        LoginActivity login = openLogin();
        assertFalse(login.findViewById(R.id.login_button_login).isEnabled());
        type(login, "somchai", "");
        assertFalse(login.findViewById(R.id.login_button_login).isEnabled());
        type(login, "somchai", "x");
        assertTrue(login.findViewById(R.id.login_button_login).isEnabled());
    }
}
