/*
 * Shows a card's credit history and lets the user buy credits or confirm spending them with a
 * colon-separated payment code. onCreate reads the card and credit fields from saved state or the
 * launching intent. It keeps a headless TaskFragment tagged "task" and places
 * CreditsHistoryFragment in store_container. A pending "code" extra opens the confirmation dialog
 * at once when the credit unit is known. Otherwise CreditTask loads the card's credits and
 * onCreditsLoaded fills in name and unit first. Yes runs UseCouponTask through the task fragment,
 * and onPostExecute reports the outcome and refreshes the history. The purchasing flag, changed by
 * the buy item and by back or up navigation, decides the title and the buy item's visibility.
 */
package com.synera.cards.client;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.feed.BranchListFragment;
import app.feed.CreditsFragment;
import app.feed.CreditsHistoryFragment;
import app.feed.TaskFragment;
import app.task.BaseBundleTask;
import app.task.CreditTask;
import app.task.UseCouponTask;

import java.util.ArrayList;

/**
 * Acts as the listener and callback for its fragments and background tasks, so progress, results
 * and loaded credits all come back to this activity on its own methods.
 */
public class CreditsActivity extends ToolAppActivity implements BranchListFragment.OnlineCardListener, BaseBundleTask.TaskCallback, CreditTask.CreditCallback {

    /**
     * Set in onStart and cleared in onStop, so it is non-null only while the activity is started;
     * UseCouponTask receives it as both its context and its callback.
     */
    public static CreditsActivity instance = null;
    public static boolean resumed = false;
    private TaskFragment taskFragment;
    private String paymentCode;
    /**
     * Amount to spend: the fourth field of a fixed-amount code, or the value typed in the amount
     * field; Yes compares it with balance.
     */
    private double amount;
    /**
     * Current balance, read from the "dnow" extra; a spend larger than this is refused before any
     * task runs.
     */
    private double balance;
    private boolean canBuy = false;
    private Menu menu;
    private String cardId;
    /**
     * Credit id that onCreditsLoaded looks for among the loaded credits; it is also the third
     * field of a typed-amount payment code.
     */
    private String cdId;
    private String nowValue;
    private String creditName;
    private String creditUnit;
    private BroadcastReceiver receiver;
    private String updateAction;
    private String progressDismissAction;
    private String logoutAction;
    private ProgressDialog progressDialog;
    private String pendingCode = null;
    private String merchantName = null;
    /**
     * True while the CreditsFragment purchase screen sits on the back stack; it switches the title
     * to "Purchase <name>" and hides the buy item.
     */
    boolean purchasing = false;
    Context context;
    /**
     * Guards against opening a second confirmation dialog; either button or a dismiss clears it
     * again.
     */
    boolean confirming = false;

    /**
     * Re-syncs the buy item and title with purchasing; when canBuy is false the item's visibility
     * is left as updateBuyMenu or onCreateOptionsMenu set it.
     */
    private void refreshTitle() {
        if (menu != null) {
            if (canBuy && !purchasing) {
                menu.findItem(R.id.action_buy_credit).setVisible(true);
            } else if (canBuy) {
                menu.findItem(R.id.action_buy_credit).setVisible(false);
            }
        }
        if (purchasing) {
            getSupportActionBar().setTitle("Purchase " + creditName);
        } else {
            getSupportActionBar().setTitle(creditName);
        }
    }

