/*
 * Asks for a single location fix. It prefers the network provider over GPS, registers a listener
 * that removes itself on the first update, and then hands that location to the caller's callback.
 * When neither provider is enabled, it returns without ever calling the callback.
 */
package com.c.a.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class LocationFetcher {
    private Context context;

    public LocationFetcher(Context context) {
        this.context = context;
    }

    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    @SuppressLint("MissingPermission")
    public void requestOnce(final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);


        String locationProvider = null;

        List<String> providers = locationManager.getProviders(true);

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            return;
        }

        // Updates are requested with a minimum interval of 1000 ms and a minimum distance of 1 m.
        // Since no Looper is passed, they are delivered on the calling thread's Looper.
        locationManager.requestLocationUpdates(locationProvider, 1000, 1,
                new LocationListener() {

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }

                    @Override
                    public void onLocationChanged(Location loc) {
                        // The listener is unregistered before the callback runs, so later updates
                        // aren't forwarded.
                        locationManager.removeUpdates(this);
                        callback.onLocationChanged(loc);
                    }
                });
    }
}
