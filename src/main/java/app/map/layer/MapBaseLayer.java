package app.map.layer;

import mapkit.core.layer.PointMarkerSource;
import mapkit.core.layer.ElementSource;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * base class for map data layers that handle element clicks.
 */
public abstract class MapBaseLayer extends PointMarkerSource implements ElementSource {


    public MapBaseLayer() {
        // Every layer of this kind uses the map view's projection.
        super(MapView.PROJECTION);
    }

}
