/*
 * Stand-in for Google Play services, which needs the Google Play services app and Google's servers that
 * these machines lack. Only the members the app calls; nothing is drawn.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

/** Location updates from the platform's LocationManager, GPS and network providers. */
public class FusedLocationProviderApi {
    private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * Unlike the library call, which returns a PendingResult, this stub returns nothing; with
     * location permission denied it registers nothing and returns quietly rather than throwing
     * SecurityException.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener platform = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            public void onProviderEnabled(String provider) {
            }
            public void onProviderDisabled(String provider) {
            }
        };
        removeLocationUpdates(client, listener);
        listeners.put(listener, platform);
        try {
            for (String provider : lm.getProviders(true)) {
                lm.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, platform, Looper.getMainLooper());
            }
        } catch (SecurityException e) {}
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform = listeners.remove(listener);
        if (platform != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platform);
        }
    }
}
