/*
 * Runs on its own thread to send one FCM token to the card server and, on success, set
 * "successregister" in default shared preferences. It reads the context that GcmRegisterService
 * sets in onCreate.
 */
package com.synera.cards.client.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.InstanceIdResult;

import app.cards.CardApiClient;

import app.config.ApiConfig;

class RegistrationChecker implements Runnable{

    /**
     * Result of getInstanceId; the token string is read only when run executes.
     */
    final InstanceIdResult token;
    final GcmRegisterService owner;
    RegistrationChecker(GcmRegisterService owner, InstanceIdResult token){
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run(){
        try{
            String regId = token.getToken();
            Log.d("mymy gcm service ", "start check regid "+ regId);
            CardApiClient client = new CardApiClient(owner.context,
                    ApiConfig.baseUrlWithoutSlash);

            // The flag is written only when there is a token and the server accepted it; otherwise
            // the next GcmRegisterService start tries again.
            if(regId!=null && client.registerPush(regId)) {
                Log.d("mymy gcm service ", "start check register  host success");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.context);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("successregister", true);
                edit.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
