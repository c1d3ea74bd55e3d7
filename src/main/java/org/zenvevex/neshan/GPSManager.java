package org.zenvevex.neshan;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.zenvevex.core.GeoPoint;

/**
 * Follows the device's location (GPS and network). A fix inside the map's area becomes the current
 * point and is handed to the OnGPSFixed listener; a fix outside it leaves no point and marks the
 * position out of range.
 */
public class GPSManager {
    private static GPSManager instance = null;
    private final LocationManager locationManager;
    private OnGPSFixed onGpsFixed;
    private GeoPoint point;
    private boolean outOfRange = false;

    /**
     * Fixes from both providers go to this one listener; the latest fix of either wins.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
            // A fix outside the map's box clears the last point, so getPoint never returns a
            // position older than the latest fix.
            outOfRange = !Factory.getInstance(null).getConfig().getMapBoundingBox().contains(p);
            point = outOfRange ? null : p;
            // Out-of-range fixes reach no listener; callers learn of them only through
            // isOutOfRange.
            if (point != null && onGpsFixed != null)
                onGpsFixed.onLocationChanged(location, p);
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
    };

    private GPSManager(Context context) {
        // Application context, so the static instance does not hold an activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        requestUpdates();
    }

    public static GPSManager getInstance(Context context) {
        if (instance == null)
            instance = new GPSManager(context);
        return instance;
    }

    /**
     * After shutdown the next getInstance builds a new manager and registers again.
     */
    public static void shutdown() {
        if (instance != null)
            instance.locationManager.removeUpdates(instance.listener);
        instance = null;
    }

    private void requestUpdates() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // At most every 5 s and 5 m per provider. A missing permission or provider is
                // skipped so the other provider still registers.
                locationManager.requestLocationUpdates(provider, 5000, 5, listener);
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /** Asks for a new fix: the listener starts again. */
    public void relocate() {
        // Removed first so the listener is not registered twice.
        locationManager.removeUpdates(listener);
        requestUpdates();
    }

    public void setOnGpsFixed(OnGPSFixed onGpsFixed) {
        this.onGpsFixed = onGpsFixed;
    }

    /** The last fix inside the map's area; null when there is none. */
    public GeoPoint getPoint() {
        return point;
    }

    public boolean isOutOfRange() {
        return outOfRange;
    }
}
