// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;

public class LineGeometry extends Geometry {
    private final MapPosVector poses;

    public LineGeometry(MapPosVector poses) { this.poses = poses; }

    public MapPosVector getPoses() { return poses; }

    @Override
    public MapBounds getBounds() { return boundsOf(poses); }

    static MapBounds boundsOf(MapPosVector poses) {
        MapBounds b = new MapBounds();
        for (int i = 0; i < poses.size(); i++) b.expandToContain(poses.get(i));
        return b;
    }
}
