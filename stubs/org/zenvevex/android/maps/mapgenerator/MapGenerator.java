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

    /** Frees what the renderer holds (here: nothing). */
    default void cleanup() {
    }

    /** The zoom level the map opens at; null: the map's own. */
    default Byte getStartZoomLevel() {
        return null;
    }

    default byte getZoomLevelMax() {
        return 22;
    }

    default boolean requiresInternetConnection() {
        return false;
    }
}
