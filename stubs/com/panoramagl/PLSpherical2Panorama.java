// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

import com.panoramagl.hotspots.PLIHotspot;

import java.util.ArrayList;
import java.util.List;

/**
 * A sphere textured with one equirectangular image (2:1, e.g. 2048x1024); keeps the image, the
 * camera and the hotspots.
 */
public class PLSpherical2Panorama implements PLIPanorama {

    public PLIImage image;
    public final PLICamera camera = new PLCamera();
    public final List<PLIHotspot> hotspots = new ArrayList<>();

    public void setImage(PLIImage image) {
        this.image = image;
    }

    @Override
    public PLICamera getCamera() {
        return camera;
    }

    @Override
    public boolean addHotspot(PLIHotspot hotspot) {
        if (hotspot == null || hotspots.contains(hotspot)) {
            return false;
        }
        return hotspots.add(hotspot);
    }

}
