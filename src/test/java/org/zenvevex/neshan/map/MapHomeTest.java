/*
 * Exercises the main map screen with Robolectric shadows that feed it GPS fixes, orientation
 * sensor events and lost-network callbacks, while StandInServer records tile requests. Each test
 * starts the app through startApp from the MapTest base, acts on a real button, service or data
 * source, then checks the MapView's focus, zoom, tilt, rotation or layers. fix is shared by the
 * locate-me steps, while baseMap and countNonTile inspect the tile layers before and after the
 * style switch. The back-press test starts the screen ten times, so the share prompt on the tenth
 * exit depends on a count kept outside any single activity.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.layers.Layer;
import com.carto.layers.TileLayer;
import com.carto.vectorelements.VectorElement;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.ShareAppActivity;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.traffic.tehran.R;

import standin.StandInServer;

/** The map home screen: base map and style, locate me, compass, zoom, connection state, update banner, leaving. */
public class MapHomeTest extends MapTest {

    /** A GPS fix a second after the last one. */
    private static void fix(LocationManager locationManager, double lat, double lng) {
        // Advancing the clock one second first gives each fix a later wall time and
        // elapsed-realtime stamp than the previous one, so successive fixes never share a
        // timestamp.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, because Location
        // consumers may compare either one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void locateMeCentresTheMapOnTheUserAndTheGpsButtonBringsItBack() {
        // Permission and an enabled GPS provider are set before startApp, so they are already in
        // place when the screen asks for location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity2 main = startApp();
        MapView map = main.getMapView();

        fix(locationManager, 35.6892, 51.3890);
        // MapPos takes longitude first: the fix at latitude 35.6892, longitude 51.3890 becomes
        // MapPos(51.3890, 35.6892) before it is projected into map coordinates.
        MapPos me = MapView.PROJECTION.fromWgs84(new MapPos(51.3890, 35.6892));
        assertEquals(me.getX(), map.getFocusPos().getX(), 0.01);
        assertEquals(me.getY(), map.getFocusPos().getY(), 0.01);
        // The first fix must also set the zoom to 16, not just centre the map.
        assertEquals(16, map.getZoom(), 0.01);
        VectorElement marker = main.getFloatMapFragment().markerOverlay.marker;
        assertTrue(marker.isVisible());
        assertEquals(me.getX(), marker.getGeometry().getCenterPos().getX(), 0.01);

        // Later fixes only move the marker; after the user moves the map, the GPS button brings it back to them.
        map.setFocusPos(MapView.PROJECTION.fromWgs84(new MapPos(51.40, 35.70)), 0);
        fix(locationManager, 35.6900, 51.3900);
        MapPos moved = MapView.PROJECTION.fromWgs84(new MapPos(51.3900, 35.6900));
        assertEquals(moved.getX(), marker.getGeometry().getCenterPos().getX(), 0.01);
        // A gap of more than 100 projected units between the focus and the new fix shows the map
        // stayed where the user put it at (51.40, 35.70) instead of following.
        assertTrue(Math.abs(map.getFocusPos().getX() - moved.getX()) > 100);
        // After the GPS button is pressed, the next fix recentres the map on the user.
        main.findViewById(R.id.ibGPS).performClick();
        fix(locationManager, 35.6901, 51.3901);
        MapPos now = MapView.PROJECTION.fromWgs84(new MapPos(51.3901, 35.6901));
        assertEquals(now.getX(), map.getFocusPos().getX(), 0.01);
        assertEquals(now.getY(), map.getFocusPos().getY(), 0.01);
    }

    @Test
    public void zoomButtonsAndTheCompassTurnTheMap() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        MainActivity2 main = startApp();
        MapView map = main.getMapView();
        float zoom = map.getZoom();

        main.findViewById(R.id.ibZoomIn).performClick();
        // One zoom-in step adds 1.5 levels, and zoom-out takes the same 1.5 away, so the second
        // check compares against the starting zoom.
        assertEquals(zoom + 1.5f, map.getZoom(), 0.01);
        main.findViewById(R.id.ibZoomOut).performClick();
        assertEquals(zoom, map.getZoom(), 0.01);

