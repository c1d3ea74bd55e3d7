// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

/**
 * The panorama camera: field of view in degrees and its allowed range.
 */
public interface PLICamera {

    boolean setFov(float fov);

    boolean setFovRange(float min, float max);
}
