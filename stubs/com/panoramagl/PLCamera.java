// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

/**
 * Field of view in degrees, kept inside its range (the library allows 0.01 to 179 degrees).
 */
public class PLCamera implements PLICamera {

    public static final float FOV_MIN = 0.01f;
    public static final float FOV_MAX = 179.0f;

    public float fovMin = FOV_MIN;
    public float fovMax = FOV_MAX;
    public float fov = 90.0f;

    @Override
    public boolean setFov(float fov) {
        if (fov < fovMin || fov > fovMax) {
            this.fov = Math.max(fovMin, Math.min(fovMax, fov));
            return false;
        }
        this.fov = fov;
        return true;
    }

    @Override
    public boolean setFovRange(float min, float max) {
        if (min < FOV_MIN || max > FOV_MAX || min > max) {
            return false;
        }
        fovMin = min;
        fovMax = max;
        fov = Math.max(fovMin, Math.min(fovMax, fov));
        return true;
    }
}
