// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a box in microdegrees.
package org.zenvevex.core;

public class BoundingBox {
    public final int minLatitudeE6;
    public final int minLongitudeE6;
    public final int maxLatitudeE6;
    public final int maxLongitudeE6;

    public BoundingBox(int minLatitudeE6, int minLongitudeE6, int maxLatitudeE6, int maxLongitudeE6) {
        this.minLatitudeE6 = minLatitudeE6;
        this.minLongitudeE6 = minLongitudeE6;
        this.maxLatitudeE6 = maxLatitudeE6;
        this.maxLongitudeE6 = maxLongitudeE6;
    }

    public boolean contains(GeoPoint p) {
        double lat = p.getLatitude() * 1e6, lon = p.getLongitude() * 1e6;
        return lat >= minLatitudeE6 && lat <= maxLatitudeE6 && lon >= minLongitudeE6 && lon <= maxLongitudeE6;
    }
}
