package org.zenvevex.neshan.model;

import com.carto.core.MapPos;

/**
 * A speed camera waiting to be announced: the route line it lies on and its map position.
 */
public class SpeedCamera {
    /**
     * Index of the route line holding the camera; stored as given, not checked.
     */
    public int lineNumber;
    public MapPos cameraPos;
    public SpeedCameraDetails details;

    public SpeedCamera(int lineNumber, MapPos cameraPos, SpeedCameraDetails details) {
        this.lineNumber = lineNumber;
        this.cameraPos = cameraPos;
        this.details = details;
    }
}
