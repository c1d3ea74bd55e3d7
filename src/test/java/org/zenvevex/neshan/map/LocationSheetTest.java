/*
 * Checks what a long press on the map produces. The place sheet shows the road name from a server
 * lookup, the neighbourhood and the coordinates, drops a pin layer, and its actions start intents
 * for adding a place, reporting the road and sharing. A second test opens the measuring tool from
 * the sheet and checks line lengths, the area, and undo. Positions are built with wgs, centred at
 * zoom 17 and then pressed, and results are read back from on-screen text.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.carto.core.MapPos;

import org.junit.Test;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.traffic.tehran.R;

import standin.StandInServer;

/** The sheet of a place pressed on the map (its road and address, and what to do there), and measuring from it. */
public class LocationSheetTest extends MapTest {

    /** A long press on the map at a position, at street zoom. */
    private static void pressAt(MainActivity2 main, MapPos pos) {
        // A duration of 0 moves the focus at once, so the press at pos lands on the same spot.
        main.getMapView().setFocusPos(pos, 0);
        main.getMapView().setZoom(17, 0);
        tapMap(main, pos, 800);
    }

    @Test
    public void aLongPressShowsTheRoadAndAddressAndItsActionsLeadToTheirScreens() {
        MainActivity2 main = startApp();
        MapPos pos = wgs(51.3890, 35.6880);
        pressAt(main, pos);
        // The road from the server's lookup, the neighbourhood from the shipped data.
        waitFor(() -> sheet(main).contains("خیابان نمونه ۲"));
        assertTrue(sheet(main), sheet(main).contains("محله مرکزی") && sheet(main).contains("35.688000, 51.389000"));
        // A single lookup request is expected per press.
        assertEquals(1, StandInServer.received("gateway.example", "/service/lookupPlace").size());
        assertTrue(main.getFloatMapFragment().getLayerManager().hasLayer("__PIN"));

        tap(main.findViewById(R.id.flOver), "اضافه کردن مکان جدید");
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddPointActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra("type", 0));
        // The tolerance of 1 is in the units of pos, the same as the extra.
        assertEquals(pos.getX(), add.getDoubleExtra("x", 0), 1);

        tap(main.findViewById(R.id.flOver), "گزارش اشکال برای این معبر");
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorRoadReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.hasExtra("road"));
        assertEquals(pos.getY(), report.getDoubleExtra("Y", 0), 1);

        tap(main.findViewById(R.id.flOver), "اشتراک‌گذاری");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared link gives latitude first, then longitude, each with six decimals.
        assertTrue(shared, shared.contains("http://maps.google.com/maps?q=35.688000,51.389000"));
    }

    private static double metres(MainActivity2 main) {
        String text = ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(text, text.startsWith("طول خط: "));
        // Every character except digits and dots is stripped. A title reading 111.2 after the
        // label parses to 111.2.
        return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
    }

    @Test
    public void measuringALineAndAnAreaFromAPressedPlace() {
        MainActivity2 main = startApp();
        MapView map = main.getMapView();
        pressAt(main, wgs(51.3890, 35.6860));
        waitFor(() -> sheet(main).contains("اندازه‌گیری"));
        tap(main.findViewById(R.id.flOver), "اندازه‌گیری");
        waitFor(() -> sheet(main).contains("لطفا یک نقطه دیگر انتخاب کنید."));

        // The user moves the map's centre 0.001° north, then east, adding a point each time.
        map.setFocusPos(wgs(51.3890, 35.6870), 0);
        main.findViewById(R.id.ibAdd).performClick();
        // 0.001° of latitude is about 111.2 m.
        assertEquals(111.2, metres(main), 1.5);
        map.setFocusPos(wgs(51.3900, 35.6870), 0);
        main.findViewById(R.id.ibAdd).performClick();
        // East by 0.001° at latitude 35.687 is about 111.3 × cos(35.687°) ≈ 90.3 m, so the line
        // totals about 201.5 m.
        assertEquals(111.2 + 90.3, metres(main), 1.5);

        main.findViewById(R.id.ibMode).performClick();
        String area = ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(area, area.startsWith("مساحت: "));
        // half of 111.3 m by 90.4 m, in square metres
        assertEquals(111.3 * 90.4 / 2, Double.parseDouble(area.replaceAll("[^0-9.]", "")), 30);
        assertTrue(main.getFloatMapFragment().getLayerManager().hasLayer("__POLYGON"));

        // Undo drops the last point, leaving only the first segment and taking away the polygon
        // layer.
        main.findViewById(R.id.ibUndo).performClick();
        assertEquals(111.2, metres(main), 1.5);
        assertTrue(!main.getFloatMapFragment().getLayerManager().hasLayer("__POLYGON"));
    }
}
