// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl.hotspots;

/**
 * A touchable element placed on a panorama.
 */
public interface PLIHotspot {

    long getIdentifier();

    boolean touchDown(Object sender);
}
