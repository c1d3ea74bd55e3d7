package org.zenvevex.map.overlay;

import org.zenvevex.android.maps.overlay.Overlay;

/**
 * Wraps a group of map content behind one overlay that can be added to the map.
 */
public abstract class OverlayList {
	/**
	 * get root overlay of this class
	 * @return the root overlay
	 */
	public abstract Overlay getOverlay();

}
