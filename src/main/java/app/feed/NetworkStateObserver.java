/*
 * Singleton LiveData observer that only logs each NetworkState it receives; the private
 * constructor leaves INSTANCE as its one object.
 */
package app.feed;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.synera.cards.client.models.NetworkState;

public final class NetworkStateObserver implements Observer<NetworkState> {
    public static final NetworkStateObserver INSTANCE = new NetworkStateObserver();

    @Override
    public final void onChanged(final NetworkState networkState) {
        Log.d("network result", networkState.toString());
    }

    private NetworkStateObserver() {}
}
