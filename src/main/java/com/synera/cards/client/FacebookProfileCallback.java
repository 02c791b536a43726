/*
 * Receives the Facebook Graph profile response during login from the welcome screen. It stores the
 * user id and email on the welcome activity, then starts the Facebook login task with the access
 * token, id and app id. When no id can be read, it shows an error and logs out of Facebook
 * instead.
 */
package com.synera.cards.client;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.synera.cards.yaowarat.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.cards.AppUtils;
import app.task.BaseBundleTask;
import app.task.FacebookLoginTask;

class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {
    FacebookProfileCallback(WelcomeActivity.WelcomeFragmentHolder fragment){
        this.parent = fragment;
    }
    final WelcomeActivity.WelcomeFragmentHolder parent;
    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // Both fields are cleared first, so a failed parse leaves null rather than values from an
        // earlier login. Because id is read before email, a response that has an id but no email
        // keeps the id and still goes on to log in.
        parent.welcomeActivity.facebookEmail = null;
        parent.welcomeActivity.facebookUid = null;
        try {

            parent.welcomeActivity.facebookUid = object.getString("id");
            parent.welcomeActivity.facebookEmail = object.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (parent.welcomeActivity.facebookUid != null) {
            Bundle loginArgs = new Bundle();
            loginArgs.putString("access_token", parent.welcomeActivity.facebookAccessToken);
            loginArgs.putString("userid", parent.welcomeActivity.facebookUid);
            loginArgs.putString("appid", parent.welcomeActivity.getString(R.string.app_id));
            // The activity context must implement BaseBundleTask.TaskCallback, or this cast throws
            // ClassCastException.
            FacebookLoginTask task = new FacebookLoginTask(parent.welcomeActivity.context, (BaseBundleTask.TaskCallback) parent.welcomeActivity.context);

            // The task fragment is created on demand; if it is still null afterwards, the task is
            // not run and no error is shown.
            if(parent.welcomeActivity.taskFragment == null){
                parent.welcomeActivity.ensureTaskFragment();
            }

            if(parent.welcomeActivity.taskFragment != null) {
                parent.welcomeActivity.taskFragment.executeTask(loginArgs, task);
            }
        } else {
            AppUtils.showErrorDialog("Cannot retrieve Facebook UID", parent.welcomeActivity.context);
            LoginManager.getInstance().logOut();
        }
    }
}
