// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a tile renderer.
package org.zenvevex.android.maps.mapgenerator;

import android.graphics.Bitmap;

import org.zenvevex.core.GeoPoint;

public interface MapGenerator {
    /** Draws the job's tile into the bitmap; false when it could not. */
    boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap);

    GeoPoint getStartPoint();

    /** Names the tile cache of this renderer (non-stock). */
    Object getCacheId();
}
