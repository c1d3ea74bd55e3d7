/*
 * Callback that receives a layer after it has been added.
 */
package app.map.overlay;

import com.carto.layers.Layer;

/**
 * 图层添加监听事件
 *
 */
public interface LayerListener {
    void onLayerAdded(Layer layer);
}
