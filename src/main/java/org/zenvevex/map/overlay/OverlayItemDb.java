/*
 * An overlay item that also carries an integer id. Both constructors store it through setID, and
 * DatabaseItemizedOverlay fills it with the row's id column.
 */
package org.zenvevex.map.overlay;

import android.graphics.drawable.Drawable;

import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.core.GeoPoint;

public class OverlayItemDb extends OverlayItem {
	private int id;

	public OverlayItemDb(int id, GeoPoint point,
			String title, String snippet) {
		super(point, title, snippet);
		this.setID(id);
	}

	public OverlayItemDb(int id, GeoPoint point,
			String title, String snippet, Drawable marker) {
		super(point, title, snippet, marker);
		this.setID(id);
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

}
