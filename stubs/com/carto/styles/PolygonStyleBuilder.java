// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

public class PolygonStyleBuilder extends StyleBuilder {
    LineStyle lineStyle;

    public void setLineStyle(LineStyle lineStyle) { this.lineStyle = lineStyle; }

    public PolygonStyle buildStyle() { return new PolygonStyle(this); }
}
