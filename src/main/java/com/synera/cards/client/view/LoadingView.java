package com.synera.cards.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a message, made on the first show().
 */
public class LoadingView {
    private final Context context;
    private String message;
    public ProgressDialog progressDialog;

    public LoadingView(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    public Dialog getDialog() {
        return progressDialog;
    }

    public void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
