package org.zenvevex.neshan.routing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * The Android host's part that Robolectric leaves to the test: it runs the services the app starts (of the given
 * classes), stops them when the app or the service itself stops them, and keeps ActivityManager's running services
 * to match (a service counts as running from the moment it is asked for); it feeds location fixes.
 */
public final class Host {
    /**
     * There is one controller per service class, keyed by class name, so a repeated start reaches
     * the same instance. The map keeps start order, and sync lists services in that order.
     */
    private static final Map<String, ServiceController<? extends Service>> LIVE = new LinkedHashMap<>();
    /**
     * This counts the started-service intents already handled, and is the index of the next one in
     * getAllStartedServices.
     */
    private static int taken;
    /**
     * A different application object means a new test, and with it a fresh start for the state
     * above.
     */
    private static Context app;

    private Host() {
    }

    /** The state above belongs to one test's application. */
    private static void forApp() {
        // The statics outlive a test, but each test gets its own application. Without this reset,
        // one test's services would leak into the next.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            LIVE.clear();
            taken = 0;
        }
    }

    /** ActivityManager's running services: those started and not yet stopped, run or not yet run. */
    private static void sync() {
        forApp();
        // Services already run come first. Those started but not yet handled are added after them,
        // and the set drops duplicates.
        Set<String> names = new LinkedHashSet<>(LIVE.keySet());
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Math.min keeps subList in range when taken exceeds the list's size.
        for (Intent i : started.subList(Math.min(taken, started.size()), started.size()))
            names.add(i.getComponent().getClassName());
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            list.add(info);
        }
        // This replaces the whole list each time, so a stopped service drops out.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** Keeps the running services current while the activity's screens come up (they ask as they start). */
    public static void watch(FragmentActivity activity) {
        // true also watches fragments nested in other fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                sync();
            }
        }, true);
    }

    /** Does what the host does with the services the app started or stopped since the last call. */
    @SuppressWarnings("unchecked")
    public static void services(Class<?>... run) {
        forApp();
        Intent stop;
        // Stops are applied before new starts, so a service stopped and then started again is
        // rebuilt fresh.
        while ((stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            destroy(stop.getComponent().getClassName());
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // taken advances past every intent, run or skipped, so each start is handled once. A
        // skipped service drops out of the running list after this pass.
        for (; taken < started.size(); taken++) {
            Intent intent = started.get(taken);
            String name = intent.getComponent().getClassName();
            if (Arrays.stream(run).noneMatch(c -> c.getName().equals(name)))
                continue;
            ServiceController<? extends Service> c = LIVE.get(name);
            try {
                // The service is created only on its first start. Later starts go to
                // onStartCommand of the same instance.
                if (c == null)
                    LIVE.put(name, c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Start ids run 1, 2, 3 and so on, counting every start, flags 0.
            c.withIntent(intent).startCommand(0, taken + 1);
        }
        // The keys are copied because destroy removes entries from LIVE during the loop.
        for (String name : new ArrayList<>(LIVE.keySet()))
            if (((ShadowService) shadowOf(LIVE.get(name).get())).isStoppedBySelf())
                destroy(name);
        sync();
        // This runs the work the services posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static void destroy(String name) {
        // A name that isn't running is ignored, so a stop for a service never run here does
        // nothing.
        ServiceController<? extends Service> c = LIVE.remove(name);
        if (c != null)
            c.destroy();
    }

    /**
     * This returns the running instance of a service class, or null when it isn't running or has
     * been destroyed.
     */
    public static <T extends Service> T service(Class<T> c) {
        forApp();
        ServiceController<? extends Service> s = LIVE.get(c.getName());
        return s == null ? null : c.cast(s.get());
    }

    /** The device's GPS is on and the app may use it. */
    public static LocationManager gps() {
        Context app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are granted, so either check in the app passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** A GPS fix at lng/lat moving at the given speed (m/s) and bearing, two seconds after the previous one. */
    public static void fix(double lng, double lat, float speed, float bearing) {
        // Two seconds pass before each fix, which also runs any work that came due in that time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        // An accuracy of 5 m makes this a precise fix.
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        // Both timestamps are taken from the clock after the idle, so each fix is newer than the
        // last.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }
}
