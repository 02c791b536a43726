package com.synera.cards.client.view;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

@SuppressWarnings("deprecation")
public class AccountAuthenticatorActivity extends FragmentActivity {    
    private AccountAuthenticatorResponse response = null;
    private Bundle resultBundle = null;

    /**
     * Set the result that is to be sent as the result of the request that caused this Activity
     * to be launched. If result is null or this method is never called then the request will be
     * canceled.
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }
    
    @Override
    public void finish() {
        // The response is set to null after it answers, so a second finish() call never answers
        // the authenticator request twice.
        if (response != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                response.onResult(resultBundle);
            } else {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            response = null;
        }
        super.finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is present only when AccountManager started this activity. onRequestContinued
        // tells the caller that this activity is still handling the request.
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            response.onRequestContinued();
        }
	}
}
