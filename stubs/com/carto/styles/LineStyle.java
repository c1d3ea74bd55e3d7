// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class LineStyle extends Style {
    private final Bitmap bitmap;
    private final float width, stretchFactor;
    private final LineJoinType lineJoinType;
    private final LineEndType lineEndType;

    LineStyle(LineStyleBuilder b) {
        super(b);
        bitmap = b.bitmap;
        width = b.width;
        stretchFactor = b.stretchFactor;
        lineJoinType = b.lineJoinType;
        lineEndType = b.lineEndType;
    }

    public float getWidth() { return width; }
}
