package org.zenvevex.map.overlay;

import android.view.MotionEvent;

import org.zenvevex.android.maps.MapView;

/**
 * Overlays implementing this receive raw touch events together with the map they are drawn on.
 */
public interface ITouchableOverlay {
	
	/**
	 * Handles a touch event on the overlay.
	 * 
	 * @param event
	 *            the MotionEvent that triggered the current onTouch call.
	 * @param mapView
	 *            the map view the overlay belongs to.
	 * @return true if the touch event was handled, false if not.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView);
	

}
