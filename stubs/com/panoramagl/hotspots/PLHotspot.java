// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl.hotspots;

import com.panoramagl.PLIImage;

/**
 * A hotspot with an id and an image, placed at vertical angle atv and horizontal angle ath
 * (degrees), with a width and height relative to the panorama.
 */
public class PLHotspot implements PLIHotspot {

    public long identifier;
    public PLIImage image;
    public float atv;
    public float ath;
    public float width;
    public float height;
    public boolean touched;

    public PLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        this.identifier = identifier;
        this.image = image;
        this.atv = atv;
        this.ath = ath;
        this.width = width;
        this.height = height;
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    /**
     * Called when the hotspot is touched; subclasses add their handling and call this first.
     */
    @Override
    public boolean touchDown(Object sender) {
        touched = true;
        return true;
    }
}
