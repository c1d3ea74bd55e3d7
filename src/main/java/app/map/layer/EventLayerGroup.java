/*
 * Shows traffic events fetched from a server on the map, with one layer per zoom level.
 * createLayers gives each ZoomLevel its own VectorLayer over an EventPointLayer source, limited to
 * that level's zoom range, and records it in layersByName. A timer then calls refresh repeatedly;
 * each response replaces the points of every level's source with the events listed under that
 * level's name. dispose stops the timer and removes the layers from the map.
 */
package app.map.layer;

import android.graphics.BitmapFactory;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Point;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.core.AppUtils;
import app.map2.EventType;
import app.map2.ZoomLevel;
import app.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

/**
 * Event Layers.
 *
 */

public class EventLayerGroup extends VectorLayer implements Disposable {

    /**
     * Keyed by ZoomLevel name, which is also the name of the JSON array refresh reads for that
     * level.
     */
    public final HashMap<String, VectorLayer> layersByName=new HashMap<>();
    public MainActivity2 activity;
    private final Timer refreshTimer = new Timer();

    /**
     * The timer thread runs until dispose cancels it, or until the activity is destroyed.
     */
    public EventLayerGroup( MainActivity2 activity) {
        super(new LocalVectorDataSource(MapView.PROJECTION));
        this.activity = activity;
        createLayers();
        // The first refresh runs after 5 seconds and then every 5 minutes, on the Timer's own
        // thread.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The task cancels its own timer once the activity is destroyed, so a missed
                // dispose call does not keep fetching for a dead screen.
                if (EventLayerGroup.this.activity.isDestroyed()) {
                    refreshTimer.cancel();
                    return;
                }
                refresh();
            }
        }, 5000,
                1000*5*60    //refresh every five minutes
        );

    }

    @Override
    public void dispose() {
        refreshTimer.cancel();
        // Removes each level's layer from the map before the map is cleared, so no layer stays on
        // the map after disposal.
        for (Map.Entry<String, VectorLayer> entry : layersByName.entrySet()) {
            activity.getMapView().getLayers().remove(entry.getValue());
        }
        layersByName.clear();
    }

    /**
     * Fetches the current events and puts those of each zoom level (listed under the level's name)
     * into its layer in place of the previous ones.
     */
    public void refresh() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getEvents");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(activity));
        // The map sources are updated only inside the success callback; a failed request prints
        // its error and leaves every layer as it was.
        HttpClient.requestV4Json(params, response -> {
            try {
                JSONObject data = response.getJSONObject("res").getJSONObject("data");
                // Built anew for each response, so each event type's icon is decoded at most once
                // per refresh.
                Map<EventType, PointStyle> styles = new EnumMap<>(EventType.class);
                for (Map.Entry<String, VectorLayer> entry : layersByName.entrySet()) {
                    EventPointLayer source = (EventPointLayer) entry.getValue().getDataSource();
                    // A missing array throws JSONException before clear is called, which stops the
                    // whole update: levels already processed show new points and the rest keep
                    // their old ones.
                    JSONArray events = data.getJSONArray(entry.getKey());
                    source.clear();
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        EventType eventType;
                        try {
                            eventType = EventType.valueOf(event.getString("type"));
                        } catch (IllegalArgumentException e) {
                            // Event types not in EventType are skipped rather than failing the
                            // rest of the list.
                            continue;
                        }
                        PointStyle style = styles.computeIfAbsent(eventType, type -> {
                            PointStyleBuilder builder = new PointStyleBuilder();
                            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                    source.iconForType(type))));
                            return builder.buildStyle();
                        });
                        Point point = new Point(new MapPos(event.getDouble("x"), event.getDouble("y")), style);
                        // This class name and the Title, Description and Type entries are what
                        // EventPointLayer.onElementClick checks and reads.
                        point.setMetaDataElement("__class_name", new Variant("EventLayer"));
                        point.setMetaDataElement("Title", new Variant(event.getString("title")));
                        point.setMetaDataElement("Description", new Variant(event.getString("description")));
                        point.setMetaDataElement("Type", new Variant(event.getString("type")));
                        source.add(point);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> error.printStackTrace());
    }

    public final void createLayers() {
        //zoom level-dependent layers
        for (ZoomLevel level : ZoomLevel.values()) {
            EventPointLayer allEventLayer = new EventPointLayer(activity);
            VectorLayer layer = new VectorLayer(allEventLayer);
            layer.setVisibleZoomRange(new MapRange(level.getMinZoom(), level.getMaxZoom()));
            // Runs in the constructor before the timer is scheduled, so layersByName is filled
            // before the first refresh.
            activity.getMapView().getHelper().addLayer(layer);
            layersByName.put(level.name(), layer);
        }
    }



}
