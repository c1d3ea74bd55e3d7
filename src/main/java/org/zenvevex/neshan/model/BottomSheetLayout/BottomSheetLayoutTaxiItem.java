package org.zenvevex.neshan.model.BottomSheetLayout;

import java.sql.SQLException;

import org.h2gis.utilities.SpatialResultSet;

/**
 * A taxi line: its TAXI row (id, line number, origin, destination and the stations along it as
 * one "a-b-c" text).
 */
public class BottomSheetLayoutTaxiItem {
    public int id;
    /**
     * TID is read as a float, so a value like 12.5 keeps its fraction.
     */
    public float lineNumber;
    public String start;
    public String end;
    public String course;

    /**
     * Fields stay 0 and null until set.
     */
    public BottomSheetLayoutTaxiItem() {
    }

    /**
     * No list field here, so there is no this() to call first.
     */
    public BottomSheetLayoutTaxiItem(SpatialResultSet taxi) throws SQLException {
        this.id = taxi.getInt("ID");
        this.lineNumber = taxi.getFloat("TID");
        this.start = taxi.getString("ORIGIN");
        this.end = taxi.getString("DESTINATION");
        this.course = taxi.getString("STATIONS");
    }
}
