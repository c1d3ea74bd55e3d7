// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

import com.panoramagl.hotspots.PLIHotspot;

/**
 * A panorama: its camera and the hotspots placed on it.
 */
public interface PLIPanorama {

    PLICamera getCamera();

    boolean addHotspot(PLIHotspot hotspot);
}
