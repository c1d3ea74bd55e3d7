package app.map.layer;

import app.map.overlay.PointMarkerSource;
import app.map.overlay.ElementClickListener;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * base class for map data layers that handle element clicks.
 */
public abstract class MapBaseLayer extends PointMarkerSource implements ElementClickListener {


    public MapBaseLayer() {
        // Every layer of this kind uses the map view's projection.
        super(MapView.PROJECTION);
    }

}
