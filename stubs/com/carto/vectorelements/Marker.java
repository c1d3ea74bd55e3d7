// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;

public class Marker extends Billboard {
    private MarkerStyle style;

    public Marker(MapPos pos, MarkerStyle style) {
        super(pos);
        this.style = style;
    }

    public MarkerStyle getStyle() { return style; }
    public void setStyle(MarkerStyle style) { this.style = style; }
}
