/*
 * Checks which fix LocationFetcher.requestOnce delivers, using Robolectric's location shadow. With
 * the network provider on, only the first network fix is delivered and GPS fixes are ignored. With
 * only GPS on, the GPS fix is delivered. With both off, nothing is. fix simulates a location and
 * flushes the main looper, and requestWith sets the providers before starting a new fetcher.
 */
package com.c.a.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Provider names of delivered fixes, accumulated across every request in one test.
     */
    private final List<String> fixes = new ArrayList<>();

    @Before
    public void allowLocation() {
        // Both permissions are granted so the fetcher's location requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The master location switch. The per-provider switches are set in requestWith.
        locations.setLocationEnabled(true);
    }

    private void fix(String provider) {
        Location l = new Location(provider);
        l.setLatitude(34.26);
        l.setLongitude(117.18);
        locations.simulateLocation(l);
        // Listener callbacks run on the main looper, and idling delivers them before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void requestWith(boolean network, boolean gps) {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // Each call starts a new fetcher whose listener records the provider of the location it
        // receives.
        new LocationFetcher(app).requestOnce(loc -> fixes.add(loc.getProvider()));
    }

    @Test
    public void firstNetworkFixOnlyWhenNetworkIsOn() {
        requestWith(true, true);
        fix(LocationManager.GPS_PROVIDER);
        fix(LocationManager.NETWORK_PROVIDER);
        fix(LocationManager.NETWORK_PROVIDER);
        // The GPS fix was ignored, and the second network fix was not delivered because the
        // request is a one-shot.
        assertEquals("[network]", fixes.toString());
    }

    @Test
    public void gpsWithoutNetworkAndNothingWithoutEither() {
        requestWith(false, true);
        fix(LocationManager.GPS_PROVIDER);
        assertEquals("[gps]", fixes.toString());

        requestWith(false, false);
        // The earlier fetcher has already delivered its one fix, and the new one gets nothing with
        // both providers off.
        fix(LocationManager.GPS_PROVIDER);
        fix(LocationManager.NETWORK_PROVIDER);
        // Still only the GPS entry from the first request.
        assertEquals("[gps]", fixes.toString());
    }
}
