/*
 * Passes locations from the Google Play services fused location provider to a LocationFinder
 * callback, acting as connection and location listener for a GoogleApiClient given through
 * setClient. One-shot reads are filtered through LocationFinder.isBetterLocation against the last
 * fix delivered. Streamed updates reach the callback unfiltered. clearLastLocation drops the
 * stored fix used for that comparison.
 */
package app.cards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * mode decides what onConnected does. 0 reads one location and then disconnects the client; 1
 * requests location updates with this object as the listener. Any other value does nothing. Set the mode and
 * client before the connection completes.
 */
public class PlayLocationProvider  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private short mode = 0;

    private GoogleApiClient client;
    /**
     * Set only by one-shot reads; streamed updates leave it unchanged.
     */
    private Location lastLocation;
    private LocationFinder callback;
    private Context context;

    public PlayLocationProvider(LocationFinder callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void clearLastLocation(){
        this.lastLocation = null;
    }

    public void setClient(GoogleApiClient client) {
        this.client = client;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location location = null;
        if (mode == 0) {
            // With neither fine nor coarse location permission granted, the client is disconnected
            // and nothing is delivered.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                this.client.disconnect();
                return;
            }
            try {
                location = LocationServices.FusedLocationApi.getLastLocation(this.client);
            } catch (Exception e) {
                // location stays null
            }

            if (location != null) {
                Log.e("", "Google play location! " + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
                // A fix that isn't better than the stored one is neither stored nor delivered.
                if (LocationFinder.isBetterLocation(location, this.lastLocation)) {
                    this.lastLocation = location;
                    callback.onLocationChanged(location);
                }
            } else {
                Log.e("", "Google play location not available!");
            }
            // The client is disconnected after each one-shot read, whether or not a location
            // arrived.
            this.client.disconnect();
        } else if (mode == 1) {
            // Uses a default LocationRequest. The client stays connected and each update arrives
            // in onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(this.client, LocationRequest.create(), this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged; the callback is not told.
        Log.e("location service", "Susspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("location service", "Connection failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("", "Google play update location!");
        // Each update goes to the callback as is, without the isBetterLocation check.
        callback.onLocationChanged(location);
    }

}
