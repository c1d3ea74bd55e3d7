/*
 * Keeps the map's layers in a name-keyed registry and applies the visibility rules for them.
 * Adding under a name that is already registered only makes the existing layer visible. Each first
 * add also records a default flag, and removeLayer and hideLayers only hide flagged layers unless
 * forced. saveVisibility and restoreVisibility take a snapshot of every layer's visible state and
 * reapply it.
 */
package app.map.layer;

import android.content.Context;
import android.util.SparseArray;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.carto.map.android.view.MapView;

public class LayerManager {

    public final Map<String, Layer> layers;
    /**
     * Per name, the overwrite flag from the first add; true marks a layer that removal only hides.
     */
    public final Map<String, Boolean> defaultVisibility;
    /**
     * Snapshot from the last saveVisibility; empty until then.
     */
    public final Map<String, Boolean> savedVisibility;
    public MapView mapView;

    public LayerManager(Context context, MapView mapview) {
        new SparseArray<>();
        layers = new HashMap<>();
        defaultVisibility = new HashMap<>();
        savedVisibility = new HashMap<>();
        this.mapView = mapview;
    }

    /**
     * The data source is wrapped in a new VectorLayer only for a new name; for a registered name
     * it is not used.
     */
    public synchronized void addVectorLayer(LocalVectorDataSource dataSource, String name, boolean overwrite) {
        if (layers.get(name) == null) {
            defaultVisibility.put(name, overwrite);
            VectorLayer newLayer = new VectorLayer(dataSource);
            mapView.getHelper().addLayer(newLayer);
            layers.put(name, newLayer);
        } else {
            Layer layer = layers.get(name);
            layer.setVisible(true);
        }
    }

    public synchronized boolean hasLayer(String name) {
        return layers.get(name) != null;
    }

    /**
     * Names saved but since removed are skipped; layers added after the snapshot keep their
     * current state.
     */
    public synchronized void restoreVisibility() {

        for (Map.Entry<String, Boolean> entry : savedVisibility.entrySet()) {
            Layer layer = layers.get(entry.getKey());
            if (layer != null) {
                layer.setVisible(entry.getValue());
            }
        }

    }

    /**
     * Calls onStart on each visible layer that implements LayerListener; updateLayers calls onStop
     * on all such layers regardless of visibility.
     */
    public void refreshVisibleLayers() {

        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            if (entry.getValue() instanceof LayerListener && entry.getValue().isVisible()) {
                ((LayerListener) entry.getValue()).onStart();
            }
        }

    }

    public synchronized void saveVisibility() {
        savedVisibility.clear();
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            savedVisibility.put(entry.getKey(), entry.getValue().isVisible());
        }

    }

    public void updateLayers() {
        for (Layer item : layers.values()) {
            if (item instanceof LayerListener) {
                ((LayerListener) item).onStop();
            }
        }
    }

    public synchronized boolean isLayerVisible(String name) {
        Layer ret = layers.get(name);
        return (ret != null && ret.isVisible());
    }

    public synchronized void addLayer(Layer layer, String name, boolean overwrite) {
        if (layers.get(name) == null) {
            defaultVisibility.put(name, overwrite);
            mapView.getHelper().addLayer(layer);
            layers.put(name, layer);
        } else {
            Layer themeLayer = layers.get(name);
            themeLayer.setVisible(true);
        }
    }

    /**
     * Same as addLayer but inserts at the given position in the map's layer list.
     */
    public synchronized void addLayerAt(int index, Layer layer, String name, boolean overwrite) {
        if (layers.get(name) == null) {
            defaultVisibility.put(name, overwrite);
            mapView.getHelper().insertLayer(index, layer);
            layers.put(name, layer);
        } else {
            Layer themeLayer = layers.get(name);
            themeLayer.setVisible(true);
        }
    }

    /**
     * With clear false, layers whose default flag is true stay as they are; with clear true, every
     * layer is hidden.
     */
    public synchronized void hideLayers(boolean clear) {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            if (defaultVisibility.get(entry.getKey()) && !clear)
                continue;
            entry.getValue().setVisible(false);
        }
    }

    public synchronized void removeLayer(String name, boolean removeDefaultAlso) {
        Layer layer = layers.get(name);
        if (layer == null)
            return;

        // default layers are only hidden unless removal is forced
        if (defaultVisibility.get(name) && !removeDefaultAlso) {
            layer.setVisible(false);
            return;
        }

        // Disposable layers release their resources before being detached from the map and dropped
        // from the registry.
        if (layer instanceof Disposable) {
            ((Disposable) layer).dispose();
        }
        mapView.getLayers().remove(layer);
        layers.remove(name);
    }

    /**
     * Shows or hides the layer registered under the name; an unknown name is ignored.
     */
    public synchronized void setLayerVisible(String name, boolean visible) {
        Layer layer = layers.get(name);
        if (layer != null)
            layer.setVisible(visible);
    }

    public synchronized Layer getLayer(String name) {
        return layers.get(name);
    }

    /**
     * True once saveVisibility has run with at least one layer registered.
     */
    public synchronized boolean hasSavedState() {
        return !savedVisibility.isEmpty();
    }

    public synchronized void setMapView(MapView mapView) {
        this.mapView = mapView;
    }


}
