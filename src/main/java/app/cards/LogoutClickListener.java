/*
 * Runs when the logout confirmation is accepted. It shows a progress dialog, ignoring any failure
 * to show it, then logs out of LoginManager and removes every stored account of the app's account
 * type.
 */
package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.yaowarat.R;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final DrawerController owner;

    LogoutClickListener(DrawerController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            ProgressDialog.show(this.owner.context, "", owner.context.getString(R.string.logout_progress));
        } catch (Exception e) {
        }

        LoginManager.getInstance().logOut();

        // Each removal is started with no callback, so this method returns before the accounts are
        // gone.
        AccountManager am = AccountManager.get(owner.context);
        Account accounts[] = am.getAccountsByType(owner.context.getResources().getString(R.string.account_type));
        for (int i = 0; i < accounts.length; i++) {
            am.removeAccount(accounts[i], null, null);
        }
    }
}
