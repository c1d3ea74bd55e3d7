/*
 * Holds the tile range, block range, zoom level and bitmask settings for a map query as
 * package-visible fields. toString prints every field.
 */
package org.zenvevex.map.reader;

class QueryParameters {
	long fromBaseTileX;
	long fromBaseTileY;
	long fromBlockX;
	long fromBlockY;
	int queryTileBitmask;
	int queryZoomLevel;
	long toBaseTileX;
	long toBaseTileY;
	long toBlockX;
	long toBlockY;
	boolean useTileBitmask;

	@Override
	public String toString() {
		return "QueryParameters [fromBaseTileX=" + fromBaseTileX + ", fromBaseTileY=" + fromBaseTileY + ", fromBlockX="
				+ fromBlockX + ", fromBlockY=" + fromBlockY + ", queryTileBitmask=" + queryTileBitmask
				+ ", queryZoomLevel=" + queryZoomLevel + ", toBaseTileX=" + toBaseTileX + ", toBaseTileY="
				+ toBaseTileY + ", toBlockX=" + toBlockX + ", toBlockY=" + toBlockY + ", useTileBitmask="
				+ useTileBitmask + "]";
	}
}
