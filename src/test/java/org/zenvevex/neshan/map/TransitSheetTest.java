/*
 * Tests of the transit detail sheets for bus stations, bus lines, metro stations, metro lines and
 * taxi lines. Some sheets are reached by a map tap at street zoom, others by calling the main
 * screen's detail methods directly. The tests then read the sheet text, the server requests, the
 * activities started and the lines drawn on the map layer. Order checks compare the positions of
 * two station labels in the sheet text.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.carto.core.MapPos;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.traffic.tehran.R;

import standin.StandInServer;

/** The transit sheets: bus station, bus line, metro station, metro line, taxi line. */
public class TransitSheetTest extends MapTest {

    /** The map at street zoom over a position, then a tap there. */
    private static void tapAt(MainActivity2 main, MapPos pos) {
        // The zero duration moves the camera instantly, so the tap hits the position on the same
        // frame.
        main.getMapView().setFocusPos(pos, 0);
        // Zoom 17 is street level, where the station symbols are shown and can be tapped.
        main.getMapView().setZoom(17, 0);
        tapMap(main, pos, 50);
    }

    @Test
    public void aBusStationShowsItsLinesWithLiveArrivalsAndALineItsStations() {
        MainActivity2 main = startApp();
        tapAt(main, wgs(51.3890, 35.6894));
        // The code label appears once the station's own data has loaded, so the live line list can
        // be read after it.
        waitFor(() -> sheet(main).contains("کد: 2"));
        String station = sheet(main);
        assertTrue(station, station.contains("ایستگاه ایستگاه مرکزی") && station.contains("خط 128") && station.contains("خط 64"));
        // Line 128 passes here on its way; line 64 starts here.
        assertTrue(station, station.contains("زمان رسیدن:") && station.contains("زمان حرکت:"));
        // The first station request must carry the tapped station's id, 2, as a string parameter.
        assertEquals("2", StandInServer.received("gateway.example", "/service/station").get(0).params.get("stationId"));

        // Tapping a line's row in the station sheet replaces it with that line's sheet.
        tap(main.findViewById(R.id.flOver), "خط 64");
        // The line sheet's title joins its two end stations with a slash.
        waitFor(() -> sheet(main).contains("ایستگاه مرکزی/ایستگاه بیمارستان"));
        String line = sheet(main);
        // Stations are listed in travel order, so the central station, served by 128 and 64, must
        // come before the hospital station, served by 64 alone.
        assertTrue(line, line.indexOf("ایستگاه مرکزی | خطوط: 128، 64") < line.indexOf("ایستگاه بیمارستان | خطوط: 64"));
    }

    @Test
    public void aBusLineOffersItsReturnRoute() {
        MainActivity2 main = startApp();
        main.showBusLineDetail(101, "128", null);
        waitFor(() -> sheet(main).contains("مسیر برگشت"));
        assertTrue(sheet(main), sheet(main).contains("ایستگاه غربی/ایستگاه شرقی"));
        // The return route (line 102) is drawn on the map with it.
        assertTrue(main.getFloatMapFragment().getLineLayer().getAll().size() > 0);
    }

    @Test
    public void aMetroStationShowsItsTagsAndOpensItsTimetableAndFares() {
        MainActivity2 main = startApp();
        // A tap at this spot hits the metro station rather than the bus station tapped at a nearby
        // position in the first test.
        tapAt(main, wgs(51.3891, 35.6890));
        waitFor(() -> sheet(main).contains("Central"));
        // The tags show the station's line number and that it is an interchange.
        assertTrue(sheet(main), sheet(main).contains("خط: 1") && sheet(main).contains("تقاطع"));

        // The timetable button starts an activity rather than opening a sheet, so its intent is
        // read from the started queue.
        tap(main.findViewById(R.id.flOver), "جدول زمان‌بندی");
        Intent timing = shadowOf(main).getNextStartedActivity();
        assertEquals(MetroStationTimingActivity.class.getName(), timing.getComponent().getClassName());
        // The timetable is passed as a JSON array string; its first entry is headed for the
        // southern end station.
        assertTrue(timing.getStringExtra("list").startsWith("[{\"to\":\"ایستگاه جنوبی\""));
        tap(main.findViewById(R.id.flOver), "جدول هزینه سفر");
        Intent prices = shadowOf(main).getNextStartedActivity();
        assertEquals(MetroStationPriceActivity.class.getName(), prices.getComponent().getClassName());
        // The fare table is also passed as JSON and contains a first fare of 12000.
        assertTrue(prices.getStringExtra("list").contains("\"price1\":12000"));
    }

    @Test
    public void aMetroLineListsItsStationsAndOpensOne() {
        MainActivity2 main = startApp();
        main.showMetroLineDetail(1);
        waitFor(() -> sheet(main).contains("ایستگاه جنوبی | South"));
        String line = sheet(main);
        // Stations appear from north to south, so their English names appear in that order in the
        // sheet text.
        assertTrue(line, line.indexOf("North") < line.indexOf("Central") && line.indexOf("Central") < line.indexOf("South"));
        tap(main.findViewById(R.id.flOver), "South");
        // Once North is gone, the line list has been replaced by the South station's own sheet.
        waitFor(() -> sheet(main).contains("South") && !sheet(main).contains("North"));
    }

    @Test
    public void aTaxiLineShowsItsStationsAndItsReturn() {
        MainActivity2 main = startApp();
        main.taxiDetail(1);
        // The title joins the line number, its two ends, and its route through the stops.
        waitFor(() -> sheet(main).contains("خط 12 | میدان نمونه - پایانه نمونه | میدان نمونه - خیابان نمونه ۱ - پایانه نمونه"));
        // The sheet's one action, the return route, is its round button.
        View returnRoute = main.findViewById(R.id.ibAction);
        // The round action button is shown only after the sheet has loaded.
        waitFor(returnRoute::isShown);
        // Before the button is pressed, no line is drawn, so any line that appears afterwards
        // comes from the return route.
        assertEquals(0, main.getFloatMapFragment().getLineLayer().getAll().size());
        returnRoute.performClick();
        // Runs the work the click posted to the main looper, so the return route is drawn before
        // the check.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFloatMapFragment().getLineLayer().getAll().size() > 0);
    }
}
