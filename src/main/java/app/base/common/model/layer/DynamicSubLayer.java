/*
 * Plain holder for one sub-layer of a dynamic layer group: its id, title, icon and geometry type,
 * with public fields and a getter for each.
 */
package app.base.common.model.layer;

import org.zenvevex.neshan.map.tools.GeoType;

/**
 * One layer inside a DynamicLayer group.
 */
public class DynamicSubLayer {
    public int id;
    public String title;
    public String icon;
    public GeoType type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public GeoType getType() {
        return type;
    }
}
