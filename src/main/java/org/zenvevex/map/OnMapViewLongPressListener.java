/*
 * Long-press callback; returning true stops RISMapView from calling later listeners.
 */
package org.zenvevex.map;

import org.zenvevex.core.GeoPoint;

public abstract class OnMapViewLongPressListener{
    public abstract boolean onLongPress(GeoPoint point, RISMapView view);
}
