// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Geometry {
    public abstract MapBounds getBounds();

    public MapPos getCenterPos() { return getBounds().getCenter(); }
}
