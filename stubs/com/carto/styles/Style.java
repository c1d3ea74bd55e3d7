// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

import com.carto.graphics.Color;

public abstract class Style {
    private final Color color;

    Style(StyleBuilder b) { color = b.color; }
}
