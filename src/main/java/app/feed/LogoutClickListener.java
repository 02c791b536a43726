/*
 * Logout button handler: it shows a progress dialog, logs out of Facebook Login, asks
 * AccountManager to remove every account of the app's account type, then cancels the dialog.
 */
package app.feed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.yaowarat.R;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    LogoutClickListener(SettingsFragment settingsFragment) {
        owner = settingsFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ProgressDialog progressDialog = ProgressDialog.show(owner.context, "", owner.getString(R.string.logout_progress));
        Context context = owner.context;
        LoginManager.getInstance().logOut();
        AccountManager accountManager = AccountManager.get(owner.context);
        Account[] accountsByType = accountManager.getAccountsByType(owner.getResources().getString(R.string.account_type));
        for (int index = 0; index < accountsByType.length; index++) {
            // removeAccount is asynchronous and gets no callback or handler here, so the dialog
            // closes without waiting for removal to finish or reporting its result.
            accountManager.removeAccount(accountsByType[index], null, null);
        }
        progressDialog.cancel();
    }
}
