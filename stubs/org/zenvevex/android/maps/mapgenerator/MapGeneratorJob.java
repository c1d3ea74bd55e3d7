// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): one tile to render.
package org.zenvevex.android.maps.mapgenerator;

import org.zenvevex.core.Tile;

public class MapGeneratorJob {
    public Tile tile;
}
