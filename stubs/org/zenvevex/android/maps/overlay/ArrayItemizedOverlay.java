// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a list of marked
// points; a tap on an item's marker calls onTap(index).
package org.zenvevex.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.android.maps.MapView;
import org.zenvevex.android.maps.Projection;
import org.zenvevex.core.GeoPoint;

public class ArrayItemizedOverlay extends Overlay {
    private final Drawable defaultMarker;
    private final List<OverlayItem> overlayItems = new ArrayList<>();

    public ArrayItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Centres the marker's bounds on its point. */
    public static Drawable boundCenter(Drawable marker) {
        if (marker != null)
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight() / 2,
                    marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, marker.getIntrinsicHeight() - marker.getIntrinsicHeight() / 2);
        return marker;
    }

    /** Puts the marker's bottom centre on its point. */
    public static Drawable boundCenterBottom(Drawable marker) {
        if (marker != null)
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                    marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    public synchronized void addItem(OverlayItem overlayItem) {
        overlayItems.add(overlayItem);
    }

    public synchronized void removeItem(OverlayItem overlayItem) {
        overlayItems.remove(overlayItem);
    }

    public synchronized void clear() {
        overlayItems.clear();
    }

    public synchronized int size() {
        return overlayItems.size();
    }

    protected synchronized OverlayItem createItem(int index) {
        return index < overlayItems.size() ? overlayItems.get(index) : null;
    }

    /** The items are in place (nothing to prepare here). */
    protected void populate() {
    }

    /** A tap on the item at the index; true when it was used. */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(OverlayItem item) {
        Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
        if (marker != null && marker.getBounds().isEmpty())
            boundCenter(marker);
        return marker;
    }

    @Override
    public boolean onTap(GeoPoint geoPoint, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(geoPoint, null);
        for (int index = size() - 1; index >= 0; index--) {
            OverlayItem item = createItem(index);
            Drawable marker = item == null ? null : markerOf(item);
            if (marker == null)
                continue;
            Point at = projection.toPixels(item.getPoint(), null);
            if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y))
                return onTap(index);
        }
        return false;
    }

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        for (int index = 0; index < size(); index++) {
            OverlayItem item = createItem(index);
            Drawable marker = item == null ? null : markerOf(item);
            if (marker == null)
                continue;
            Point at = projection.toPoint(item.getPoint(), null, drawZoomLevel);
            Rect bounds = marker.copyBounds();
            marker.setBounds(bounds.left + at.x - drawPosition.x, bounds.top + at.y - drawPosition.y,
                    bounds.right + at.x - drawPosition.x, bounds.bottom + at.y - drawPosition.y);
            marker.draw(canvas);
            marker.setBounds(bounds);
        }
    }
}
