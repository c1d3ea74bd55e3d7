// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapTile;

public class HTTPTileDataSource extends TileDataSource {
    private final String baseURL;

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        super(minZoom, maxZoom);
        this.baseURL = baseURL;
    }

    // Fills the {zoom}/{z}, {x} and {y} tags of the URL template.
    public String buildTileURL(String baseURL, MapTile tile) {
        return baseURL.replace("{zoom}", String.valueOf(tile.getZoom())).replace("{z}", String.valueOf(tile.getZoom()))
                .replace("{x}", String.valueOf(tile.getX())).replace("{y}", String.valueOf(tile.getY()));
    }
}
