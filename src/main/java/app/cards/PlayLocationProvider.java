package app.cards;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import java.lang.reflect.InvocationTargetException;

/**
 * mode decides what onConnected does. 0 reads one location and then calls e() on the client; 1
 * calls gl.a with this object as the listener. Any other value does nothing. Set the mode and
 * client before the connection completes.
 */
public class PlayLocationProvider  implements s1.e_2.b_2, s1.e_2.c_2, q2.b_2 {

    private short mode = 0;

    private s1.e_2 client;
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

    public void setClient(s1.e_2 client) {
        this.client = client;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location location = null;
        if (mode == 0) {
            // checkSelfPermission returns 0 when a permission is granted. The read is skipped only
            // when neither fine nor coarse access is granted.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0 && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                return;
            }
            s1.e_2 cl = this.client;
            n2.f_2 locationClient = q2.c_2.a(cl);
            Context clientContext = cl.h();
            String attributionTag;
            // the attribution tag is read by reflection, only from API 30 on
            if (Build.VERSION.SDK_INT >= 30 && clientContext != null) {
                try {
                    attributionTag = (String) Context.class.getMethod("getAttributionTag").invoke(clientContext);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // Any reflection failure falls back to a null tag.
                    attributionTag = null;
                }
            } else {
                attributionTag = null;
            }
            try {
                location = locationClient.e0(attributionTag);
            } catch (Exception e) {
                // location stays null
            }

            if (location != null) {
                Log.e("", "Google play location! " + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
                // The callback fires only when isBetterLocation accepts the new reading against
                // lastLocation. clearLastLocation drops the reference used for that comparison.
                if (LocationFinder.isBetterLocation(location, this.lastLocation)) {
                    this.lastLocation = location;
                    callback.onLocationChanged(location);
                }
            } else {
                Log.e("", "Google play location not available!");
            }
            // Reached whether or not a location was found.
            this.client.e();
        } else if (mode == 1) {
            q2.a_2 fl = q2.c_2.b;
            s1.e_2 cl = this.client;
            n2.w_2 gl = (n2.w_2) fl;
            gl.a(cl, null, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("location service", "Susspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("location service", "Connection failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("", "Google play update location!");
        callback.onLocationChanged(location);
    }

}
