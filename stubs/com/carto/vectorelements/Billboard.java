// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;

public abstract class Billboard extends VectorElement {
    private MapPos pos;

    Billboard(MapPos pos) { this.pos = pos; }

    public MapPos getPos() { return pos; }
    public void setPos(MapPos pos) { this.pos = pos; }

    @Override
    public PointGeometry getGeometry() { return new PointGeometry(pos); }
}
