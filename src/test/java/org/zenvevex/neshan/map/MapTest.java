package org.zenvevex.neshan.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.services.PingService;

import app.core.AppUtils;
import app.map.layer.LayerController;
import map.place.GeoLayerRequest;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.traffic.tehran.R;

/** What the map screen's tests share: the ping, taps on the map, the detail sheet's texts, a layer shown. */
public abstract class MapTest extends AppTest {

    /** Runs the ping service the map screen started, as Android would; the server's answer puts the app online. */
    protected static void runStartedPing() {
        // The loop skips any other services the screen started until it reaches the ping. If no
        // ping was started, the queue runs out, getNextStartedService returns null and the loop
        // throws instead of ending.
        Intent ping;
        do ping = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!PingService.class.getName().equals(ping.getComponent().getClassName()));
        // This runs the service's work at once on the test thread. The app only counts as online
        // once waitFor sees the ping's answer.
        Robolectric.buildIntentService(PingService.class, ping).create().handleIntent();
        waitFor(() -> AppUtils.isPingOnline(RuntimeEnvironment.getApplication()));
    }

    /** A finger taps the map at a position (a second after any earlier tap, so it is not a double tap). */
    protected static void tapMap(MainActivity2 main, MapPos pos, long pressMillis) {
        // The idle also runs any work still posted on the main looper before the finger goes down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MapView map = main.getMapView();
        ScreenPos at = map.mapToScreen(pos);
        // Both events carry the same down time. The up event's time is read after the idle, so it
        // falls pressMillis later: with 50, the finger is down for 50 ms.
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        ShadowLooper.idleMainLooper(pressMillis, TimeUnit.MILLISECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** A WGS84 position (longitude, latitude) on the map. */
    protected static MapPos wgs(double lng, double lat) {
        // The arguments are longitude first, then latitude. The result is in the map's projection,
        // so compare it only with other projected positions.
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
        // Duration 0 moves the map at once, so the layer is asked for this area straight away.
        main.getMapView().setFocusPos(at, 0);
        main.getMapView().setZoom(17, 0);
        // The layer has to be registered under key by now, or the cast and the wait below fail.
        VectorLayer layer = (VectorLayer) LayerController.getInstance(main).getLayerManager().getLayer(key);
        // This returns as soon as at least one marker is loaded, not when all of them are.
        waitFor(() -> ((LocalVectorDataSource) layer.getDataSource()).getAll().size() > 0);
    }
}
