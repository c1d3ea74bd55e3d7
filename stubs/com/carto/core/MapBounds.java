// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class MapBounds {
    private MapPos min, max;

    public MapBounds() {
        min = new MapPos(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        max = new MapPos(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    // Corners may be given in any order; min/max are sorted per axis.
    public MapBounds(MapPos a, MapPos b) {
        min = new MapPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        max = new MapPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public MapPos getMin() { return min; }
    public MapPos getMax() { return max; }

    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2);
    }

    public MapVec getDelta() {
        return new MapVec(max.getX() - min.getX(), max.getY() - min.getY(), max.getZ() - min.getZ());
    }

    public boolean contains(MapPos p) {
        return p.getX() >= min.getX() && p.getX() <= max.getX() && p.getY() >= min.getY() && p.getY() <= max.getY();
    }

    public void expandToContain(MapPos p) {
        min = new MapPos(Math.min(min.getX(), p.getX()), Math.min(min.getY(), p.getY()), Math.min(min.getZ(), p.getZ()));
        max = new MapPos(Math.max(max.getX(), p.getX()), Math.max(max.getY(), p.getY()), Math.max(max.getZ(), p.getZ()));
    }

    public void expandToContain(MapBounds b) {
        if (b.min.getX() > b.max.getX()) return; // empty
        expandToContain(b.min);
        expandToContain(b.max);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapBounds && min.equals(((MapBounds) o).min) && max.equals(((MapBounds) o).max);
    }

    @Override
    public int hashCode() { return min.hashCode() * 31 + max.hashCode(); }

    @Override
    public String toString() { return "MapBounds [min=" + min + ", max=" + max + "]"; }
}
