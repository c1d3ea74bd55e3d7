// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class MapRange {
    private final float min, max;

    public MapRange(float min, float max) { this.min = min; this.max = max; }

    public float getMin() { return min; }
    public float getMax() { return max; }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapRange && min == ((MapRange) o).min && max == ((MapRange) o).max;
    }

    @Override
    public int hashCode() { return Float.floatToIntBits(min) * 31 + Float.floatToIntBits(max); }

    @Override
    public String toString() { return "MapRange [min=" + min + ", max=" + max + "]"; }
}
