package org.zenvevex.neshan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenvevex.android.maps.overlay.Overlay;

/**
 * The map's named layers: adds, shows, hides and removes overlays by key, and keeps which of them
 * were shown so that they can be shown again (saveState/restoreState). Bottom layers are drawn
 * under the others. When the device runs out of memory for a layer, the LowMemeoryHandler is told.
 */
public class LayerManager {

    public interface LowMemeoryHandler {
        boolean onLowMemory(String key, Overlay over);
    }

    private final NeshanMapView map;
    /**
     * Insertion order kept, so hideLayer and saveState walk layers in the order they were first
     * added.
     */
    private final Map<String, Overlay> layers = new LinkedHashMap<String, Overlay>();
    private final Set<String> bottom = new HashSet<String>();
    /**
     * Keys shown at the last saveState; restoreState leaves it, so the same state can be restored
     * again.
     */
    private final Set<String> saved = new HashSet<String>();
    private LowMemeoryHandler lowMemeoryHandler;

    public LayerManager(NeshanMapView map) {
        this.map = map;
    }

    public void setLowMemeoryHandler(LowMemeoryHandler handler) {
        lowMemeoryHandler = handler;
    }

    public synchronized boolean hasLayer(String key) {
        return layers.containsKey(key);
    }

    /**
     * Adds the overlay under the key (a null overlay: the one the key already has) and shows it
     * when it was hidden; a bottom layer is drawn under the others.
     */
    public synchronized void addLayer(Overlay over, String key, boolean isBottom) {
        // A null overlay re-shows the overlay already stored under the key; an unknown key does
        // nothing.
        if (over == null)
            over = layers.get(key);
        if (over == null)
            return;
        try {
            Overlay old = layers.put(key, over);
            // Replacing a key's overlay takes the old one off the map, so one key never draws two
            // overlays.
            if (old != null && old != over)
                map.getOverlays().remove(old);
            if (isBottom)
                bottom.add(key);
            if (!map.getOverlays().contains(over)) {
                // Index 0 is drawn first, hence under everything added later.
                if (isBottom)
                    map.getOverlays().add(0, over);
                else
                    map.getOverlays().add(over);
            }
            if (over.isHidden())
                over.show();
            map.postInvalidate();
        } catch (OutOfMemoryError e) {
            if (lowMemeoryHandler != null)
                lowMemeoryHandler.onLowMemory(key, over);
        }
    }

    /** Hides the layer; unless hideOnly, it is also taken off the map and forgotten. */
    public synchronized void destroyLayer(String key, boolean hideOnly) {
        // hideOnly keeps the overlay stored, so addLayer with a null overlay can show it again.
        Overlay over = hideOnly ? layers.get(key) : layers.remove(key);
        if (over == null)
            return;
        over.hide();
        if (!hideOnly) {
            bottom.remove(key);
            map.getOverlays().remove(over);
        }
        map.postInvalidate();
    }

    /** Hides every layer; the bottom layers too when withBottom. */
    public synchronized void hideLayer(boolean withBottom) {
        // Hidden layers stay stored and on the map; only their visibility changes.
        for (Map.Entry<String, Overlay> layer : layers.entrySet())
            if (withBottom || !bottom.contains(layer.getKey()))
                layer.getValue().hide();
        map.postInvalidate();
    }

    /** Remembers which layers are shown now. */
    public synchronized void saveState() {
        saved.clear();
        for (Map.Entry<String, Overlay> layer : layers.entrySet())
            if (!layer.getValue().isHidden())
                saved.add(layer.getKey());
    }

    /** Shows again the layers that were shown at saveState. */
    public synchronized void restoreState() {
        // Layers removed since saveState are skipped.
        List<String> keys = new ArrayList<String>(saved);
        for (String key : keys) {
            Overlay over = layers.get(key);
            if (over != null && over.isHidden())
                over.show();
        }
        map.postInvalidate();
    }
}
