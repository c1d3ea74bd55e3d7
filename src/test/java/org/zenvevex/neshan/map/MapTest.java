package org.zenvevex.neshan.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.services.PingService;

import app.core.AppUtils;
import app.core.WhereIsCache;
import app.location.LocationTracker;
import app.map.PrefsStore;
import app.network.ImageCache;
import app.points.command.CommandHandler;
import app.profile.UserProfile;
import app.map.layer.LayerController;
import map.place.GeoLayerRequest;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.traffic.tehran.R;

/** What the map screen's tests share: waiting for the app's background work, and the texts a view shows. */
public abstract class MapTest extends AppTest {

    /** Each test is a new process of the app: the singletons an earlier test made (with its context) go. */
    @Before
    public void newProcess() {
        LocationTracker.release();
        LayerController.resetInstance();
        UserProfile.instance = null;
        PrefsStore.instance = null;
        WhereIsCache.instance = null;
        CommandHandler.instance = null;
        ImageCache.lruCache = ImageCache.singleSlotCache = ImageCache.diskBitmapCache = null;
    }

    /**
     * Lets time pass (the device's clock with the real one) until the condition holds, while background tasks and
     * server calls finish.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the visible text views under a view, in layout order, separated by " | ". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps the visible view under root that shows the given text (or the row holding it), and lets the screen handle it. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View && view != root)
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the ping service the map screen started, as Android would; the server's answer puts the app online. */
    protected static void runStartedPing() {
        Intent ping;
        do ping = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!PingService.class.getName().equals(ping.getComponent().getClassName()));
        Robolectric.buildIntentService(PingService.class, ping).create().handleIntent();
        waitFor(() -> AppUtils.isPingOnline(RuntimeEnvironment.getApplication()));
    }

    /** A finger taps the map at a position (a second after any earlier tap, so it is not a double tap). */
    protected static void tapMap(MainActivity2 main, MapPos pos, long pressMillis) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MapView map = main.getMapView();
        ScreenPos at = map.mapToScreen(pos);
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        ShadowLooper.idleMainLooper(pressMillis, TimeUnit.MILLISECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** A WGS84 position (longitude, latitude) on the map. */
    protected static MapPos wgs(double lng, double lat) {
        return MapView.PROJECTION.fromWgs84(new MapPos(lng, lat));
    }

    /** The texts the detail sheet (the screen over the map) shows. */
    protected static String sheet(MainActivity2 main) {
        return texts(main.findViewById(R.id.flOver));
    }

    /**
     * Shows a map layer as its switch in the menus does, brings the map to a position at street zoom and waits
     * for the layer's markers (registered under key).
     */
    protected static void showLayer(MainActivity2 main, String name, GeoType type, int id, String key, MapPos at) {
        LayerController.getInstance(main).updateLayer(new GeoLayerRequest(name, type, name, id, true), true);
        main.getMapView().setFocusPos(at, 0);
        main.getMapView().setZoom(17, 0);
        VectorLayer layer = (VectorLayer) LayerController.getInstance(main).getLayerManager().getLayer(key);
        waitFor(() -> ((LocalVectorDataSource) layer.getDataSource()).getAll().size() > 0);
    }
}
