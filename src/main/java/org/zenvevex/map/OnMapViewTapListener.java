/*
 * Tap callback; returning true stops RISMapView from calling later tap listeners.
 */
package org.zenvevex.map;

import org.zenvevex.core.GeoPoint;

public abstract class OnMapViewTapListener {
    public abstract boolean onTap(GeoPoint point, RISMapView view);
}
