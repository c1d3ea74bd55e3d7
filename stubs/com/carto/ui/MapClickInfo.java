// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.ui;

import com.carto.core.MapPos;

public class MapClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;

    public MapClickInfo(ClickType clickType, MapPos clickPos) {
        this.clickType = clickType;
        this.clickPos = clickPos;
    }

    public ClickType getClickType() { return clickType; }
    public MapPos getClickPos() { return clickPos; }
}
