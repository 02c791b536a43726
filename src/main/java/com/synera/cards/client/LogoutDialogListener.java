/*
 * On confirming the logout dialog, signs out of Facebook and removes each account of the app's
 * account type while a progress dialog is shown.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.facebook.login.LoginManager;
import com.synera.cards.yaowarat.R;

class LogoutDialogListener implements DialogInterface.OnClickListener {
    LogoutDialogListener(MycardsActivity mycardsActivity){
        this.activity = mycardsActivity;
    }
    final MycardsActivity activity;
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(activity.context, "", activity.getString(R.string.logout_progress));
        LoginManager.getInstance().logOut();
        AccountManager mAccountManager = AccountManager.get(activity.context);
        Account[] accounts = mAccountManager.getAccountsByType(activity.getResources().getString(R.string.account_type));
        for (int i = 0; i < accounts.length; i++) {
            // Removal is requested with no callback or handler, so the loop does not wait for it
            // to finish. The progress dialog is cancelled as soon as all the requests are made.
            mAccountManager.removeAccount(accounts[i], null, null);
        }
        progressDialog.cancel();
    }
}
