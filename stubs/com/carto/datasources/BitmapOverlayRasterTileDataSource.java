// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import com.carto.core.MapPosVector;
import com.carto.core.ScreenPosVector;
import com.carto.graphics.Bitmap;
import com.carto.projections.Projection;

/**
 * Only keeps its arguments: loadTile gives null, while the SDK tiles the bitmap.
 */
public class BitmapOverlayRasterTileDataSource extends TileDataSource {
    private final Bitmap bitmap;
    private final Projection projection;
    private final MapPosVector mapPoses;
    private final ScreenPosVector bitmapPoses;

    public BitmapOverlayRasterTileDataSource(int minZoom, int maxZoom, Bitmap bitmap, Projection projection,
                                             MapPosVector mapPoses, ScreenPosVector bitmapPoses) {
        super(minZoom, maxZoom);
        this.bitmap = bitmap;
        this.projection = projection;
        this.mapPoses = mapPoses;
        this.bitmapPoses = bitmapPoses;
    }
}
