// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.vectorelements.VectorElement;

public class VectorElementClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;
    private final VectorElement vectorElement;
    private final Layer layer;

    public VectorElementClickInfo(ClickType clickType, MapPos clickPos, VectorElement vectorElement, Layer layer) {
        this.clickType = clickType;
        this.clickPos = clickPos;
        this.vectorElement = vectorElement;
        this.layer = layer;
    }

    public ClickType getClickType() { return clickType; }
    public MapPos getClickPos() { return clickPos; }
    public VectorElement getVectorElement() { return vectorElement; }
    public Layer getLayer() { return layer; }
}
