package com.synera.cards.client;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.cards.CardApiClient;
import app.config.ApiConfig;

/** Test helpers: waiting for the app's background work, following started activities, a signed-in account. */
final class Ui {
    private Ui() {
    }

    /** Runs the main looper, its clock moving on, until the condition holds (background tasks post their results to it). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the activity to start a screen of this kind, passing over others it starts meanwhile. */
    static Intent nextStarted(Activity from, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(screen.getName())) return (next[0] = i) != null;
            return false;
        });
        return next[0];
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the user in against the backend stand-in with the app's own client and stores the account as sign-in does. */
    static Account signIn(String user, String password) {
        Context ctx = app();
        android.os.Bundle r = new CardApiClient(ctx, ApiConfig.baseUrlWithoutSlash).login(user, password);
        Account account = new Account(user, ctx.getString(com.synera.cards.yaowarat.R.string.account_type));
        AccountManager am = AccountManager.get(ctx);
        am.addAccountExplicitly(account, "", null);
        am.setUserData(account, "token", r.getString("token"));
        am.setUserData(account, "uid", r.getString("uid"));
        return account;
    }

    /** Syncs the signed-in account's cards into the provider with the app's own GetCardsTask, as WelcomeActivity does. */
    static void syncCards() {
        android.os.Bundle[] done = new android.os.Bundle[1];
        new app.task.GetCardsTask(app(), new app.task.BaseBundleTask.TaskCallback<android.os.Bundle>() {
            public void onPreExecute() { }
            public void onCancelled() { }
            public void onPostExecute(android.os.Bundle result) { done[0] = result; }
            public void onAllFinished() { }
            public void onProgressUpdate(android.os.Bundle values) { }
            public void onAttatchAgain() { }
        }).execute(new android.os.Bundle());
        waitFor("the card sync", () -> done[0] != null);
    }

    /** Waits for a shown dialog whose message contains the text. */
    static android.app.Dialog dialogSaying(String text) {
        waitFor("a dialog saying " + text, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return m != null && m.getText().toString().contains(text);
        });
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Presses a button (Dialog.BUTTON_POSITIVE, …) of an alert dialog of either kind. */
    static void press(android.app.Dialog d, int which) {
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start a service and returns that intent. */
    static Intent nextService() {
        Intent[] next = new Intent[1];
        waitFor("a started service", () -> (next[0] = shadowOf(app()).getNextStartedService()) != null);
        return next[0];
    }
}
