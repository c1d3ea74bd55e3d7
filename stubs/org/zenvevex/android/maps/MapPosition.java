// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): centre and zoom.
package org.zenvevex.android.maps;

import org.zenvevex.core.GeoPoint;

public class MapPosition {
    private final GeoPoint center;
    private final byte zoomLevel;

    MapPosition(GeoPoint center, byte zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public byte getZoomLevel() {
        return zoomLevel;
    }
}
