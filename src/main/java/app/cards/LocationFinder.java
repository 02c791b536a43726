package app.cards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Finds the device's position and hands each better fix to its callback: through Google Play
 * services (PlayLocationProvider, one reading) where they are present, else through the
 * platform's location providers until stopUpdates().
 */
public class LocationFinder implements LocationListener {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final long UPDATE_INTERVAL_MS = 10000;

    public interface LocationCallback {
        void onLocation(double lat, double lng);
    }

    private final Context context;
    private final LocationCallback callback;
    private Location bestLocation;
    private GoogleApiClient client;
    private LocationManager locationManager;

    public LocationFinder(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void startLocating() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            PlayLocationProvider provider = new PlayLocationProvider(this, context);
            client = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(provider)
                    .addOnConnectionFailedListener(provider)
                    .build();
            provider.setClient(client);
            provider.setMode((short) 0);
            client.connect();
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        for (String name : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(name)) {
                continue;
            }
            Location last = locationManager.getLastKnownLocation(name);
            if (last != null) {
                onLocationChanged(last);
            }
            locationManager.requestLocationUpdates(name, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
        }
    }

    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (client != null && (client.isConnected() || client.isConnecting())) {
            client.disconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isBetterLocation(location, bestLocation)) {
            bestLocation = location;
            callback.onLocation(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Whether {@code location} should replace {@code currentBest}: a fix more than two minutes
     * newer always does, one more than two minutes older never; otherwise the more accurate wins,
     * and a newer fix of equal accuracy, or a newer one not much less accurate from the same
     * provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBest.getTime();
        boolean significantlyNewer = timeDelta > TWO_MINUTES;
        boolean significantlyOlder = timeDelta < -TWO_MINUTES;
        boolean newer = timeDelta > 0;
        if (significantlyNewer) {
            return true;
        } else if (significantlyOlder) {
            return false;
        }
        int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
        boolean lessAccurate = accuracyDelta > 0;
        boolean moreAccurate = accuracyDelta < 0;
        boolean significantlyLessAccurate = accuracyDelta > 200;
        boolean sameProvider = location.getProvider() == null
                ? currentBest.getProvider() == null
                : location.getProvider().equals(currentBest.getProvider());
        if (moreAccurate) {
            return true;
        } else if (newer && !lessAccurate) {
            return true;
        } else if (newer && !significantlyLessAccurate && sameProvider) {
            return true;
        }
        return false;
    }
}
