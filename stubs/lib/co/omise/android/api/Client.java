// Stand-in for the Omise Android SDK (co.omise:omise-android). Omise is a card-payment service;
// this stand-in reaches no payment service, so every request answers unpaid: the listener's
// onRequestFailed, on the main thread, as the SDK delivers its answers.
package co.omise.android.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class Client {
    private final String publicKey;

    public Client(String publicKey) {
        this.publicKey = publicKey;
    }

    public <T> void send(final Request<T> request, final RequestListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFailed(new IOException("Card payments are not available ("
                        + request.getPath() + ", key " + publicKey + ")"));
            }
        });
    }
}
