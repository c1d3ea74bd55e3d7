package app.map.layer;

import com.carto.core.MapRange;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.map2.ZoomLevel;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

/**
 * Event Layers.
 *
 */

public class EventLayerGroup extends VectorLayer implements Disposable {

    public final HashMap<String, VectorLayer> layersByName=new HashMap<>();
    public MainActivity2 activity;

    /**
     * The timer thread is never cancelled, not even by dispose.
     */
    public EventLayerGroup( MainActivity2 activity) {
        super(new LocalVectorDataSource(MapView.PROJECTION));
        this.activity = activity;
        createLayers();
        new Timer().scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                refresh();
            }
        }, 5000,
                1000*5*60    //refresh every five minutes
        );

    }

    @Override
    public void dispose() {
        for (Map.Entry<String, VectorLayer> entry : layersByName.entrySet()) {
            // The map layers are removed before the map is cleared, so they leave the map view
            // too.
            activity.getMapView().getLayers().remove(entry.getValue());
        }
        layersByName.clear();
    }

    public void refresh() {
    }

    public final void createLayers() {
        //zoom level-dependent layers
        for (ZoomLevel level : ZoomLevel.values()) {
            // Each zoom level gets its own data source and layer, stored under the level name.
            EventPointLayer allEventLayer = new EventPointLayer(activity);
            VectorLayer layer = new VectorLayer(allEventLayer);
            layer.setVisibleZoomRange(new MapRange(level.getMinZoom(), level.getMaxZoom()));
            activity.getMapView().getHelper().addLayer(layer);
            layersByName.put(level.name(), layer);
        }
    }



}
