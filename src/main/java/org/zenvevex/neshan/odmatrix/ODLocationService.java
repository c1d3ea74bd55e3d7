/*
 * Tracks the device position in a started service and turns it into stop events.
 * startLocationService starts it, and onStartCommand registers the GPS and network providers for a
 * fix about once a minute. Each fix goes to onLocationChanged, which saves it in the PREFS file
 * and feeds detectStop. detectStop keeps its state in four fields across fixes, so it relies on
 * fixes arriving in time order through one instance. getLastKnownLocation is static and reads the
 * saved fix without the service running.
 */
package org.zenvevex.neshan.odmatrix;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.carto.core.MapPos;

import app.travel.TravelStateStore;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;

/**
 * Background position tracking for trips (origin/destination). It keeps the last fix for callers
 * that need a position without a map (where-is replies), and when the user stays in one place for
 * a while after travelling, it asks StopDetectedApproveNotification (extras X, Y in EPSG:3857) to
 * offer reviewing the places there, unless that prompt is postponed (TravelStateStore).
 */
public class ODLocationService extends Service implements LocationListener {
    /**
     * These are the keys written in onLocationChanged and read in getLastKnownLocation: provider,
     * lat, lng, accuracy and time. Latitude and longitude are stored as strings because
     * SharedPreferences has no double type and a float would lose precision.
     */
    public static final String PREFS = "OD_LOCATION";
    // Fixes at most this often
    public static final long MIN_TIME_MS = 60 * 1000;
    // A stop: staying within STOP_RADIUS_M for STOP_DURATION_MS, after moving at least
    // TRIP_DISTANCE_M away from the previous stop
    public static final float STOP_RADIUS_M = 100;
    public static final long STOP_DURATION_MS = 5 * 60 * 1000;
    public static final float TRIP_DISTANCE_M = 300;

    public LocationManager locationManager;
    /**
     * The first fix of the current stay; every later fix within STOP_RADIUS_M of it extends the
     * stay.
     */
    public Location stopAnchor;
    /**
     * The anchor of the last reported stop. It is null until one is reported, which makes the
     * first fix count as travel.
     */
    public Location lastStop;
    public boolean travelled = false;
    public boolean stopReported = false;

    public static void startLocationService(Context context) {
        try {
            context.startService(new Intent(context, ODLocationService.class));
        } catch (Exception e) {
            // Starting a background service is refused while the app is in the background.
            e.printStackTrace();
        }
    }

    /**
     * The last fix this service saved, else the newest fix any provider still holds, else null.
     */
    public static Location getLastKnownLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A saved fix is returned whatever its age and without any permission check. Only the
        // "time" key is tested; the other keys fall back to their defaults.
        if (prefs.contains("time")) {
            Location location = new Location(prefs.getString("provider", LocationManager.GPS_PROVIDER));
            location.setLatitude(Double.parseDouble(prefs.getString("lat", "0")));
            location.setLongitude(Double.parseDouble(prefs.getString("lng", "0")));
            location.setAccuracy(prefs.getFloat("accuracy", 0));
            location.setTime(prefs.getLong("time", 0));
            return location;
        }
        if (!hasLocationPermission(context)) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        // Only enabled providers are asked. The fix with the latest time wins, and a provider that
        // throws is skipped.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return best;
    }

    public static boolean hasLocationPermission(Context context) {
        // Before Android 6.0, location permissions are granted at install, so there is no runtime
        // check to make.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestUpdates();
        // START_STICKY asks the system to restart the service after it is killed, which calls
        // onStartCommand again and re-registers the providers.
        return START_STICKY;
    }

    public final void requestUpdates() {
        if (locationManager == null || !hasLocationPermission(this)) return;
        // Clearing earlier registrations first keeps a repeated start command from leaving
        // duplicate requests.
        locationManager.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers the device lacks are skipped, and an exception on one provider still
                // lets the other register.
                if (locationManager.getAllProviders().contains(provider)) {
                    // No distance filter: fixes must keep arriving while the user stays still
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through startService.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        // The fix is saved before detectStop runs, so every fix, stop or not, becomes the last
        // known location.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("provider", location.getProvider())
                .putString("lat", String.valueOf(location.getLatitude()))
                .putString("lng", String.valueOf(location.getLongitude()))
                .putFloat("accuracy", location.getAccuracy())
                .putLong("time", location.getTime())
                .apply();
        detectStop(location);
    }

    public final void detectStop(Location location) {
        // travelled is set before the radius test, so even the fix that starts a new stay can mark
        // the trip. It stays set until a stop is reported.
        if (lastStop == null || lastStop.distanceTo(location) > TRIP_DISTANCE_M) {
            travelled = true;
        }
        // Distance is measured to the anchor, not to the previous fix, so slow drift beyond
        // STOP_RADIUS_M starts a new stay.
        if (stopAnchor == null || stopAnchor.distanceTo(location) > STOP_RADIUS_M) {
            // Moving: a possible stop starts here
            stopAnchor = location;
            stopReported = false;
            return;
        }
        // Duration comes from the fixes' own timestamps. Example: the anchor is at time 0 and
        // fixes arrive each minute within 100 m. The fix stamped 300000 ms meets STOP_DURATION_MS
        // and is reported, provided some fix since the last stop lay more than 300 m from that
        // stop.
        if (!stopReported && travelled && location.getTime() - stopAnchor.getTime() >= STOP_DURATION_MS) {
            stopReported = true;
            travelled = false;
            lastStop = stopAnchor;
            // A postponed prompt still marks the stop reported and clears travelled, so this stop
            // is not offered again once the postponement ends.
            if (System.currentTimeMillis() >= TravelStateStore.getInstance(this).getDismissApproveTime()) {
                // fromWgs84 takes longitude as x and latitude as y; the projected result is what
                // goes into the extras.
                MapPos pos = MapView.PROJECTION.fromWgs84(new MapPos(stopAnchor.getLongitude(), stopAnchor.getLatitude()));
                Intent intent = new Intent(this, StopDetectedApproveNotification.class);
                intent.putExtra("X", pos.getX());
                intent.putExtra("Y", pos.getY());
                // The explicit intent targets the notification receiver class inside this app.
                sendBroadcast(intent);
            }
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
}
