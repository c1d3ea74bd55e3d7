// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a marked point.
package org.zenvevex.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.zenvevex.core.GeoPoint;

public class OverlayItem {
    private GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this(point, title, snippet, null);
    }

    public OverlayItem(GeoPoint point, String title, String snippet, Drawable marker) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
        this.marker = marker;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public Drawable getMarker() {
        return marker;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
