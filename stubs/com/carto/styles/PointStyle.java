// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyle extends Style {
    private final Bitmap bitmap;
    private final float size;

    PointStyle(PointStyleBuilder b) {
        super(b);
        bitmap = b.bitmap;
        size = b.size;
    }
}
