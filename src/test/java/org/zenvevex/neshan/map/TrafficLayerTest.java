package org.zenvevex.neshan.map;

import static org.junit.Assert.assertFalse;

import android.view.Gravity;
import android.view.View;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.LayerVector;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElementVector;

import org.junit.Test;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

import standin.StandInServer;

/**
 * The traffic layer, turned on from the layer menu.
 */
public class TrafficLayerTest extends MapTest {

    /** The user turns on the traffic layer in the layer menu: its colours come over https and colour the roads. */
    @Test
    public void trafficLayerGetsItsColours() {
        MainActivity2 main = startApp();
        // The traffic layer needs the server: the ping service the screen started finds it online.
        runStartedPing();
        // false opens the menu with no slide animation, so the "Traffic" row is there to find.
        main.drawerLayout.openDrawer(Gravity.RIGHT, false);  // the layer menu, slid open
        ((View) waitFor(() -> find(main.getWindow().getDecorView(), "Traffic")).getParent()).performClick();

        // This counts lines in every local vector layer on the map, not only the traffic layer's.
        // A line from any other layer would push the count past 3.
        waitFor(() -> trafficLines(main.getMapView()) == 3);  // the three rows of the traffic table
        // The colours must have come from the server, not from a default.
        assertFalse(StandInServer.received("v4.service-host.example", "/NativeV6/getColors").isEmpty());
    }

    /**
     * This counts the Line elements of every VectorLayer backed by a LocalVectorDataSource. Layers
     * with other data sources are skipped.
     */
    private static int trafficLines(MapView map) {
        int lines = 0;
        LayerVector all = map.getLayers().getAll();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof VectorLayer && ((VectorLayer) all.get(i)).getDataSource() instanceof LocalVectorDataSource) {
                VectorElementVector elements = ((LocalVectorDataSource) ((VectorLayer) all.get(i)).getDataSource()).getAll();
                for (int j = 0; j < elements.size(); j++)
                    lines += elements.get(j) instanceof Line ? 1 : 0;
            }
        }
        return lines;
    }
}
