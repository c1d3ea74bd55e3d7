package app.map2;

import java.util.List;

import app.base.common.model.layer.DynamicSubLayer;

/**
 * A server-defined layer group of the right menu (MapApi.getDynamicLayers). A merged one is a
 * single switch for its category; otherwise each sub-layer gets its own entry.
 */
public class DynamicLayer {
    public String key;
    public String title;
    public String icon;
    public int order;
    /**
     * When true, the whole layers list is shown as one switch for categoryId. When false, each
     * sub-layer gets its own menu entry.
     */
    public boolean merged;
    public String tag;
    public int categoryId;
    public boolean active;
    public List<DynamicSubLayer> layers;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public boolean isMerged() {
        return merged;
    }

    public String getTag() {
        return tag;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isActive() {
        return active;
    }

    public List<DynamicSubLayer> getLayers() {
        return layers;
    }
}
