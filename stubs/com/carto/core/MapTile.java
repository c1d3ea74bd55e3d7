// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

public class MapTile {
    private final int x, y, zoom, frameNr;

    public MapTile(int x, int y, int zoom, int frameNr) { this.x = x; this.y = y; this.zoom = zoom; this.frameNr = frameNr; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZoom() { return zoom; }

    // Unique per (zoom, x, y): tiles of lower zooms are numbered first.
    public long getTileId() {
        long base = ((1L << (2 * zoom)) - 1) / 3;
        return (base + ((long) y << zoom) + x) * 16 + frameNr;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapTile)) return false;
        MapTile t = (MapTile) o;
        return x == t.x && y == t.y && zoom == t.zoom && frameNr == t.frameNr;
    }

    @Override
    public int hashCode() { return (int) getTileId(); }

    @Override
    public String toString() { return "MapTile [x=" + x + ", y=" + y + ", zoom=" + zoom + "]"; }
}
