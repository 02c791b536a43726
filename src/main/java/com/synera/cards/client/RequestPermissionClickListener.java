/*
 * On click, asks the system for the given permissions with request code 2, so the activity's
 * permission result handler must check for that code.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

class RequestPermissionClickListener implements View.OnClickListener {
    RequestPermissionClickListener(QrScannerActivity qrScannerActivity, Activity thisActivity, String[] permissions){
        this.activity = thisActivity;
        this.permissions = permissions;
    }
    final Activity activity;
    final String[] permissions;
    @Override
    public void onClick(View view) {
        ActivityCompat.requestPermissions(this.activity, this.permissions, 2);
    }
}
