// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

import com.carto.datasources.TileDataSource;
import com.carto.vectortiles.MBVectorTileDecoder;

public class VectorTileLayer extends TileLayer {
    private final MBVectorTileDecoder decoder;
    private VectorTileRenderOrder labelRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAYER;
    private long tileCacheCapacity = 10 * 1024 * 1024;

    public VectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource);
        this.decoder = decoder;
    }

    public void setLabelRenderOrder(VectorTileRenderOrder order) { labelRenderOrder = order; }
    public void setTileCacheCapacity(long capacity) { tileCacheCapacity = capacity; }
}
