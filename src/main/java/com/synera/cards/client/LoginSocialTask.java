package com.synera.cards.client;

import android.os.Bundle;

import app.task.FacebookLoginTask;

/**
 * Signs in with the Facebook profile that WelcomeActivity's callback collected (args "uid",
 * "socialtoken", "appid"). The login itself is FacebookLoginTask's, which reads these values as
 * "userid", "access_token" and "appid"; its result is tagged "loginfacebook".
 */
class LoginSocialTask extends FacebookLoginTask {

    LoginSocialTask(WelcomeActivity welcomeActivity) {
        super(welcomeActivity, welcomeActivity);
    }

    @Override
    protected Object doInBackground(Bundle[] params) {
        Bundle args = new Bundle();
        args.putString("userid", params[0].getString("uid"));
        args.putString("access_token", params[0].getString("socialtoken"));
        args.putString("appid", params[0].getString("appid"));
        return super.doInBackground(new Bundle[]{args});
    }
}
