/*
 * Starts the app with one GPS fix at a given point. startAppAt grants fine location and enables
 * the GPS provider before startApp, so the app finds GPS usable at start-up, and sends the fix
 * only after the app is running.
 */
package org.zenvevex.neshan.search;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;

/** Opens the app with the device standing at a place (the first fix centres the map on it). */
abstract class SearchAppTest extends AppTest {

    /**
     * Longitude comes before latitude here, the reverse of GeoPoint in the older-screen tests.
     */
    MainActivity2 startAppAt(double lon, double lat) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity2 main = startApp();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        idle(300);
        return main;
    }
}
