// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class ScreenBounds {
    private final ScreenPos min, max;

    public ScreenBounds(ScreenPos a, ScreenPos b) {
        min = new ScreenPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()));
        max = new ScreenPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()));
    }

    public ScreenPos getMin() { return min; }
    public ScreenPos getMax() { return max; }
    public float getWidth() { return max.getX() - min.getX(); }
    public float getHeight() { return max.getY() - min.getY(); }
    public ScreenPos getCenter() { return new ScreenPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2); }

    @Override
    public String toString() { return "ScreenBounds [min=" + min + ", max=" + max + "]"; }
}