    /**
     * The code is split on ':'; field 3 is the amount and field 4 an optional description. A
     * positive amount gives a fixed confirmation, and zero or less gives a dialog where the user
     * types the amount.
     */
    private void showPaymentDialog(String paymentCode) {
        // Returns early so that callers reaching here more than once, such as setCreditInfo and
        // onCreditsLoaded, cannot stack two dialogs.
        if (confirming) return;
        confirming = true;
        this.paymentCode = paymentCode;
        // One listener serves both buttons; the which argument tells Yes from No.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        confirming = false;
                        // Example: balance 50 and amount 80 show the not-enough-credit error, and
                        // no request is sent.
                        if (balance < amount)
                            AppUtils.showErrorDialog(getString(R.string.not_enough_credit, creditName), context);
                        else {
                            Bundle data = new Bundle();
                            // Reads the field, not the parameter, because the field may since have
                            // been rewritten with a default description or rebuilt by the amount
                            // watcher.
                            data.putString("code", CreditsActivity.this.paymentCode);
                            UseCouponTask useCouponTask = new UseCouponTask(instance, instance);
                            // With no task fragment nothing is sent, yet pendingCode is still
                            // cleared below.
                            if (taskFragment != null)
                                taskFragment.executeTask(data, useCouponTask);
                        }

                        // Cleared so that a later setCreditInfo or credit load does not reopen the
                        // dialog for the same code.
                        pendingCode = null;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        confirming = false;
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The code must have at least four fields with a number in the fourth; otherwise the
        // indexing or Double.valueOf throws here.
        String[] elements = paymentCode.split(":");
        Double amount = Double.valueOf(elements[3]);
        // The amount > 0 check chooses between a fixed amount and an amount the user types.
        if (amount > 0) {
            this.amount = amount;
            String msgPrefix;
            // Labels are left-justified to fixed widths with %-Ns; the widths differ between the
            // merchant and the plain variant.
            if (merchantName != null && !merchantName.isEmpty())
                msgPrefix = String.format("%-17s %s\n", "Card:", findCardName())
                        + String.format("%-13s %s\n", "Merchant:", merchantName)
                        + String.format("%-17s %s\n", "Credit:", creditName)
                        + String.format("%-14s %s %s\n\n", "Amount:", elements[3], creditUnit);
            else
                msgPrefix = String.format("%-15s %s\n", "Card:", findCardName())
                        + String.format("%-15s %s\n", "Credit:", creditName)
                        + String.format("%-11s %s %s\n\n", "Amount:", elements[3], creditUnit);
            String msg = null;
            // A missing description, or one shorter than two characters, gets the generic message
            // and is replaced by "Used credits".
            if (elements.length < 5 || elements[4].isEmpty() || elements[4].length() < 2) {
                msg = String.format("Confirm using %s %s %s ?", creditName, elements[3], creditUnit);
                // With exactly four fields there is no slot 4, so the array is copied and
                // extended: "A:B:C:10" becomes "A:B:C:10:Used credits".
                if (elements.length == 4) {
                    ArrayList<String> localList = new ArrayList<String>(elements.length);
                    for (String el : elements) {
                        localList.add(el);
                    }
                    localList.add("Used credits");
                    elements = localList.toArray(new String[0]);
                } else {
                    elements[4] = "Used credits";
                }
                // Rejoined so that the code Yes sends carries the description; for example
                // "A:B:C:10:x" becomes "A:B:C:10:Used credits".
                this.paymentCode = TextUtils.join(":", elements);
            } else {
                // A description of two or more characters is kept and shown, as in "Confirm using
                // 10 pts for Coffee ?".
                msg = String.format("Confirm using %s %s for %s ?", elements[3], creditUnit, elements[4]);
            }
            builder.setMessage(msgPrefix + msg)
                    .setTitle("Payment Confirmation")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            confirming = false;
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.yes), positiveListener)
                    .setNegativeButton(getResources().getString(R.string.no), positiveListener).show();
        } else {

            // Typed-amount branch: the dialog shows an amount field, and AmountTextWatcher builds
            // the payment code from what is typed.
            View layout = getLayoutInflater().inflate(R.layout.dialog_confirm_amount, null);
            EditText amountText = ((EditText) layout.findViewById(R.id.msg_amount));
            TextView confirmText = ((TextView) layout.findViewById(R.id.msg_confirm));
            TextView prefix = ((TextView) layout.findViewById(R.id.msg_prefix));
            String msgPrefix;
            if (merchantName != null && !merchantName.isEmpty())
                msgPrefix = String.format("%-17s %s\n", "Card:", findCardName())
                        + String.format("%-13s %s\n", "Merchant:", merchantName)
                        + String.format("%-17s %s\n\n", "Credit:", creditName);
            else
                msgPrefix = String.format("%-15s %s\n", "Card:", findCardName())
                        + String.format("%-15s %s\n\n", "Credit:", creditName);

            prefix.setText(msgPrefix);
            // The confirmation line stays empty until a valid number is typed.
            confirmText.setText("");
            AmountTextWatcher watcher = new AmountTextWatcher(confirmText);
            amountText.addTextChangedListener(watcher);

            AlertDialog dialog = builder.setView(layout)
                    .setTitle("Payment Confirmation")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            confirming = false;
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.yes), positiveListener)
                    .setNegativeButton(getResources().getString(R.string.no), positiveListener).show();

            // AlertDialog buttons exist only once the dialog is shown, so Yes can be disabled only
            // after show(); the watcher re-enables it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The watcher is given the dialog here so that it can toggle the Yes button.
            watcher.dialog = dialog;
        }
    }

    public boolean getCanBuy() {
        return canBuy;
    }

    public void setCreditInfo(final double b, String now, String name, String unit, boolean canbuy) {
        this.nowValue = now;
        this.balance = b;
        this.creditName = name;
        this.creditUnit = unit;
        this.canBuy = canbuy;
        getSupportActionBar().setTitle(this.creditName);
        updateBuyMenu();
        if (pendingCode != null) {
            String paymentCode = pendingCode.replace("ldcd://", "");
            showPaymentDialog(paymentCode);
            pendingCode = null;
        }
    }

    /**
     * Unlike refreshTitle, this looks only at canBuy and ignores purchasing; it does nothing
     * before onCreateOptionsMenu has stored the menu.
     */
    public void updateBuyMenu() {

        if (menu != null) {
            if (canBuy)
                menu.findItem(R.id.action_buy_credit).setVisible(true);
            else
                menu.findItem(R.id.action_buy_credit).setVisible(false);
        }
    }

    @Override
    public void createProgress() {
        // Creates a new dialog only when none is showing, so overlapping tasks share one progress
        // dialog.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(this, "", getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up the card's name by card_id in the cards table, then by _id in the online cards
     * table; it returns null if neither has a row.
     */
    public String findCardName() {
        // LIKE with cardId as the pattern matches exactly when the id holds no '%' or '_'; "limit
        // 1" rides on the sort-order argument.
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
        String name = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(0);
        }
        // The first cursor is closed before the variable is reused for the second query.
        if (cursor != null)
            cursor.close();
        if (name == null) {
            cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, "_id LIKE ?", new String[]{cardId}, "_id asc limit 1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            if (cursor != null)
                cursor.close();
        }

        return name;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        AppUtils.showErrorDialog(errMsg, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Credit Activity Result", requestCode + ";" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Any back stack entry means this press pops the purchase screen, so purchasing is cleared
     * first.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            purchasing = false;
        if (purchasing) {
            getSupportActionBar().setTitle("Purchase " + creditName);
        } else {
            getSupportActionBar().setTitle(creditName);
            // Sets the result before super.onBackPressed() so that it is in place if this press
            // finishes the activity.
            Intent i = new Intent();
            i.putExtra("buysuccess2", true);

            setResult(RESULT_OK, i);
        }
        // Pops the purchase fragment or, with an empty back stack, finishes the activity.
        super.onBackPressed();

        // Runs after the pop so that the buy item reappears when returning to the history view.
        refreshTitle();
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // After recreation the fields come from saved state; pendingCode and merchantName are read
        // only from the intent, so a recreated activity has no pending code.
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("cardid");
            cdId = savedInstanceState.getString("cdid");
            nowValue = savedInstanceState.getString("now");
            creditName = savedInstanceState.getString("name");
            creditUnit = savedInstanceState.getString("unit");
            purchasing = savedInstanceState.getBoolean("isbuy");
            canBuy = savedInstanceState.getBoolean("canbuy");
            balance = savedInstanceState.getDouble("dnow");
        } else {
            Intent i = getIntent();
            cardId = i.getStringExtra("cardid");
            cdId = i.getStringExtra("cdid");
            nowValue = i.getStringExtra("now");
            creditName = i.getStringExtra("name");
            creditUnit = i.getStringExtra("unit");
            canBuy = i.getBooleanExtra("canbuy", false);
            pendingCode = i.getStringExtra("code");
            merchantName = i.getStringExtra("mname");
            balance = i.getDoubleExtra("dnow", 0);

        }

        FragmentManager fm = getSupportFragmentManager();
        // Reuses the retained task fragment found by tag after recreation instead of adding a
        // second one.
        taskFragment = (TaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            getSupportFragmentManager().beginTransaction().add(taskFragment, "task").commit();
        }

        updateAction = getString(R.string.action_update_online);
        progressDismissAction = getString(R.string.action_progress_dismiss);
        logoutAction = getString(R.string.action_logout);
        setContentView(R.layout.activity_credit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (purchasing)
            getSupportActionBar().setTitle("Purchase " + creditName);
        else
            getSupportActionBar().setTitle(creditName);

        // Only on first creation; after recreation the FragmentManager restores the history
        // fragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new CreditsHistoryFragment();
            Bundle args = new Bundle();
            args.putString("cardid", cardId);
            args.putString("cdid", cdId);
            args.putString("now", nowValue);
            args.putString("name", creditName);
            args.putString("unit", creditUnit);
            fragment.setArguments(args);
            transaction.replace(R.id.store_container, fragment, "storefragment");
            transaction.commit();
        }

        // With the unit already known the dialog opens at once; otherwise CreditTask loads the
        // credits, and onCreditsLoaded opens it.
        if (pendingCode != null && creditUnit != null) {
            pendingCode = pendingCode.replace("ldcd://", "");
            showPaymentDialog(pendingCode);
        } else if (pendingCode != null) {
            AsyncTask<Integer, Integer, CreditResponse> task = new CreditTask(this, cardId, this);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stores the menu so that later updates can reach the buy item; onResume rebuilds the menu
     * through supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.credits, menu);
        if (canBuy && !purchasing) {
            menu.findItem(R.id.action_buy_credit).setVisible(true);
        } else {
            menu.findItem(R.id.action_buy_credit).setVisible(false);
        }
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onResume registered, if one exists.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Adds CreditsFragment over the history with add rather than replace and puts it on
            // the back stack, so back or up returns to the unchanged history.
            case R.id.action_buy_credit:
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = new CreditsFragment();
                Bundle args = new Bundle();
                args.putString("cardid", cardId);
                args.putString("cdid", cdId);
                args.putString("unit", creditUnit);
                fragment.setArguments(args);
                transaction.addToBackStack(null);
                transaction.add(R.id.store_container, fragment, "buyfragment");
                transaction.commit();
                item.setVisible(false);
                getSupportActionBar().setTitle("Purchase " + creditName);
                purchasing = true;

                break;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                FragmentManager fm = getSupportFragmentManager();
                // Up pops the purchase screen when one is open; otherwise it closes the activity
                // with the reverse slide.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                    purchasing = false;
                    updateBuyMenu();
                } else {
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                }
                if (purchasing) {
                    getSupportActionBar().setTitle("Purchase " + creditName);
                } else {
                    getSupportActionBar().setTitle(creditName);
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The result is a Bundle whose "task" key names the operation, and only "UseCoupon" is
     * handled. Status true with code 200 reports success and refreshes the history, status true
     * with another code reports waiting, and status false shows the returned message.
     */
    @Override
    public void onPostExecute(Object result) {
        Bundle data = (Bundle) result;

        // The progress dialog from onPreExecute is dismissed before any result dialog appears.
        dismisProgress();

        String taskAction = data.getString("task");
        if (taskAction.contentEquals("UseCoupon")) {
            boolean status = data.getBoolean("status");
            String msg = data.getString("msg");
            data.getString("transaction_id");
            int code = data.getInt("code");
            if (status) {
                if (code == 200) {
                    AppUtils.showErrorDialog(getString(R.string.credit_used_success), this);
                    CreditsHistoryFragment fragment = (CreditsHistoryFragment) getSupportFragmentManager().findFragmentByTag("storefragment");
                    if (fragment != null) {
                        fragment.onRefresh();
                    }
                } else {
                    AppUtils.showErrorDialog(getString(R.string.credit_used_wating), this);
                }

            } else {
                AppUtils.showErrorDialog(msg, this);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again so that the buy item reflects the current canBuy
        // and purchasing.
        supportInvalidateOptionsMenu();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
        //Handle all relevant actions
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(logoutAction);
        intentFilter.addAction(updateAction);
        intentFilter.addAction("updatecredit");
        intentFilter.addAction(progressDismissAction);
        intentFilter.addCategory(getString(R.string.account_authority));

        // Drop the receiver of an earlier resume so only one stays registered
        if (receiver != null)
            unregisterReceiver(receiver);
        // Logout closes the screen, the progress-dismiss action hides the progress dialog, and
        // "updatecredit" refreshes the history fragment.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.contentEquals(logoutAction)) {
                    finish();
                } else if (intent.getAction().contentEquals(progressDismissAction)) {
                    intent.getExtras();
                    dismisProgress();
                } else if (action.contentEquals("updatecredit")) {
                    CreditsHistoryFragment fragment = (CreditsHistoryFragment) getSupportFragmentManager().findFragmentByTag("storefragment");
                    if (fragment != null) {
                        fragment.onRefresh();
                    }
                }

            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Brings the title and buy item in line with the state after resuming.
        refreshTitle();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back; nothing is saved when cardId is null.
        if (cardId != null) {
            outState.putString("cardid", cardId);
            outState.putString("cdid", cdId);
            outState.putString("now", nowValue);
            outState.putString("name", creditName);
            outState.putString("unit", creditUnit);
            outState.putBoolean("canbuy", canBuy);
            outState.putBoolean("isbuy", purchasing);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        instance = null;
    }

    @Override
    public void onCreditsLoaded(ArrayList<Credit> credits) {
        if (pendingCode != null && cdId != null) {
            boolean found = false;
            for (int i = 0; i < credits.size(); i++) {
                if (credits.get(i).cdid.contentEquals(cdId)) {
                    creditUnit = credits.get(i).credit_unit;
                    creditName = credits.get(i).credit_name;
                    // Removing the prefix twice is harmless, since the replace finds nothing the
                    // second time.
                    pendingCode = pendingCode.replace("ldcd://", "");
                    showPaymentDialog(pendingCode);
                    found = true;
                }
            }

            if (!found) {
                String msg = String.format("Not have credit with id %s in this card.", cdId);
                AppUtils.showErrorDialog(msg, this);
            }
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onProgressUpdate(Bundle values) {

    }

    @Override
    public void onPreExecute() {
        // Shows progress for the task; onPostExecute dismisses it.
        createProgress();
    }

    @Override
    public void onAttatchAgain() {

    }

    /**
     * Keeps the typed amount, the confirmation text and paymentCode in step with the amount field.
     * Yes is enabled only while the field holds a number.
     */
    class AmountTextWatcher implements TextWatcher {
        /**
         * Confirmation line that this watcher rewrites on each change.
         */
        TextView messageView;
        /**
         * Null until showPaymentDialog assigns the shown dialog.
         */
        AlertDialog dialog = null;

        public AmountTextWatcher(TextView confirmText) {
            messageView = confirmText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field clears the message and keeps Yes disabled.
            if (s.length() > 0) {
                String msg;
                Double value;
                try {
                    // Text that is not a number, such as "." or "-", clears the message and
                    // disables Yes.
                    value = Double.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    messageView.setText("");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    return;
                }
                // Writes the activity's amount, which Yes compares with balance; the local int
                // declared next shadows it.
                amount = value;
                int amount = (int) Math.round(value);
                // Values within 0.001 of a whole number show as integers: "12.0004" rounds to 12
                // and shows 12, while "12.5" shows 12.500000 through %f.
                if (Math.abs(value - amount) < 0.001) {
                    msg = String.format("Confirm using %s %d %s ?", creditName, amount, creditUnit);
                    messageView.setText(msg);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // The code is "UD:9", then cardId without "OL" zero-padded to six digits, then
                    // cdId, amount and "Used credits": cardId "OL42", cdId "c1" and 12 give
                    // "UD:9000042:c1:12:Used credits". cardId must be digits once "OL" is removed.
                    paymentCode = "UD:9" + String.format("%06d", Integer.valueOf(cardId.replace("OL", ""))) + ":" + cdId + ":" + amount + ":Used credits";
                } else {
                    msg = String.format("Confirm using %s %f %s ?", creditName, value, creditUnit);
                    messageView.setText(msg);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // Same layout, but with the unrounded value, such as 12.5, in the amount
                    // field.
                    paymentCode = "UD:9" + String.format("%06d", Integer.valueOf(cardId.replace("OL", ""))) + ":" + cdId + ":" + value + ":Used credits";
                }
            } else {
                // Clearing the field removes the message and disables Yes again.
                messageView.setText("");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
