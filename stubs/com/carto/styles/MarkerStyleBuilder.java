// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyleBuilder extends BillboardStyleBuilder {
    Bitmap bitmap;
    float size = -1; // -1: the bitmap's own size

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public void setSize(float size) { this.size = size; }

    public MarkerStyle buildStyle() { return new MarkerStyle(this); }
}
