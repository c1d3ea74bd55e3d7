// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/**
 * Only setters are kept; the SDK builder also has matching getters.
 */
public class BalloonPopupStyleBuilder extends BillboardStyleBuilder {
    Color strokeColor = new Color(0xff000000), leftColor = new Color(0xffffffff), rightColor = new Color(0xffffffff);
    int strokeWidth = 1, cornerRadius = 3, triangleWidth = 20, triangleHeight = 20;
    BalloonPopupMargins leftMargins = new BalloonPopupMargins(6, 6, 6, 6), rightMargins = new BalloonPopupMargins(6, 6, 6, 6);
    Bitmap leftImage, rightImage;

    public void setStrokeColor(Color c) { strokeColor = c; }
    public void setLeftColor(Color c) { leftColor = c; }
    public void setRightColor(Color c) { rightColor = c; }
    public void setStrokeWidth(int w) { strokeWidth = w; }
    public void setCornerRadius(int r) { cornerRadius = r; }
    public void setTriangleWidth(int w) { triangleWidth = w; }
    public void setTriangleHeight(int h) { triangleHeight = h; }
    public void setLeftMargins(BalloonPopupMargins m) { leftMargins = m; }
    public void setRightMargins(BalloonPopupMargins m) { rightMargins = m; }
    public void setLeftImage(Bitmap b) { leftImage = b; }
    public void setRightImage(Bitmap b) { rightImage = b; }

    public BalloonPopupStyle buildStyle() { return new BalloonPopupStyle(this); }
}
