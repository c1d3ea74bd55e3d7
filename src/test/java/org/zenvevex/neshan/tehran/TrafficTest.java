/*
 * Checks the traffic overlay of the older screen offline. It waits until the overlay holds three
 * ways and checks that the first colour-service request used method getColors. Each way is built
 * by reflection and its fill must be one of three served colours. Pressing the routing button must
 * then cause a further colour request.
 */
package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.map.traffic.tehran.TrafficOverlayLocal;
import org.zenvevex.neshan.traffic.tehran.R;

import standin.StandInServer;

public class TrafficTest extends OldScreenTest {

    /**
     * The map colours the shipped traffic lines with the colours the traffic server sends for their ids, and asks for them
     * again when routing hides and restores the layers.
     */
    @Test
    public void mapShowsTrafficColours() {
        open(false);
        TrafficOverlayLocal traffic = overlay(TrafficOverlayLocal.class);
        waitFor(() -> traffic.size() == 3);
        List<StandInServer.Received> asked = StandInServer.received("colors-service.example", "/controller.php");
        assertFalse(asked.isEmpty());
        assertEquals("getColors", asked.get(0).params.get("method"));
        for (int i = 0; i < 3; i++) {
            OverlayWay way = ReflectionHelpers.callInstanceMethod(traffic, "createWay", ClassParameter.from(int.class, i));
            // The mask drops the alpha byte so only RGB is compared; for example, 0xFF4CAF50 &
            // 0xFFFFFF is 0x4CAF50.
            assertTrue(Set.of(0x4CAF50, 0xFFC107, 0xF44336).contains(way.paintFill.getColor() & 0xFFFFFF));
        }
        main.findViewById(R.id.search_bar_navigation_ico).performClick();
        // received is called again and compared with the size taken earlier, so only a new request
        // after the routing click passes.
        waitFor(() -> StandInServer.received("colors-service.example", "/controller.php").size() > asked.size());
    }
}
