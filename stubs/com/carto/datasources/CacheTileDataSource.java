// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;

// Passes loads through to its source; the capacity is only kept.
public abstract class CacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private long capacity;

    protected CacheTileDataSource(TileDataSource dataSource, long capacity) {
        super(dataSource.getMinZoom(), dataSource.getMaxZoom());
        this.dataSource = dataSource;
        this.capacity = capacity;
    }

    public void setCapacity(long capacity) { this.capacity = capacity; }

    @Override
    public TileData loadTile(MapTile tile) { return dataSource.loadTile(tile); }
}
