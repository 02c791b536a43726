package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.yaowarat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Push registration and the version check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.ShadowIid.class, instrumentedPackages = {"com.google.firebase.iid"})
public class PushTest {

    /** Firebase's token service is a host: the token task answers at once with this install's token. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowIid {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() { return "iid-1"; }
                public String getToken() { return "fcm-token-1"; }
            });
        }

        @Implementation
        protected void deleteInstanceId() {
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Ui.app());
    }

    /** Runs the service that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static void run(Intent started) throws Exception {
        Class<? extends android.app.IntentService> type = (Class<? extends android.app.IntentService>) Class.forName(started.getComponent().getClassName());
        Robolectric.buildIntentService(type, started).create().handleIntent();
    }

    @Test
    public void theSignedInAppRegistersItsPushToken() throws Exception {
        Ui.signIn("somchai", "somchai123");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent service = Ui.nextService();
        assertEquals("com.synera.cards.client.services.GcmRegisterServiceForground", service.getComponent().getClassName());
        run(service);
        Ui.waitFor("the push registration", () -> prefs().getBoolean("successregister", false));
        assertEquals("fcm", TestApp.backend.account("somchai").getAsJsonObject("push").get("service").getAsString());
        assertEquals("fcm-token-1", TestApp.backend.account("somchai").getAsJsonObject("push").get("push_token").getAsString());
        assertFalse(prefs().getBoolean("shouldRenewFcm", true));
    }

    @Test
    public void aForcedUpgradeSignsOutAndTheWelcomeScreenAsksToUpgrade() throws Exception {
        Ui.signIn("somchai", "somchai123");
        MycardsActivity home = Ui.launch(new Intent(Ui.app(), MycardsActivity.class));
        TestApp.backend.data().getAsJsonObject("version").addProperty("force_upgrade", "Y");
        run(new Intent(Ui.app(), CheckVersionService.class));
        assertTrue(prefs().getBoolean("upgrade", false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        WelcomeActivity welcome = Ui.launch(Ui.nextStarted(home));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(Ui.app().getString(R.string.alert_upgrade_version_message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Ui.nextStarted(welcome);
        while (!Intent.ACTION_VIEW.equals(next.getAction())) next = Ui.nextStarted(welcome);
        assertEquals("market://details?id=" + Ui.app().getPackageName(), next.getDataString());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theServerTurnsTheOnlineStoreOnAndOff() throws Exception {
        run(new Intent(Ui.app(), CheckVersionService.class));
        assertTrue(prefs().getBoolean("online", false));
        assertFalse(prefs().getBoolean("upgrade", true));
        prefs().edit().clear().commit();
        TestApp.backend.data().getAsJsonObject("version").addProperty("disable_online", "Y");
        run(new Intent(Ui.app(), CheckVersionService.class));
        assertFalse(prefs().getBoolean("online", false));
        assertFalse(prefs().getBoolean("upgrade", true));
    }
}
