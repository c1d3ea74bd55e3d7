// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

import com.carto.core.MapRange;

public abstract class Layer {
    private boolean visible = true;
    private MapRange visibleZoomRange = new MapRange(0, Float.POSITIVE_INFINITY);
    private int updatePriority;

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public MapRange getVisibleZoomRange() { return visibleZoomRange; }
    public void setVisibleZoomRange(MapRange range) { visibleZoomRange = range; }

    public void setUpdatePriority(int priority) { updatePriority = priority; }

    // Nothing is cached or drawn, so a refresh has nothing to do.
    public void refresh() { }

    // Releases the native peer in the real SDK; nothing to release here.
    public void delete() { }
}
