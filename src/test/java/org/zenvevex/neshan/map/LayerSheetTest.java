/*
 * Each test starts the app, puts one server layer on the map with showLayer and taps the layer's
 * point with tapMap. It then polls sheet(main) until the point's sheet shows the expected text.
 * Where the sheet needs more from the server, the requests recorded by StandInServer are checked.
 * The realtime test also adds and removes a merged layer through LayerController. Helpers such as
 * wgs, showLayer, tapMap, sheet and waitFor come from MapTest.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;

import java.util.List;

import org.junit.Test;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.traffic.tehran.R;

import app.location.CacheScope;
import app.map.PrefsStore;
import app.map.layer.EventLayerGroup;
import app.map.layer.LayerController;
import map.place.GeoLayerRequest;
import standin.StandInServer;

/** The sheets of the points that layers fetched from the server put on the map, each opened by a tap on one. */
public class LayerSheetTest extends MapTest {

    /**
     * This is the same longitude and latitude the link tests use for the air-quality station, so
     * the layer data places a station here.
     */
    private static final MapPos AIR_STATION = wgs(51.3889, 35.6893);

    @Test
    public void anOnlineLayerPointShowsItsLiveStatus() {
        MainActivity2 main = startApp();
        showLayer(main, "airpollution", GeoType.Online, 40, "airpollution", AIR_STATION);
        // The layer takes the stations' live values from the server into the local data.
        waitFor(() -> main.getSharedPreferences("NESHAN", 0).getString("online_layer_40", null) != null);
        waitFor(() -> !StandInServer.received("v4.gateway.example", "/NativeV6/getOnlineLayer").isEmpty());
        tapMap(main, AIR_STATION, 50);
        // Sheets fill asynchronously, so the text is polled first. The sheet text is the assertion
        // message, so a failure shows what appeared instead.
        waitFor(() -> sheet(main).contains("هوای سالم برای همه"));
        assertTrue(sheet(main), sheet(main).contains("اثر بر سلامت: قابل قبول"));
    }

    @Test
    public void aRealtimeLayerPointShowsTheServersDetails() {
        MainActivity2 main = startApp();
        // Realtime layers are listed in the layer menu the server sends and need the server reachable.
        runStartedPing();
        // The layer menu is cached in the General scope, and the layer is shown only after the
        // menu arrives.
        waitFor(() -> PrefsStore.getInstance(main).getString(CacheScope.General, "MENU_DYNAMIC_LAYERS", null) != null);
        // The key passed here is the layer name followed by an underscore and the id.
        showLayer(main, "__online_realtime", GeoType.Custom, 40, "__online_realtime_40", AIR_STATION);
        tapMap(main, AIR_STATION, 50);
        waitFor(() -> sheet(main).contains("وضعیت : هوای سالم برای همه"));
        String sheet = sheet(main);
        assertTrue(sheet, sheet.contains("ایستگاه سنجش هوای مرکزی") && sheet.contains("ایستگاه سنجش هوا |"));
        assertTrue(sheet, sheet.contains("شاخص کیفیت هوا : 85"));

        // the merged realtime layer, stored under its id as well, leaves the map when turned off
        GeoLayerRequest merged = new GeoLayerRequest("__online_realtime_merged", GeoType.Custom, "__online_realtime_merged", 40, true);
        LayerController.getInstance(main).updateLayer(merged, true);
        // The manager holds the layer under its name plus "_40", the id given to the request.
        assertNotNull(LayerController.getInstance(main).getLayerManager().getLayer("__online_realtime_merged_40"));
        LayerController.getInstance(main).updateLayer(merged, false);
        // Turning the request off removes that same key, so getLayer finds nothing.
        assertNull(LayerController.getInstance(main).getLayerManager().getLayer("__online_realtime_merged_40"));
    }

    @Test
    public void aTrafficCameraShowsItsImageFromTheServer() {
        MainActivity2 main = startApp();
        MapPos camera = wgs(51.3890, 35.6870);
        showLayer(main, "__camera", GeoType.Custom, 51, "__camera", camera);
        tapMap(main, camera, 50);
        waitFor(() -> sheet(main).contains("دوربین خیابان نمونه ۲"));
        ImageView image = main.findViewById(R.id.ivImage);
        // The image arrives after the sheet text, so it is polled separately.
        waitFor(() -> image.getDrawable() != null);
        List<StandInServer.Received> asked = StandInServer.received("api.roadcams.example", "/controller.php");
        // The last request to the camera host must ask for this camera's image by its id.
        assertEquals("getCameraImage", asked.get(asked.size() - 1).params.get("method"));
        assertEquals("5022", asked.get(asked.size() - 1).params.get("id"));
    }

    @Test
    public void aCulturalEventShowsItsDetailsAndOpensItsLink() {
        MainActivity2 main = startApp();
        MapPos gallery = wgs(51.3878, 35.6897);
        showLayer(main, "__culture_events", GeoType.Custom, 229, "__culture_events", gallery);
        tapMap(main, gallery, 50);
        waitFor(() -> sheet(main).contains("نمایشگاه نقاشی نمونه"));
        String sheet = sheet(main);
        assertTrue(sheet, sheet.contains("رویدادهای فرهنگی") && sheet.contains("توضیحات: خیابان نمونه ۱، نگارخانه نمونه"));
        tap(main.findViewById(R.id.flOver), "پیوند رویداد");
        // The link button starts an activity. Robolectric records it instead of launching it, and
        // getNextStartedActivity returns its intent.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://tickets.example/event/31", link.getDataString());
    }

    @Test
    public void aTrafficEventShowsItsSheet() {
        MainActivity2 main = startApp();
        MapPos works = wgs(51.3870, 35.6892);  // the middle of the first stretch of road 1, a boulevard
        main.drawerLayout.openDrawer(Gravity.RIGHT, false);  // the layer menu, slid open
        ((View) waitFor(() -> find(main.getWindow().getDecorView(), "Events")).getParent()).performClick();
        // The event layer is a group of vector layers keyed by name; only the "High" one is
        // checked for loaded events.
        VectorLayer high = ((EventLayerGroup) waitFor(() -> LayerController.getInstance(main).getLayerManager().getLayer("__event"))).layersByName.get("High");
        waitFor(() -> ((LocalVectorDataSource) high.getDataSource()).getAll().size() > 0);
        // Centring at zoom 17 with no animation before the tap keeps the event's point under the
        // tap.
        main.getMapView().setFocusPos(works, 0);
        main.getMapView().setZoom(17, 0);
        tapMap(main, works, 50);
        waitFor(() -> sheet(main).contains("راه‌سازی در خیابان نمونه ۱"));
    }
}
