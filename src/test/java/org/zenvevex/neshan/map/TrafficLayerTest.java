package org.zenvevex.neshan.map;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.LayerVector;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElementVector;

import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.PingService;

import app.core.AppUtils;

import standin.StandInServer;

public class TrafficLayerTest extends AppTest {

    /** The user turns on the traffic layer in the layer menu: its colours come over https and colour the roads. */
    @Test
    public void trafficLayerGetsItsColours() throws InterruptedException {
        MainActivity2 main = startApp();
        // The traffic layer needs the server: the ping service the screen started finds it online.
        Intent ping;
        do ping = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!PingService.class.getName().equals(ping.getComponent().getClassName()));
        Robolectric.buildIntentService(PingService.class, ping).create().handleIntent();
        await(() -> AppUtils.isPingOnline(main) ? true : null);
        ((View) await(() -> text(main.getWindow().getDecorView(), "Traffic")).getParent()).performClick();

        await(() -> trafficLines(main.getMapView()) == 3 ? true : null);  // the three rows of the traffic table
        assertFalse(StandInServer.received("v4.service-host.example", "/NativeV6/getColors").isEmpty());
    }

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

    private static TextView text(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null)
                return v;
            Thread.sleep(100);
        }
        throw new AssertionError("nothing came within 10 s");
    }
}
