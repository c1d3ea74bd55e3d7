// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;

public abstract class TileDataSource {
    private final int minZoom, maxZoom;

    protected TileDataSource(int minZoom, int maxZoom) { this.minZoom = minZoom; this.maxZoom = maxZoom; }

    public int getMinZoom() { return minZoom; }
    public int getMaxZoom() { return maxZoom; }

    // Nothing is fetched or decoded here: no tile unless a subclass supplies one.
    public TileData loadTile(MapTile tile) { return null; }
}
