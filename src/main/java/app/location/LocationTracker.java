/*
 * Collects position fixes from the device's enabled location providers, keeps the best one by age
 * and accuracy, and hands in-bounds positions to registered filters. requestLocation cancels
 * earlier requests, registers one reused listener per provider for continuous updates, and seeds
 * the state with a recent cached fix. Every fix, live or cached, goes through handleLocation. That
 * method projects the fix to map coordinates and clears lastPosition when the fix falls outside
 * the default bounds; otherwise it offers the fix to each filter and drops those that accept. A
 * single shared instance is kept in a static field until release.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.carto.core.MapPos;
import com.carto.projections.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.constants.MapConfig;

public class LocationTracker {

    /**
     * Created by the first getInstance call; any context and projection passed afterwards are
     * ignored until release clears it.
     */
    public static LocationTracker instance = null;
    public final Context context;
    public final ArrayList<LocationFilter> listeners = new ArrayList<>();
    public final LocationManager locationManager;
    public final Projection projection;
    /**
     * Holds one listener per provider name, so stopUpdates can unregister exactly what
     * requestFromProvider registered.
     */
    public final Map<String, LocationListener> providerListeners = new HashMap<>();
    public MapPos lastPosition;
    public Location lastLocation;
    /**
     * Set when a better fix lands outside the default bounds; cleared only when requestLocation is
     * called with clearExceeded true.
     */
    public boolean outsideBounds;

    public LocationTracker(Context context, Projection projection) {
        this.context = context;
        this.projection = projection;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationTracker getInstance(Context context, Projection projection) {
        if (instance == null) {
            instance = new LocationTracker(context, projection);
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.stopUpdates();
        }
        instance = null;
    }

    public MapPos getLastPosition() {
        return lastPosition;
    }

    /**
     * Stores the coordinates as strings, which getSavedPosition reads back.
     */
    public final void saveLastLocation(Location location) {
        SharedPreferences.Editor editor = context.getSharedPreferences("LAST_USER_LOCATION", Context.MODE_PRIVATE).edit();
        editor.putString("lat", String.valueOf(location.getLatitude()));
        editor.putString("lng", String.valueOf(location.getLongitude()));
        editor.apply();
    }

    public synchronized void addListener(LocationFilter listener) {
        listeners.add(listener);
    }

    public synchronized boolean start() {
        return requestLocation(true);
    }

    /**
     * Unregisters each provider listener but keeps it in the map for reuse. When neither location
     * permission is granted on Android M or later, it returns before removing any listener.
     */
    public final void stopUpdates() {
        for (Map.Entry<String, LocationListener> entry : providerListeners.entrySet()) {
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                return;
            }
            locationManager.removeUpdates(entry.getValue());
        }
    }

    public boolean restart() {
        return start();
    }

    /**
     * With getSingle, one fix is requested; otherwise continuous updates are requested at most
     * every 10 ms and 10 m apart. Returns true only when the request was placed: a disabled
     * provider, a missing permission or any thrown error gives false.
     */
    public final boolean requestFromProvider(boolean getSingle, String provider) {
        try {
            if (locationManager.isProviderEnabled(provider)) {
                if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        ) {
                    return false;
                }
                if (getSingle) {
                    locationManager.requestSingleUpdate(provider, getProviderListener(provider), null);
                } else {
                    locationManager.requestLocationUpdates(provider, 10, 10.0f, getProviderListener(provider));
                }
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            return false;
        }
    }

    public final LocationListener getProviderListener(String provider) {
        LocationListener listener = providerListeners.get(provider);
        if (listener == null) {
            listener = new ProviderListener();
            providerListeners.put(provider, listener);
        }

        return listener;
    }

    /**
     * Returns false when no provider is enabled or when the only one is the passive provider, so
     * [passive] gives false and [gps, passive] gives true. The results of the per-provider
     * requests do not affect it.
     */
    public final synchronized boolean requestLocation(boolean clearExceeded) {
        stopUpdates();
        if (clearExceeded) {
            outsideBounds = false;
        }

        List<String> providers = locationManager.getProviders(true);

        for (String providerId : providers) {
            requestFromProvider(false, providerId);
        }
        useLastKnownLocation(providers);

        return providers.size() != 0 && (providers.size() != 1 || !providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
    }

    /**
     * Considers only cached fixes newer than one minute, picks the best with isBetterLocation,
     * then both handles and persists it.
     */
    public final void useLastKnownLocation(List<String> providers) {
        if (locationManager == null) return;

        Location lastLocation = null;
        for (String providerId : providers) {
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                return;
            }

            Location location = locationManager.getLastKnownLocation(providerId);
            if (location != null && location.getTime() > System.currentTimeMillis() - 60000 && (lastLocation == null || isBetterLocation(location, lastLocation))) {
                lastLocation = location;
            }
        }

        if (lastLocation != null) {
            handleLocation(lastLocation);
            saveLastLocation(lastLocation);
        }
    }

    public final synchronized void handleLocation(Location location) {
        if (location == null) return;
        // Drops fixes whose latitude plus longitude is under 0.1, which includes a 0,0 fix.
        if (location.getLatitude() + location.getLongitude() < 0.1) return;

        // Determine whether new location is better than current best estimate
        if (!isBetterLocation(location, this.lastLocation)) {
            return;
        }
        // The fix is kept as the best estimate even when it falls outside the bounds below, so
        // later fixes are compared against it.
        this.lastLocation = location;

        MapPos position = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
        if (!MapConfig.defaultBounds.getBounds().contains(position)) {
            if (!outsideBounds) {
                outsideBounds = true;
            }
            // An out-of-bounds fix clears lastPosition and notifies no filter.
            this.lastPosition = null;
            return;
        }
        this.lastPosition = position;
        // Accepting filters are collected and removed after the loop, because removing from
        // listeners while iterating it would throw ConcurrentModificationException.
        ArrayList<LocationFilter> finished = new ArrayList<>();
        for (LocationFilter listener : listeners) {
            if (listener.accept(location, this.lastPosition)) {
                finished.add(listener);
            }
        }

        for (LocationFilter filter : finished) {
            removeListener(filter);
        }
    }

    public static void notifyLocation(LocationTracker tracker, Location location) {
        tracker.handleLocation(location);
    }

    public static boolean enableProvider(LocationTracker tracker, boolean activate, String provider) {
        return tracker.requestFromProvider(activate, provider);
    }

    /**
     * Lower accuracy values are better, and equal accuracy counts as more accurate, so within
     * three minutes an equally accurate fix wins even if it is older. For example, a fix 30 s
     * newer with accuracy 50 against 20 gives a delta of 30. It is not more accurate, and since 30
     * is not above 200 it wins only if it comes from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 180000;
        boolean isSignificantlyOlder = timeDelta < -180000;
        boolean isNewer = timeDelta >= 0;

        // If it's been more than three minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than three minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta >= 0;
        boolean isMoreAccurate = accuracyDelta <= 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = sameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return  isMoreAccurate ||
                (isNewer && !isLessAccurate) ||
                (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }

    /**
     * Provider names are compared ignoring case.
     */
    public static boolean sameProvider(String provider1, String provider2) {
        return provider1.toLowerCase().compareTo(provider2.toLowerCase()) == 0;
    }

    /**
     * Reads the coordinates saved by saveLastLocation and projects them; returns null when either
     * value is missing or cannot be parsed.
     */
    public MapPos getSavedPosition() {
        SharedPreferences editor = context.getSharedPreferences("LAST_USER_LOCATION", Context.MODE_PRIVATE);
        String lastLongitude = editor.getString("lng", null);
        String lastLatitude = editor.getString("lat", null);
        MapPos lastMapPos = null;
        if (lastLatitude != null && lastLongitude != null) {
            try {
                lastMapPos = projection.fromWgs84(new MapPos(Double.valueOf(lastLongitude), Double.valueOf(lastLatitude)));
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        return lastMapPos;
    }

    public synchronized void removeListener(LocationFilter listener) {
        listeners.remove(listener);
    }


    public interface LocationFilter {
        boolean accept(Location pos, MapPos mapPos);
    }

    /**
     * Routes every fix into handleLocation and, when a provider is enabled again, requests
     * continuous updates from it.
     */
    public class ProviderListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            notifyLocation(LocationTracker.this, location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            enableProvider(LocationTracker.this, false, provider);
        }

        @Override
        public void onStatusChanged(String provider, int i, Bundle bundle) {
        }
    }
}
