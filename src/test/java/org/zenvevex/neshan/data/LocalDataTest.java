package org.zenvevex.neshan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.model.PublicTransportStation;

import app.data.PointDao;
import app.maptiles.LayerHelper;
import app.routing.model.MapPoint;
import app.search2.PointSearcher;
import transit.overlay.GamePoint;

public class LocalDataTest extends AppTest {

    /** The app starts on the shipped database and search index, and its queries of each kind read them. */
    @Test
    public void theAppsQueriesReadTheShippedData() throws Exception {
        MainActivity2 main = startApp();
        FloatMapFragment map = main.getFloatMapFragment();

        // Points near a position: the one a few metres from the restaurant is the restaurant.
        MapPos restaurant = LayerHelper.getPointById(main, 5).getPosition();
        // Three map units east of point 5 must still fall within the lookup's pick distance, so
        // the nearest point found is still point 5.
        assertEquals(5, map.findPointIdAt(new MapPos(restaurant.getX() + 3, restaurant.getY())));

        // A layer's points: the personal layer.
        List<String> personal = new ArrayList<>();
        for (MapPoint p : PointDao.getAllPoints(main))
            personal.add(p.getTitle());
        // The list comparison is element by element, so the personal points must come back in
        // exactly this order.
        assertEquals(Arrays.asList("محل کار", "خانه"), personal);

        // A metro station: found at its place, and its row.
        BottomSheetLayoutMetroStationItem central = new BottomSheetLayoutMetroStationItem(main, 12);
        PublicTransportStation found = map.findStationAt(central.pos, 16);
        assertEquals(PublicTransportStation.StationType.metro, found.type);
        assertEquals(12, found.id);
        assertEquals("ایستگاه مرکزی", central.title);

        // A text search finds places, streets and bus lines, and by a line's number its line and stations.
        assertTrue(search(main, "نمونه", 0, 1, 2, 3).containsAll(Arrays.asList(
                "restaurant:رستوران نمونه", "boulevard:خیابان نمونه ۱", "bus:میدان نمونه - بیمارستان نمونه")));
        // Each hit is checked with containsAll, so extra hits are allowed. Searching a line's
        // number must return both the line and a station entry.
        assertTrue(search(main, "128", 3, 2).containsAll(Arrays.asList(
                "bus:پایانه غرب - پایانه شرق", "busstations:ایستگاه ایستگاه مرکزی")));

        // A bus line with its stations, in order, on the line's sheet.
        main.showBusLineDetail(101, null, null);
        // Wait for the last station's text first, so the ordered string below is compared against
        // a fully built sheet.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("ایستگاه شرقی | "));
        assertTrue(texts(main.getWindow().getDecorView()).contains("ایستگاه غربی | خطوط: 128 | ایستگاه مرکزی | خطوط: 128، 64 | ایستگاه شرقی | "));
    }

    /**
     * Each hit becomes "type:displayName" so callers compare plain strings. The flags are copied
     * into a mutable ArrayList because the searcher takes a list.
     */
    private static List<String> search(MainActivity2 main, String text, Integer... flags) throws Exception {
        List<String> found = new ArrayList<>();
        for (GamePoint p : new PointSearcher(main).search(text, new ArrayList<>(Arrays.asList(flags))))
            found.add(p.getType() + ":" + p.getDisplayName());
        return found;
    }
}
