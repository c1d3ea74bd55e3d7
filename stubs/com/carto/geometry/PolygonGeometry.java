// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;

public class PolygonGeometry extends Geometry {
    private final MapPosVector poses;

    public PolygonGeometry(MapPosVector poses) { this.poses = poses; }

    // Holes only matter to drawing, which this stand-in does not do.
    public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) { this(poses); }

    /**
     * The Carto class also has getHoles. Here the holes passed to the constructor are dropped, so
     * they cannot be read back.
     */
    public MapPosVector getPoses() { return poses; }

    @Override
    public MapBounds getBounds() { return LineGeometry.boundsOf(poses); }
}
