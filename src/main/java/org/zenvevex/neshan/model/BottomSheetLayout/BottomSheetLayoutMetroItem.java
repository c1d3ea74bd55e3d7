package org.zenvevex.neshan.model.BottomSheetLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;

/**
 * A metro line: its METRO_LINES row (number, title, ends, colour as "#RRGGBB") and, once loaded,
 * its stations in order.
 */
public class BottomSheetLayoutMetroItem {
    public int lineNumber;
    public String title;
    public String origin;
    public String destination;
    public String color;
    public List<BottomSheetLayoutMetroStationItem> stationItems;

    /**
     * Starts with an empty list so stations can be added without a null check.
     */
    public BottomSheetLayoutMetroItem() {
        stationItems = new ArrayList<>();
    }

    public BottomSheetLayoutMetroItem(SpatialResultSet line) throws SQLException {
        // this() keeps stationItems non-null for rows read from the database too.
        this();
        this.lineNumber = line.getInt("LINENUMBER");
        this.title = line.getString("TITLE");
        this.origin = line.getString("ORIGIN");
        this.destination = line.getString("DESTINATION");
        // Stays text such as "#RRGGBB"; it must be parsed before drawing.
        this.color = line.getString("COLOR");
    }
}
