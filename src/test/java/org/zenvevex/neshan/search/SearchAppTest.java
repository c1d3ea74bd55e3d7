package org.zenvevex.neshan.search;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;

import app.data.DatabaseHelper;
import app.location.LocationTracker;
import app.map.layer.LayerController;

/** Opens the app with the device standing at a place (the first fix centres the map on it). */
abstract class SearchAppTest extends AppTest {

    /**
     * Each test gets a fresh device, but the app's singletons outlive it in this JVM: drop the location tracker and
     * layer controller a previous test left bound to its screen, as closing that screen would have, and the database
     * it opened in its own data folder (so this device unpacks and indexes its own).
     */
    @Before
    public void closePreviousScreen() {
        LocationTracker.release();
        LayerController.resetInstance();
        DatabaseHelper.instance = null;
    }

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
        settle(300);
        return main;
    }

    /** Lets the app's timers, threads and tasks run for a while, handing their posts to the main thread. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }
}
