/*
 * Checks that tapping a metro station marker, drawn after the Metro lines switch in the right
 * drawer is clicked, opens that station's detail sheet. marker scans the map's vector layers for a
 * Marker by its id metadata, and the test projects that marker's position to screen pixels to send
 * a down/up touch pair.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.LayerVector;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import org.junit.Test;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;

public class MapTapTest extends AppTest {

    /** The user turns on the metro lines in the layer menu and taps a station the app drew: its sheet opens. */
    @Test
    public void tapOnMetroStationOpensItsSheet() {
        MainActivity2 main = startApp();
        // Opening without animation makes the switch rows available at once for find.
        main.drawerLayout.openDrawer(Gravity.RIGHT, false);  // the layer menu, slid open
        ((View) waitFor(() -> find(main.getWindow().getDecorView(), "Metro lines")).getParent()).performClick();
        MapView map = main.getMapView();
        Marker station = waitFor(() -> marker(map, "12"));  // METRO_STATIONS 12, "Central", between stations 11 and 13

        // Converts the marker's map position to the pixel where the touch must land.
        ScreenPos at = map.mapToScreen(station.getGeometry().getCenterPos());
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        // The up event comes 60 ms after the down event at the same point, so the map receives a
        // short tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));

        assertNotNull(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("showMetroStationDetail")));
        assertTrue(waitFor(() -> find(main.getWindow().getDecorView(), "ایستگاه مرکزی")).isShown());
    }

    private static Marker marker(MapView map, String id) {
        LayerVector layers = map.getLayers().getAll();
        for (int i = 0; i < layers.size(); i++) {
            // Only layers backed by a LocalVectorDataSource can list their elements; any other
            // layer is skipped.
            if (!(layers.get(i) instanceof VectorLayer) || !(((VectorLayer) layers.get(i)).getDataSource() instanceof LocalVectorDataSource))
                continue;
            VectorElementVector elements = ((LocalVectorDataSource) ((VectorLayer) layers.get(i)).getDataSource()).getAll();
            for (int j = 0; j < elements.size(); j++) {
                VectorElement e = elements.get(j);
                // Markers without an id metadata element are skipped before getString would be
                // called on it.
                if (e instanceof Marker && e.getMetaDataElement("id") != null && id.equals(e.getMetaDataElement("id").getString()))
                    return (Marker) e;
            }
        }
        // Returns null until a matching marker has been drawn.
        return null;
    }
}
