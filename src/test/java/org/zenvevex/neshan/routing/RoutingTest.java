package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenvevex.neshan.routing.Host.texts;
import static org.zenvevex.neshan.routing.Host.until;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.traffic.tehran.R;

import app.routing.model.RoutingHelper;
import standin.StandInServer;

public class RoutingTest extends RoutingScreens {

    @Test
    public void planRoutesFromTheMapScreen() {
        MainActivity2 main = openAt(51.3855, 35.6892);
        FloatRoutingFragment routing = routing(main);
        View screen = routing.getView();
        assertEquals(main.getString(R.string.your_location), text(screen, R.id.tvFrom));

        // The destination is a point chosen on the map, named by the reverse lookup.
        chooseOnMap(main, 51.3890, 35.6920);
        until(() -> texts(screen.findViewById(R.id.llRoutingResult)).contains("به مقصد رسیدید"));
        StandInServer.Received car = routeRequests("getCarRoute").get(0);
        assertEquals(51.3855, Double.parseDouble(car.params.get("p1[lng]")), 1e-6);
        assertEquals(35.6920, Double.parseDouble(car.params.get("p2[lat]")), 1e-6);
        assertEquals("خیابان نمونه ۲", text(screen, R.id.tvTo));
        assertTrue(text(screen, R.id.tvRoutingDistance).contains("متر"));

        // Options: with the traffic-zone restriction on, the route comes back with the zone warning.
        screen.findViewById(R.id.ibSetting).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.llSetting);
        ((ViewGroup) dialog).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAccept).performClick();
        until(() -> routeRequests("getCarRoute").size() == 2 && screen.findViewById(R.id.vWarning).isShown());
        assertEquals("1", routeRequests("getCarRoute").get(1).params.get("trafficZone"));
        assertEquals("مبدا و مقصد درون محدوده ترافیکی است", text(screen, R.id.tvWarning));

        // Bus and metro: alternatives with their fares and times; the next one is drawn on the map.
        chooseType(routing, RoutingHelper.RoutingMode.ROUTING_TYPE_BUS);
        until(() -> texts(screen.findViewById(R.id.llRoutingResult)).contains("هزینه سفر"));
        assertEquals("مسیر اول", text(screen, R.id.tvRoutingStatus));
        String first = texts(screen.findViewById(R.id.llRoutingResult));
        assertTrue(first, first.contains("سوار متروی خط") && first.contains("هزینه مسیر: 12000 تومان"));
        screen.findViewById(R.id.ibRoutingLeft).performClick();
        assertEquals("مسیر دوم", text(screen, R.id.tvRoutingStatus));
        assertTrue(texts(screen.findViewById(R.id.llRoutingResult)).contains("سوار اتوبوس"));

        // The origin picked from the search screen's places: the route is asked from there.
        screen.findViewById(R.id.tvFrom).performClick();
        View home = null;
        for (View row : screen.findViewById(R.id.llBase).getTouchables())
            if (row instanceof ViewGroup && texts(row).equals("خانه | "))
                home = row;
        home.performClick();
        until(() -> routeRequests("getBusRoute").size() == 2);
        assertEquals(51.3920, Double.parseDouble(routeRequests("getBusRoute").get(1).params.get("p1[lng]")), 1e-6);
        assertEquals("خانه", text(screen, R.id.tvFrom));
    }
}
