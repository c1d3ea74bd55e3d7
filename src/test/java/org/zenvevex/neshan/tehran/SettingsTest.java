/*
 * Checks that a setting changed in the Setting activity is read back by the older main screen. The
 * settings header starts Setting, which is built from the recorded intent, and its second row is
 * clicked. Then a GPS fix is fed and the routing button pressed, which must bring the notification
 * flipper to child 1 instead of the start-point step.
 */
package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.map.traffic.tehran.Setting;
import org.zenvevex.neshan.traffic.tehran.R;

public class SettingsTest extends OldScreenTest {

    /** "Start routing from my location" ticked in the settings: routing then starts at the last fix and asks for the destination. */
    @Test
    public void settingIsReadBackByTheMap() {
        // A network is needed here: in RoutingTest, the routing button without one only shows a
        // toast and leaves the toolbar at child 0.
        open(true);
        main.findViewById(R.id.setting_header_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Setting setting = Robolectric.buildActivity(Setting.class, next).setup().get();
        ListView list = setting.getListView();
        // performItemClick takes the row view, its position and its id; position 1 is the second
        // row of the settings list.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6890);
        fix.setLongitude(51.3890);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.search_bar_navigation_ico).performClick();
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.notificationToolbar)).getDisplayedChild());
    }
}
