// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.PolygonStyle;

public class Polygon extends VectorElement {
    private final PolygonGeometry geometry;
    private final PolygonStyle style;

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    public Polygon(MapPosVector poses, PolygonStyle style) { this(new PolygonGeometry(poses), style); }

    @Override
    public PolygonGeometry getGeometry() { return geometry; }
}
