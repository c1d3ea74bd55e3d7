// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

import com.carto.datasources.TileDataSource;

public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;

    protected TileLayer(TileDataSource dataSource) { this.dataSource = dataSource; }

    public TileDataSource getDataSource() { return dataSource; }

    // No tiles are cached here.
    public void clearTileCaches(boolean all) { }
}
