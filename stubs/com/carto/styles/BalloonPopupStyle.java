// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

/**
 * Keeps the builder's values but has no getters, unlike the SDK's style.
 */
public class BalloonPopupStyle extends BillboardStyle {
    private final Color strokeColor, leftColor, rightColor;
    private final int strokeWidth, cornerRadius, triangleWidth, triangleHeight;
    private final BalloonPopupMargins leftMargins, rightMargins;
    private final Bitmap leftImage, rightImage;

    BalloonPopupStyle(BalloonPopupStyleBuilder b) {
        super(b);
        strokeColor = b.strokeColor;
        leftColor = b.leftColor;
        rightColor = b.rightColor;
        strokeWidth = b.strokeWidth;
        cornerRadius = b.cornerRadius;
        triangleWidth = b.triangleWidth;
        triangleHeight = b.triangleHeight;
        leftMargins = b.leftMargins;
        rightMargins = b.rightMargins;
        leftImage = b.leftImage;
        rightImage = b.rightImage;
    }
}
