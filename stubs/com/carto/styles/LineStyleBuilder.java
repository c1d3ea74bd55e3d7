// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;

/**
 * Setters only; the SDK builder also offers getters for these.
 */
public class LineStyleBuilder extends StyleBuilder {
    Bitmap bitmap;
    float width = 12, stretchFactor = 1;
    LineJoinType lineJoinType = LineJoinType.LINE_JOIN_TYPE_MITER;
    LineEndType lineEndType = LineEndType.LINE_END_TYPE_ROUND;

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public void setWidth(float width) { this.width = width; }
    public void setStretchFactor(float factor) { stretchFactor = factor; }
    public void setLineJoinType(LineJoinType type) { lineJoinType = type; }
    public void setLineEndType(LineEndType type) { lineEndType = type; }

    public LineStyle buildStyle() { return new LineStyle(this); }
}
