// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;

// Outer ring only; holes are not used by the callers.
public class PolygonGeometry extends Geometry {
    private final MapPosVector poses;

    public PolygonGeometry(MapPosVector poses) { this.poses = poses; }

    public MapPosVector getPoses() { return poses; }

    @Override
    public MapBounds getBounds() { return LineGeometry.boundsOf(poses); }
}
