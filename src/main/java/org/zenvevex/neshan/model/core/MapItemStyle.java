package org.zenvevex.neshan.model.core;

/**
 * One style parameter of a map's vector tile decoder: its name, the value it starts with, and the
 * values a right-menu style item sets when switched on (active) or off (deactivate).
 */
public class MapItemStyle {
    /**
     * Matched exactly by LayerMapItem.getStyle; a null name never matches.
     */
    public String name;
    public String value;
    public String active;
    public String deactivate;
}
