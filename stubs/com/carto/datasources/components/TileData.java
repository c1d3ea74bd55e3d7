// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources.components;

import com.carto.core.BinaryData;

public class TileData {
    private final BinaryData data;
    private long maxAge = -1;

    public TileData(BinaryData data) { this.data = data; }

    public BinaryData getData() { return data; }
    /**
     * Always false here; the SDK returns the flag set on the tile.
     */
    public boolean isReplaceWithParent() { return false; }
    public void setMaxAge(long maxAge) { this.maxAge = maxAge; }
}
