// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.layers;

public enum VectorTileRenderOrder { VECTOR_TILE_RENDER_ORDER_HIDDEN, VECTOR_TILE_RENDER_ORDER_LAYER, VECTOR_TILE_RENDER_ORDER_LAST }
