// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class MapVec {
    private final double x, y, z;

    public MapVec(double x, double y) { this(x, y, 0); }
    public MapVec(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapVec)) return false;
        MapVec v = (MapVec) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() { return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode(); }

    @Override
    public String toString() { return "MapVec [x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
