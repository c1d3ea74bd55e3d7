// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): degrees <-> pixels.
package org.zenvevex.android.maps;

import android.graphics.Point;

import org.zenvevex.core.GeoPoint;

public interface Projection {
    /** The point's pixel on the view (null out: a new Point). */
    Point toPixels(GeoPoint in, Point out);

    /** The point under a pixel of the view. */
    GeoPoint fromPixels(int x, int y);

    /** The point's absolute pixel on the whole world map at a zoom level (null out: a new Point). */
    Point toPoint(GeoPoint in, Point out, byte zoomLevel);
}
