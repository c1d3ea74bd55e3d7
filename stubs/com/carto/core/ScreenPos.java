// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class ScreenPos {
    private final float x, y;

    public ScreenPos(float x, float y) { this.x = x; this.y = y; }

    public float getX() { return x; }
    public float getY() { return y; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScreenPos && x == ((ScreenPos) o).x && y == ((ScreenPos) o).y;
    }

    @Override
    public int hashCode() { return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y); }

    @Override
    public String toString() { return "ScreenPos [x=" + x + ", y=" + y + "]"; }
}
