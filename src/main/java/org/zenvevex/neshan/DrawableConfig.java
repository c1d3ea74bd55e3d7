/*
 * Supplies drawables for the location marker, routing endpoints and stations, plus resource ids
 * for bus, metro and walking icons.
 */
package org.zenvevex.neshan;

import android.graphics.drawable.Drawable;

public interface DrawableConfig {
	public Drawable getMyLocationMarker();
	public Drawable getRoutingPointA();
	public Drawable getRoutingPointB();
	public Drawable getStation();
	public int getBusStationId();
	public int getMetroStationId();
	public int[] getBusIconsId();
	public int[] getMetroIconsId();
	public int getWalkIconId();
}
