/*
 * Forwards vector element click events from the Carto layer listener to the held MapView, and
 * returns the view's boolean result unchanged to the caller.
 */
package app.map.listener;

import com.carto.layers.VectorElementEventListener;
import com.carto.ui.VectorElementClickInfo;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * 地图点击事件监听
 *
 */
public class MapClickListener extends VectorElementEventListener {
    public final MapView mapView;

    public MapClickListener(MapView mapView){
        this.mapView = mapView;
    }

    @Override
    public boolean onVectorElementClicked(VectorElementClickInfo vectorElementClickInfo) {
        // The caller decides from this boolean whether the click is consumed, so whatever the map
        // view returns controls that decision.
        return mapView.onVectorElementClick(vectorElementClickInfo);
    }

}
