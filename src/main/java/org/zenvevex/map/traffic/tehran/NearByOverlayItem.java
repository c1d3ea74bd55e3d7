/*
 * Adds a free-form type string to a database overlay item. Either constructor sets it, with or
 * without a custom marker, and getType reads it back.
 */
package org.zenvevex.map.traffic.tehran;

import android.graphics.drawable.Drawable;

import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.overlay.OverlayItemDb;

public class NearByOverlayItem extends OverlayItemDb{

	/**
	 * Stored as given by either constructor or setType; null is not rejected.
	 */
	private String type;
	
	public NearByOverlayItem(int id, String type,GeoPoint point, String title, String snippet) {
		super(id, point, title, snippet);
		
		setType(type);
	}

	public NearByOverlayItem(int id, String type, GeoPoint point, String title, String snippet, Drawable marker) {
		super(id, point, title, snippet, marker);
		
		setType(type);
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
