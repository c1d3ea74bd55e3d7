// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;

// Tiles below zoomLevel come from the first source, the rest from the second.
public class CombinedTileDataSource extends TileDataSource {
    private final TileDataSource first, second;
    private final int zoomLevel;

    public CombinedTileDataSource(TileDataSource first, TileDataSource second, int zoomLevel) {
        super(Math.min(first.getMinZoom(), second.getMinZoom()), Math.max(first.getMaxZoom(), second.getMaxZoom()));
        this.first = first;
        this.second = second;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public TileData loadTile(MapTile tile) { return (tile.getZoom() < zoomLevel ? first : second).loadTile(tile); }
}
