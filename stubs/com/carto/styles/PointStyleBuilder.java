// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyleBuilder extends StyleBuilder {
    Bitmap bitmap;
    float size = 20;

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public void setSize(float size) { this.size = size; }

    public PointStyle buildStyle() { return new PointStyle(this); }
}
