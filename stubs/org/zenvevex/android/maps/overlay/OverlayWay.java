// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): lines or polygons
// with their paints and their pixel positions at the last zoom level drawn.
package org.zenvevex.android.maps.overlay;

import android.graphics.Paint;
import android.graphics.Point;

import org.zenvevex.core.GeoPoint;

public class OverlayWay {
    public Paint paintFill;
    public Paint paintOutline;
    public GeoPoint[][] wayNodes;
    public Point[][] cachedWayPositions;
    public byte cachedZoomLevel = Byte.MIN_VALUE;

    public OverlayWay(GeoPoint[][] wayNodes) {
        this(wayNodes, null, null);
    }

    public OverlayWay(GeoPoint[][] wayNodes, Paint paintFill, Paint paintOutline) {
        setWayNodes(wayNodes);
        setPaint(paintFill, paintOutline);
    }

    public synchronized void setPaint(Paint paintFill, Paint paintOutline) {
        this.paintFill = paintFill;
        this.paintOutline = paintOutline;
    }

    public synchronized void setWayNodes(GeoPoint[][] wayNodes) {
        this.wayNodes = wayNodes;
        this.cachedWayPositions = null;
        if (wayNodes != null) {
            cachedWayPositions = new Point[wayNodes.length][];
            for (int i = 0; i < wayNodes.length; i++)
                cachedWayPositions[i] = new Point[wayNodes[i].length];
        }
        cachedZoomLevel = Byte.MIN_VALUE;
    }
}
