/*
 * Online routing tests driven through the routing screen. The first plans a car route from the
 * phone's fix to a point chosen on the map, turns on the traffic-zone option, switches to bus and
 * metro alternatives, and picks a saved place as the new origin. Each step checks the server
 * request parameters and the text shown. The second plans a car route and a walk route, then
 * reopens them, deletes them and clears them through the saved-routes screen, whose result is fed
 * back to the main screen by hand.
 */
package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.traffic.tehran.R;

import app.routing.model.RoutingHelper;
import standin.StandInServer;

/**
 * Each test starts its own app through openAt, so server requests are counted from zero.
 */
public class RoutingTest extends RoutingScreens {

    @Test
    public void planRoutesFromTheMapScreen() {
        MainActivity2 main = openAt(51.3855, 35.6892);
        FloatRoutingFragment routing = routing(main);
        View screen = routing.getView();
        // Without a chosen origin, the From field shows the phone's location.
        assertEquals(main.getString(R.string.your_location), text(screen.findViewById(R.id.tvFrom)));

        // The destination is a point chosen on the map, named by the reverse lookup.
        chooseOnMap(main, 51.3890, 35.6920);
        until(() -> texts(screen.findViewById(R.id.llRoutingResult)).contains("به مقصد رسیدید"));
        // The origin comes from the GPS fix (longitude 51.3855) and the destination from the map
        // point (latitude 35.6920). Both are compared within 1e-6 after parsing.
        StandInServer.Received car = routeRequests("getCarRoute").get(0);
        assertEquals(51.3855, Double.parseDouble(car.params.get("p1[lng]")), 1e-6);
        assertEquals(35.6920, Double.parseDouble(car.params.get("p2[lat]")), 1e-6);
        // The destination's name comes from the reverse lookup done by chooseOnMap.
        assertEquals("خیابان نمونه ۲", text(screen.findViewById(R.id.tvTo)));
        assertTrue(text(screen.findViewById(R.id.tvRoutingDistance)).contains("متر"));

        // Options: with the traffic-zone restriction on, the route comes back with the zone warning.
        screen.findViewById(R.id.ibSetting).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.llSetting);
        ((ViewGroup) dialog).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAccept).performClick();
        // Accepting the settings asks for the car route again, so a second request must exist
        // before the warning is checked.
        until(() -> routeRequests("getCarRoute").size() == 2 && screen.findViewById(R.id.vWarning).isShown());
        // The second request, and not the first, carries the restriction flag as "1".
        assertEquals("1", routeRequests("getCarRoute").get(1).params.get("trafficZone"));
        assertEquals("مبدا و مقصد درون محدوده ترافیکی است", text(screen.findViewById(R.id.tvWarning)));

        // Bus and metro: alternatives with their fares and times; the next one is drawn on the map.
        chooseType(routing, RoutingHelper.RoutingMode.ROUTING_TYPE_BUS);
        until(() -> texts(screen.findViewById(R.id.llRoutingResult)).contains("هزینه سفر"));
        // Bus routing shows its first alternative and labels it as such.
        assertEquals("مسیر اول", text(screen.findViewById(R.id.tvRoutingStatus)));
        String first = texts(screen.findViewById(R.id.llRoutingResult));
        assertTrue(first, first.contains("سوار متروی خط") && first.contains("هزینه مسیر: 12000 تومان"));
        // The left arrow moves to the second alternative; its label and steps change right away.
        screen.findViewById(R.id.ibRoutingLeft).performClick();
        assertEquals("مسیر دوم", text(screen.findViewById(R.id.tvRoutingStatus)));
        assertTrue(texts(screen.findViewById(R.id.llRoutingResult)).contains("سوار اتوبوس"));

        // The origin picked from the search screen's places: the route is asked from there.
        screen.findViewById(R.id.tvFrom).performClick();
        // The search screen lists saved places, and choosing the home place makes it the origin.
        tap(screen.findViewById(R.id.llBase), "خانه");
        // A new origin triggers a second bus request.
        until(() -> routeRequests("getBusRoute").size() == 2);
        // The second request's origin longitude is the home place's, 51.3920, not the phone's
        // 51.3855.
        assertEquals(51.3920, Double.parseDouble(routeRequests("getBusRoute").get(1).params.get("p1[lng]")), 1e-6);
        assertEquals("خانه", text(screen.findViewById(R.id.tvFrom)));
    }

    @Test
    public void keepRoutesToOpenThemAgain() {
        MainActivity2 main = openAt(51.3855, 35.6892);
        FloatRoutingFragment routing = routing(main);
        chooseOnMap(main, 51.3890, 35.6920);
        until(() -> texts(routing.getView().findViewById(R.id.llRoutingResult)).contains("به مقصد رسیدید"));
        // The tour over the first result must be dismissed, or it would cover the type list.
        skipResultTour(main);
        chooseType(routing, RoutingHelper.RoutingMode.ROUTING_TYPE_WALK);
        // The walk route must be requested once and shown before the screen is closed.
        until(() -> routeRequests("getWalkRoute").size() == 1 && routing.getView().findViewById(R.id.tvRoutingDistance).isShown());
        // Closing the routing screen keeps both routes, car and walk, for the saved list.
        routing.getView().findViewById(R.id.ibClose).performClick();
        idle(300);

        // The routing screen opened again: its saved-routes button lists both routes, newest first.
        FloatRoutingFragment again = routing(main);
        // Once a route has been kept, the reopened routing screen shows the saved-routes button.
        assertTrue(main.findViewById(R.id.btnLoadStoreRouting).isShown());
        main.findViewById(R.id.btnLoadStoreRouting).performClick();
        // The saved list is opened for a result, so the intent is kept to pass the result back
        // later.
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        SavedRouteActivity saved = Robolectric.buildActivity(SavedRouteActivity.class, list.intent).setup().get();
        ListView rows = saved.findViewById(R.id.lvMain);
        // Robolectric does not lay out ListView rows by itself, so the items are populated before
        // they are counted, and again after each change.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        // The newest route, the walk route, comes first: origin, destination, then an empty last
        // field.
        assertEquals("Your location | خیابان نمونه ۲ | ", texts(rows.getChildAt(0)));

        // Delete the walk route, open the car route again.
        rows.getChildAt(0).findViewById(R.id.ibDelete).performClick();
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getChildCount());
        // Tapping the remaining row, the car route, finishes the list with that route as its
        // result.
        rows.getChildAt(0).performClick();
        assertTrue(saved.isFinishing());
        // The list was built apart from the main screen, so its result is handed back by hand.
        shadowOf(main).receiveResult(list.intent, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        idle(300);
        assertEquals("خیابان نمونه ۲", text(again.getView().findViewById(R.id.tvTo)));
        assertTrue(texts(again.getView().findViewById(R.id.llRoutingResult)).contains("به مقصد رسیدید"));
        // Reopening the saved car route sends no new request: the total stays at one car request
        // plus one walk request.
        assertEquals(2, routeRequests("getCarRoute").size() + routeRequests("getWalkRoute").size());

        // Delete all.
        saved = Robolectric.buildActivity(SavedRouteActivity.class, list.intent).setup().get();
        saved.findViewById(R.id.tvClear).performClick();
        // Clearing needs the confirm dialog's right button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        idle(100);
        assertTrue(saved.isFinishing());
        // A third list, built after everything was cleared, finds no routes and shows the
        // empty-list toast.
        Robolectric.buildActivity(SavedRouteActivity.class, list.intent).setup();
        assertEquals("هیج مسیری ذخیره نشده است", ShadowToast.getTextOfLatestToast());
    }
}
