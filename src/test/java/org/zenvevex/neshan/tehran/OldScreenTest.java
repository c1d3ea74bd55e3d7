package org.zenvevex.neshan.tehran;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.android.maps.overlay.Overlay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.traffic.tehran.Config;
import org.zenvevex.map.traffic.tehran.MainActivity;
import org.zenvevex.map.utils.DeviceUuidFactory;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.ApplicationStorage;
import org.zenvevex.neshan.ConnectivityChecker;
import org.zenvevex.neshan.Factory;
import org.zenvevex.neshan.GPSManager;
import org.zenvevex.neshan.NeshanMapView;
import org.zenvevex.neshan.PhysicalKeyHaldler;
import org.zenvevex.neshan.traffic.tehran.R;

/** The older traffic screen, started by an explicit intent as Android would. */
public abstract class OldScreenTest extends AppTest {
    protected MainActivity main;
    protected NeshanMapView map;

    /** The older screens keep their state in static singletons: each test starts them as a new process does. */
    @Before
    public void newProcess() {
        // Each class listed here must keep its singleton in a static field named "instance", or
        // this reflective reset fails. Without the reset, a singleton from the previous test would
        // still hold that test's activity and state.
        for (Class<?> c : new Class<?>[]{Factory.class, Config.class, ConnectivityChecker.class, GPSManager.class,
                PhysicalKeyHaldler.class, DeviceUuidFactory.class, ApplicationStorage.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        // Factory also keeps its database in a separate static field, which a new process would
        // not have either.
        ReflectionHelpers.setStaticField(Factory.class, "db", null);
    }

    /** Opens the screen; with a network, Android's sticky connectivity broadcast reaches its connection checker. */
    protected MainActivity open(boolean network) {
        Context app = RuntimeEnvironment.getApplication();
        // The sticky broadcast is sent before the activity is built, so the receiver it registers
        // during setup gets the last sticky intent when it registers.
        if (network)
            app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // setup() takes the activity through create, start and resume, so its views exist before
        // the lookup below.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        map = main.findViewById(R.id.map);
        if (network)
            waitFor(() -> ConnectivityChecker.getInstance(null).isDataConnected());
        return main;
    }

    /** The overlay of that class on the map. */
    protected <T extends Overlay> T overlay(Class<T> type) {
        // If several overlays match, the first in the map's overlay order is returned.
        for (Overlay o : map.getOverlays())
            if (type.isInstance(o))
                return type.cast(o);
        throw new AssertionError("no " + type.getSimpleName() + " on the map");
    }

    /** A finger on the map at the point, lifted at once (a tap) or after the long-press time. */
    protected void touchMap(GeoPoint p, boolean longPress) {
        // This is the pixel position in the current view, so callers centre and zoom the map first
        // to keep the point on screen.
        Point at = map.getProjection().toPixels(p, null);
        // Both events share this down time, which marks them as one gesture.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        if (longPress)
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        // This runs what the lift posted, such as a tap handler opening a dialog.
        ShadowLooper.idleMainLooper();
    }
}
