package app.cards;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Sign-out work that blocks, so it runs off the main thread: drops this install's Firebase
 * instance id and with it the push token registered for the account. The next sign-in registers
 * a new one (setShouldRenewFcm).
 */
class LogoutThread extends Thread {
    @Override
    public void run() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
