package org.zenvevex.neshan.map.tools;

/**
 * Kind of geometry a map layer request shows: database points, lines or polygons, an online
 * (server) point layer, or a custom layer built by its own class. The names are also read from
 * the menu JSON ("geometry_type").
 */
public enum GeoType {
    /**
     * Renaming a constant changes the text expected in the menu JSON.
     */
    Point, Line, Polygon, Online, Custom
}
