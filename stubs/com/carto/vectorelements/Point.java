// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.styles.PointStyle;

public class Point extends VectorElement {
    private MapPos pos;
    private PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        this.pos = pos;
        this.style = style;
    }

    public MapPos getPos() { return pos; }
    public void setPos(MapPos pos) { this.pos = pos; }
    public void setStyle(PointStyle style) { this.style = style; }

    @Override
    public PointGeometry getGeometry() { return new PointGeometry(pos); }
}
