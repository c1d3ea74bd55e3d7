// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a list of ways drawn
// as paths over the map.
package org.zenvevex.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zenvevex.android.maps.Projection;

public class ArrayWayOverlay extends Overlay {
    private final Paint defaultPaintFill;
    private final Paint defaultPaintOutline;
    private final List<OverlayWay> overlayWays = new ArrayList<>();
    protected final Path path = new Path();
    /** The fork's flag for drawing through two bitmaps; the drawing here is direct. */
    protected boolean doualBitmap;

    public ArrayWayOverlay(Paint defaultPaintFill, Paint defaultPaintOutline) {
        this.defaultPaintFill = defaultPaintFill;
        this.defaultPaintOutline = defaultPaintOutline;
    }

    public synchronized void addWay(OverlayWay overlayWay) {
        overlayWays.add(overlayWay);
    }

    public synchronized void addWays(Collection<? extends OverlayWay> ways) {
        overlayWays.addAll(ways);
    }

    public synchronized void clear() {
        overlayWays.clear();
    }

    public synchronized int size() {
        return overlayWays.size();
    }

    /** The way at the index; null when there is none (the list may change while it is drawn). */
    protected synchronized OverlayWay createWay(int index) {
        return index < overlayWays.size() ? overlayWays.get(index) : null;
    }

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        for (int index = 0; index < size(); index++) {
            OverlayWay way = createWay(index);
            if (way == null)
                continue;
            synchronized (way) {
                if (way.wayNodes == null || way.wayNodes.length == 0)
                    continue;
                if (way.cachedZoomLevel != drawZoomLevel) {
                    for (int i = 0; i < way.wayNodes.length; i++)
                        for (int j = 0; j < way.wayNodes[i].length; j++)
                            way.cachedWayPositions[i][j] = projection.toPoint(way.wayNodes[i][j], way.cachedWayPositions[i][j], drawZoomLevel);
                    way.cachedZoomLevel = drawZoomLevel;
                }
                assemblePath(drawPosition, way);
                drawPathOnCanvas(canvas, way);
            }
        }
    }

    protected void assemblePath(Point drawPosition, OverlayWay way) {
        path.reset();
        for (Point[] positions : way.cachedWayPositions) {
            if (positions.length == 0)
                continue;
            path.moveTo(positions[0].x - drawPosition.x, positions[0].y - drawPosition.y);
            for (int j = 1; j < positions.length; j++)
                path.lineTo(positions[j].x - drawPosition.x, positions[j].y - drawPosition.y);
        }
    }

    protected void drawPathOnCanvas(Canvas canvas, OverlayWay way) {
        Paint outline = way.paintOutline != null ? way.paintOutline : defaultPaintOutline;
        Paint fill = way.paintFill != null ? way.paintFill : defaultPaintFill;
        if (outline != null)
            canvas.drawPath(path, outline);
        if (fill != null && fill != outline)
            canvas.drawPath(path, fill);
    }
}