        // The compass tilts the map and, once tilted, turns it with the phone's heading.
        main.findViewById(R.id.ibCompass).performClick();
        // The first compass press tilts the map to 50 degrees.
        assertEquals(50, map.getTilt(), 0.01);
        // Idles 700 ms so the tilt step has finished before the sensor events are sent.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Two headings, 90 and then 92, are sent; the expected rotation of -91 is minus the mean
        // of the two.
        for (float heading : new float[]{90, 92})
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{heading, 0, 0}).build());
        assertEquals(-91, map.getMapRotation(), 0.01);
        // The compass button turns by the same angle as the map.
        assertEquals(-91, main.findViewById(R.id.ibCompass).getRotation(), 0.01);

        // A second press flattens the map and turns it back north.
        main.findViewById(R.id.ibCompass).performClick();
        // 90 is the untilted view, and the rotation returns to 0 (north).
        assertEquals(90, map.getTilt(), 0.01);
        assertEquals(0, map.getMapRotation(), 0.01);
    }

    /** The visible tile layer of the base map. */
    private static TileLayer baseMap(MapView map) {
        // Returns the first visible TileLayer in layer order, or null while none is visible, as
        // before the base map is added.
        for (int i = 0; i < map.getLayers().count(); i++) {
            Layer layer = map.getLayers().get(i);
            if (layer instanceof TileLayer && layer.isVisible())
                return (TileLayer) layer;
        }
        return null;
    }

    @Test
    public void theBaseMapLoadsItsTilesAndTheRightMenuSwitchesItsStyle() {
        MainActivity2 main = startApp();
        MapView map = main.getMapView();
        waitFor(() -> baseMap(map) != null);
        // Clears earlier requests so the count below covers only this one tile load.
        StandInServer.clearReceived();
        // The renderer asks the base map for a tile of the screen's centre.
        TileLayer day = baseMap(map);
        // The tile at x 5285, y 3245, zoom 13, frame 0 is loaded directly through the data source;
        // the request path puts the zoom first, then x, then y.
        assertTrue(day.getDataSource().loadTile(new MapTile(5285, 3245, 13, 0)) != null);
        // Exactly one recorded request shows that the load reached the server and was made once.
        assertEquals(1, StandInServer.received("v4.traffic-map.example", "/tiles/13/5285/3245.png").size());

        main.findViewById(R.id.vRightMenu).performClick();
        // Finds the row by its title; if no row is titled Night map, night stays null and the
        // click below throws.
        View night = null;
        for (View row : main.getRightDrawerFragment().menuViews)
            if ("Night map".contentEquals(((TextView) row.findViewById(R.id.tvTitle)).getText()))
                night = row;
        night.performClick();
        // The identity check against the day layer requires the style switch to put a different
        // tile layer object in place.
        waitFor(() -> baseMap(map) != null && baseMap(map) != day);
        // Total layers minus non-tile layers must leave exactly one tile layer, so the day layer
        // was removed, not just covered by the new one.
        assertEquals(1, map.getLayers().getAll().size() - countNonTile(map));
        assertTrue(baseMap(map).getDataSource().loadTile(new MapTile(5285, 3245, 13, 0)) != null);
        // The dark style requests the same tile under an extra dark path segment.
        assertEquals(1, StandInServer.received("v4.traffic-map.example", "/tiles/dark/13/5285/3245.png").size());
    }

    private static int countNonTile(MapView map) {
        int n = 0;
        for (int i = 0; i < map.getLayers().count(); i++)
            if (!(map.getLayers().get(i) instanceof TileLayer)) n++;
        return n;
    }

    @Test
    public void theConnectionButtonFollowsThePingAndTheNetwork() {
        MainActivity2 main = startApp();
        View status = main.findViewById(R.id.ibConnectionStatus);
        // No answer from the server yet: five seconds after start the map shows it is offline.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, status.getVisibility());

        // The ping service the screen started reaches the server, and its broadcast clears the button.
        runStartedPing();
        waitFor(() -> status.getVisibility() == View.GONE);

        // The phone loses its network.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told that the active network is lost, as the system
        // would report a disconnect.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(connectivity.getActiveNetwork());
        // Runs the posted UI update before the visibility check.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void aDownloadedUpdateShowsTheBannerThatOpensTheInstaller() {
        // The update check (its alarm's intent) finds a newer version at the update server and downloads it.
        Robolectric.buildIntentService(AutoUpdateService.class, new Intent(RuntimeEnvironment.getApplication(), AutoUpdateService.class))
                .create().handleIntent();
        // The update service stores the downloaded file's location under address in the UPDATE
        // preferences; waiting here makes sure it is stored before startApp.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("UPDATE", 0).getString("address", null) != null);

        MainActivity2 main = startApp();
        waitFor(() -> main.findViewById(R.id.vUpdate).getVisibility() == View.VISIBLE);
        assertTrue(texts(main.findViewById(R.id.vUpdate)).contains("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc"));
        main.findViewById(R.id.vUpdate).performClick();
        // The banner's click must start a VIEW intent with the Android package-archive MIME type,
        // which opens the installer.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void twoBackPressesLeaveAndEveryTenthExitAsksToShare() {
        // Each pass starts a new main screen, so the app has to keep the exit count somewhere that
        // outlives the activity for the tenth exit to behave differently.
        for (int exit = 1; exit <= 10; exit++) {
            MainActivity2 main = startApp();
            // The first back press only keeps the screen open; the second one finishes it.
            main.onBackPressed();
            assertFalse(main.isFinishing());
            main.onBackPressed();
            assertTrue(main.isFinishing());
            Intent next = shadowOf(main).getNextStartedActivity();
            // Exits 1 to 9 start nothing; exit 10 starts the share screen.
            if (exit < 10)
                assertNull(next);
            else
                assertEquals(ShareAppActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
