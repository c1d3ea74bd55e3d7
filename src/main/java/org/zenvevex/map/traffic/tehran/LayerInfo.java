package org.zenvevex.map.traffic.tehran;

import org.zenvevex.map.utils.WKBParser;

/**
 * One row of the layers panel: the layer's table (or, for point layers, its type in the nearby
 * table), its kind of geometry, its name and its id.
 */
public class LayerInfo {
    /**
     * For point layers this holds a type within the nearby table, not a table name; check getType
     * before using it as a table.
     */
    private final String tableName;
    private final WKBParser.GeoType type;
    private final String name;
    private final int id;

    public LayerInfo(String tableName, WKBParser.GeoType type, String name, int id) {
        this.tableName = tableName;
        this.type = type;
        this.name = name;
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public WKBParser.GeoType getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
