/*
 * Offline routing tests. In the first, the routing plugin is downloaded from the plugin manager,
 * then the phone goes offline and the routing screen computes bus and metro routes from the
 * plugin's data without asking the server. In the second, there is no plugin, and going offline
 * makes the routing button prompt the user to install it. Services are run through Host inside
 * until, so the download service only runs when PluginDownloadService is passed.
 */
package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.traffic.tehran.R;

import standin.StandInServer;

/**
 * Uses the shared steps: open the app at a position, open routing, choose a point on the map.
 */
public class OfflineBusTest extends RoutingScreens {

    @Test
    public void routeByBusOfflineWithTheRoutingPlugin() {
        // The phone's fix is set here; it becomes the route's origin.
        MainActivity2 main = openAt(51.3802, 35.6953);

        // The routing plugin from the plugin manager (left drawer): downloaded from the server and unpacked.
        main.findViewById(R.id.tvPlugin).performClick();
        // The plugin manager's intent is taken from the application's queue and built as a
        // separate activity.
        Intent manager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PluginManagerActivity2 plugins = Robolectric.buildActivity(PluginManagerActivity2.class, manager).setup().get();
        // The plugin rows carry their plugin's name as a tag.
        View row = plugins.findViewById(R.id.llBase).findViewWithTag("bus");
        assertEquals("دانلود", text(row.findViewById(R.id.tvAction)));
        row.findViewById(R.id.tvAction).performClick();
        // The download runs only while Host runs PluginDownloadService. The row's action label
        // changes from download to delete once the plugin is installed.
        until(() -> text(row.findViewById(R.id.tvAction)).equals("حذف"), PluginDownloadService.class);
        // The plugin archive must be fetched exactly once.
        assertEquals(1, StandInServer.received("api.service-host.example", "/plugins/bus.zip").size());
        // Unpacking leaves the routing database in the app's data directory.
        assertTrue(new File(main.getApplicationInfo().dataDir, "plugins/routing.mv.db").exists());
        plugins.finish();

        // Offline, the routing screen offers bus routing on the plugin's data.
        offline();
        FloatRoutingFragment routing = routing(main);
        chooseOnMap(main, 51.3998, 35.6952);
        until(() -> texts(routing.getView().findViewById(R.id.llRoutingResult)).contains("سوار متروی خط 1"));
        assertTrue(texts(routing.getView().findViewById(R.id.llRoutingResult)).contains("در ایستگاه مترو غرب"));
        // The left arrow moves on to the next alternative, which goes by bus 128.
        routing.getView().findViewById(R.id.ibRoutingLeft).performClick();
        String bus = texts(routing.getView().findViewById(R.id.llRoutingResult));
        assertTrue(bus, bus.contains("سوار اتوبوس") && bus.contains("128") && bus.contains("پایانه شرق"));
        // No online bus-route request was made, so the routes came from the plugin.
        assertTrue(routeRequests("getBusRoute").isEmpty());
    }

    @Test
    public void routingOfflineWithoutThePluginOffersIt() {
        MainActivity2 main = openAt(51.3802, 35.6953);
        offline();
        // Offline and without the plugin, the routing button does not open the routing screen.
        main.findViewById(R.id.vRouting).performClick();
        idle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("routing"));
        // A dialog appears instead, and its message names the offline router.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).contains("مسیریاب آفلاین"));
        // The right button of the dialog leads to the plugin manager.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        idle(100);
        assertEquals(PluginManagerActivity2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
