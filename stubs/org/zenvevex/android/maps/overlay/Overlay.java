// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a layer drawn over the
// map, with the fork's hide() and show().
package org.zenvevex.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.zenvevex.android.maps.MapView;
import org.zenvevex.android.maps.Projection;
import org.zenvevex.core.GeoPoint;

public abstract class Overlay {
    private volatile boolean hidden;

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** A tap on the map; true when this overlay used it. */
    public boolean onTap(GeoPoint geoPoint, MapView mapView) {
        return false;
    }

    /** Draws the overlay; drawPosition is the view's top-left corner in absolute pixels at the zoom level. */
    protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel);

    /** True when the drawing should stop (drawing here is never interrupted). */
    protected boolean isInterrupted() {
        return false;
    }

    /** True when the view's size changed during the drawing (it never does here). */
    protected boolean sizeHasChanged() {
        return false;
    }

    public final void draw(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        if (!hidden)
            drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
    }
}
