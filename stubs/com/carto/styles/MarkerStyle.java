// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyle extends BillboardStyle {
    private final Bitmap bitmap;
    private final float size;

    MarkerStyle(MarkerStyleBuilder b) {
        super(b);
        bitmap = b.bitmap;
        size = b.size;
    }

    public Bitmap getBitmap() { return bitmap; }
    public float getSize() { return size; }
}
