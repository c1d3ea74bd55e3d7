/*
 * Sends accelerometer readings through Robolectric's sensor manager and checks the nearby panel
 * they open around the app's start point. The test covers its distance, transit and category
 * pages, a category's places drawn on the map, and the public transport button opening the same
 * panel.
 */
package org.zenvevex.neshan.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

import app.ixlafen.ui.NearbyFragment;
import app.ixlafen.ui.NearbyPageFragment;

public class NearbyTest extends SearchAppTest {

    @Test
    public void shakeOpensPlacesAndTransitAroundTheMapCentre() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor manager has no accelerometer by default. Adding one lets the app register for
        // it when it starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity2 main = startAppAt(51.3890, 35.6892);

        // three jolts of about 3 g within a second, each followed by a still reading (the shake
        // setting is on by default)
        for (int i = 0; i < 6; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(i % 2 == 0 ? new float[]{28f, 5f, 9.8f} : new float[]{0f, 0f, 9.8f}).setTimestamp(i).build());
        // Idling lets the panel open and fill its lists before the checks.
        idle(3000);

        NearbyFragment nearby = (NearbyFragment) main.getTopFragment();
        ListView byDistance = page(nearby, nearby.pagerAdapter.distanceIndex);
        assertEquals("ایستگاه سنجش هوای مرکزی", text(byDistance.getChildAt(0).findViewById(R.id.tvTitle)));
        // The second row by distance lies 100 m from the start point.
        assertEquals("100 م", text(byDistance.getChildAt(1).findViewById(R.id.tvDistance)));
        ListView transit = page(nearby, nearby.pagerAdapter.roadOnlyIndex);
        assertEquals("خطوط اتوبوس", text(transit.getChildAt(0).findViewById(R.id.tvTitle)));
        assertEquals("مترو", text(transit.getChildAt(1).findViewById(R.id.tvTitle)));

        // a category's places go onto the map
        ListView byCategory = page(nearby, nearby.pagerAdapter.categoryIndex);
        for (int i = 0; i < byCategory.getChildCount(); i++)
            if (text(byCategory.getChildAt(i).findViewById(R.id.tvTitle)).equals("داروخانه"))
                byCategory.getChildAt(i).findViewById(R.id.tvShow).performClick();
        idle(500);
        // That category's two places are added to the POI layer.
        assertEquals(2, main.getFloatMapFragment().getPoiLayer().getAll().size());

        // the public transport button opens the same panel on its transit tab
        main.publicTransportView.performClick();
        idle(1000);
        // The panel opens on page 0, the transit tab.
        assertEquals(0, ((NearbyFragment) main.getTopFragment()).viewPager.getCurrentItem());
    }

    private static ListView page(NearbyFragment nearby, int index) {
        // getItem returns the page's fragment, whose list is lvMain.
        return ((NearbyPageFragment) nearby.pagerAdapter.getItem(index)).lvMain;
    }
}
