// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

public class PolygonStyle extends Style {
    private final LineStyle lineStyle;

    PolygonStyle(PolygonStyleBuilder b) {
        super(b);
        lineStyle = b.lineStyle;
    }
}
