/*
 * Opens the profile screen for the current user, passing the first element of the stored user info
 * as uid.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import qrcode.QrCodeGenerator;

class OpenProfileClickListener implements View.OnClickListener {
    OpenProfileClickListener(CardHomeActivity cardHomeActivity){
        this.activity = cardHomeActivity;
    }
    final CardHomeActivity activity;
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity.context, ProfileActivity.class);
        intent.putExtra("uid", QrCodeGenerator.getUserInfo(activity.context)[0]);
        // Only an Activity context can start the screen for a result, with request code 100; any
        // other context starts it without one.
        if(activity.context instanceof Activity){
            ((Activity)activity.context).startActivityForResult(intent, 100);
        }else{
            activity.context.startActivity(intent);
        }
    }
}
