// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.projections.Projection;

public abstract class VectorDataSource {
    private final Projection projection;

    protected VectorDataSource(Projection projection) { this.projection = projection; }

    // Empty bounds: min is +infinity, max is -infinity.
    public MapBounds getDataExtent() { return new MapBounds(); }

    // Releases the native peer in the real SDK; nothing to release here.
    public void delete() { }

    // Nothing is drawn, so there is nothing to redraw.
    public void notifyElementsChanged() { }
}
