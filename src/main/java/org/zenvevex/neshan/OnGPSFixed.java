package org.zenvevex.neshan;

import android.location.Location;

import org.zenvevex.core.GeoPoint;

/**
 * Called by GPSManager with each location fix inside the map's area, as a Location and as a map point.
 */
public interface OnGPSFixed {
    /**
     * GPSManager does not use the return value.
     */
    boolean onLocationChanged(Location location, GeoPoint point);
}
