/*
 * Puts layers into the map view's layer list, by append or by insert at an index, and then reports
 * the same layer to the listener.
 */
package app.map.overlay;

import android.content.Context;

import com.carto.layers.Layer;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * 图层添加管理
 */
public class LayerManager{

        //地图引用
        public MapView mapView;
        //监听图层添加
        public LayerListener listener;

        public LayerManager(Context context, MapView mapView, LayerListener listener) {
            this.mapView = mapView;
            this.listener = listener;
        }

        /**
         * 添加一个图层
         *
         * @param layer
         */
        public void addLayer(Layer layer) {
            mapView.getLayers().add(layer);
            // The listener runs only after the layer is already in the map's list, so it sees the
            // layer in place.
            listener.onLayerAdded(layer);
        }

        /**
         * 插入一个图层
         *
         * @param layer
         */
        public void insertLayer(int position, Layer layer) {
            // The position is passed to the layer list's insert as given.
            mapView.getLayers().insert(position, layer);
            listener.onLayerAdded(layer);
        }

}
