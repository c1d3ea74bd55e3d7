// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

public class MemoryCacheTileDataSource extends CacheTileDataSource {
    public MemoryCacheTileDataSource(TileDataSource dataSource) { super(dataSource, 6 * 1024 * 1024); }
}
