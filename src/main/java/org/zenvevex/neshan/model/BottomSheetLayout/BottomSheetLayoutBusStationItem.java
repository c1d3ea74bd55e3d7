package org.zenvevex.neshan.model.BottomSheetLayout;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;

/**
 * A bus station: its row of BUS_STATIONS and, when loaded, the bus lines that stop there.
 */
public class BottomSheetLayoutBusStationItem {
    public int id;
    public String title;
    public MapPos pos;
    public boolean isAccessibility;
    public String lines;
    public List<BottomSheetLayoutBusItem> busItems;

    public BottomSheetLayoutBusStationItem() {
        busItems = new ArrayList<>();
    }

    /**
     * Reads one BUS_STATIONS row. ID, TITLE and GEOMETRY are required and throw on failure; the
     * accessibility flag and the LINES text are optional.
     */
    public BottomSheetLayoutBusStationItem(SpatialResultSet station) throws SQLException {
        // this() creates the empty busItems list.
        this();
        this.id = station.getInt("ID");
        this.title = station.getString("TITLE");
        Geometry geometry = station.getGeometry("GEOMETRY");
        // Only the first coordinate is kept; a null geometry throws NullPointerException.
        this.pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
        // A missing optional column keeps the defaults, false and null; when the flag fails, LINES
        // is not read.
        try {
            this.isAccessibility = station.getBoolean("IS_ACCESSIBILITY");
            this.lines = station.getString("LINES");
        } catch (Exception e) {
        }
    }
}
