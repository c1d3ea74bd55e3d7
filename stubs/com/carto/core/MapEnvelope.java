// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class MapEnvelope {
    private final MapBounds bounds;

    public MapEnvelope(MapBounds bounds) { this.bounds = bounds; }

    public MapBounds getBounds() { return bounds; }

    @Override
    public String toString() { return "MapEnvelope [bounds=" + bounds + "]"; }
}
