// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): a map tile's address.
package org.zenvevex.core;

public class Tile {
    public byte zoomLevel;
    public long tileX;
    public long tileY;
}
