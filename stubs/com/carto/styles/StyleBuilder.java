// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Color;

public abstract class StyleBuilder {
    Color color = new Color(0xffffffff);

    public void setColor(Color color) { this.color = color; }
}
