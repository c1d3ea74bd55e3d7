package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.routing.CarInstruction;
import org.zenvevex.map.routing.RoutingStep;
import org.zenvevex.neshan.traffic.tehran.R;

import standin.StandInServer;

public class RoutingTest extends OldScreenTest {
    private static final GeoPoint A = new GeoPoint(35.6890, 51.3866), B = new GeoPoint(35.6898, 51.3914);

    /** A bus route between two taps: the route is drawn and its description names the stations to ride between. */
    @Test
    public void busRouteBetweenTwoTaps() {
        String description = route(R.id.routing_bottom_bus, "getBusRoute");
        assertTrue(description, description.contains("ایستگاه غربی") && description.contains("ایستگاه شرقی"));
    }

    /** A car route between two taps: the route is drawn and its description names the road to take. */
    @Test
    public void carRouteBetweenTwoTaps() {
        String description = route(R.id.routing_bottom_car, "getCarRoute");
        assertTrue(description, description.contains("خیابان نمونه ۱"));
        // a step with no street name reads its own type's sentence: 12 leaves the roundabout
        assertEquals("از میدان خارج شوید.", new CarInstruction("12", "", 0, 0, 0, "", "", 0, null).toString());
        // stepping on from the loading stage reaches the shown result
        assertEquals(RoutingStep.showResult, RoutingStep.Loading.next());

        // back on the shown route returns to the step before it, still in routing
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, main.findViewById(R.id.routing_bottom_layout).getVisibility());
    }

    /** Without the routing server, routing does not start. */
    @Test
    public void routingNeedsTheServer() {
        open(false);
        main.findViewById(R.id.search_bar_navigation_ico).performClick();
        assertEquals("مسیریابی نیاز به اتصال اینترنت دارد", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewFlipper) main.findViewById(R.id.toolbarHolder)).getDisplayedChild());
    }

    /** Routes from A to B by the mode's button; returns the texts of the route's description. */
    private String route(int mode, String method) {
        open(true);
        main.findViewById(R.id.search_bar_navigation_ico).performClick();
        main.findViewById(mode).performClick();
        map.setZoomCentre(new GeoPoint(35.6894, 51.3890), (byte) 16);
        touchMap(A, false);
        touchMap(B, false);
        main.findViewById(R.id.getRoutNotification).performClick();
        ViewFlipper results = main.findViewById(R.id.resultoolbar);
        waitFor(() -> results.getChildCount() > 0);
        assertEquals("مسیر 1", text(results.getChildAt(0).findViewById(R.id.textResultTitle)));
        assertTrue(map.getWayOverlay().size() > 0);
        List<StandInServer.Received> asked = StandInServer.received("routes.example", "/controller.php");
        StandInServer.Received last = asked.get(asked.size() - 1);
        assertEquals(method, last.params.get("method"));
        assertEquals(A.getLongitude(), Double.parseDouble(last.params.get("p1[lng]")), 1e-4);
        assertEquals(B.getLatitude(), Double.parseDouble(last.params.get("p2[lat]")), 1e-4);
        main.findViewById(R.id.btnroute_description).performClick();
        Dialog description = ShadowDialog.getLatestDialog();
        return texts(description.findViewById(R.id.LineRouteDesc));
    }
}
