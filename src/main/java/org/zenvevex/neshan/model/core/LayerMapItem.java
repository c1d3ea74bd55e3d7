package org.zenvevex.neshan.model.core;

import java.util.List;

/**
 * One map of a LayerItem (its "maps" list in the raw layer JSON); filled by Gson, so the field
 * names are the JSON keys. Items with the same key are equal, so they share one cached layer.
 */
public class LayerMapItem {
    public String key;
    public LayerMapItemType type;
    public String fileName;
    public String url;
    public String database;
    public String styleName;
    public List<MapItemStyle> style;
    public int minZoom;
    public int maxZoom;
    public int overZoom;

    /**
     * Returns the style parameter with the given name, or null when the map has none.
     */
    public MapItemStyle getStyle(String name) {
        if (style != null)
            for (MapItemStyle item : style)
                if (item.name != null && item.name.equals(name))
                    return item;
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the key counts, so two items with a null key are never equal.
        return obj instanceof LayerMapItem && key != null && key.equals(((LayerMapItem) obj).key);
    }

    @Override
    public int hashCode() {
        // Hashes only the key so that equal items hash alike.
        return key == null ? 0 : key.hashCode();
    }
}
