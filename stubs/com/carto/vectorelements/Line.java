// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineStyle;

public class Line extends VectorElement {
    /**
     * Fixed at construction, unlike the SDK's Line, which also has setPoses and setStyle.
     */
    private final LineGeometry geometry;
    private final LineStyle style;

    public Line(LineGeometry geometry, LineStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    public Line(MapPosVector poses, LineStyle style) { this(new LineGeometry(poses), style); }

    @Override
    public LineGeometry getGeometry() { return geometry; }
    public MapPosVector getPoses() { return geometry.getPoses(); }
    public LineStyle getStyle() { return style; }
}
