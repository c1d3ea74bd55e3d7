/*
 * Builds one bus-line entry for a bottom sheet from a spatial result-set row. The row constructor
 * reads the id, line number, title and route geometry, then the flag columns and the free tag, and
 * finally turns the set flags into display tag items. Both lists start empty so that the row
 * constructor can append tags right away, and stationItems is left for callers to fill.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.map.StringUtils;

import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.traffic.tehran.R;

public class BottomSheetLayoutBusItem {
    public long id;
    public String lineNumber;
    public String detail;
    public Geometry lineGeom;
    public List<BottomSheetLayoutBusStationItem> stationItems;
    public List<BottomSheetLayoutTagItem> tagItems;
    public boolean isOvernight;
    public boolean isRotary;
    public boolean isSpecial;
    public boolean isFast;
    public boolean isBRT;
    public boolean isVAN;
    public boolean isMinibus;
    public String tag;

    public BottomSheetLayoutBusItem() {
        stationItems = new ArrayList<>();
        tagItems = new ArrayList<>();
    }

    /**
     * Adds up to eight tags in a fixed order: one fixed label per true flag, each with its own
     * color resource, then the free-text tag only when it is non-empty. Calling it a second time
     * would add duplicate entries.
     */
    private void loadTag(){
        if(this.isOvernight) tagItems.add(new BottomSheetLayoutTagItem("شب\u200cکار", R.color.busOvernightTagColor, null));
        if(this.isRotary) tagItems.add(new BottomSheetLayoutTagItem("گردشی", R.color.busRotaryTagColor, null));
        if(this.isSpecial) tagItems.add(new BottomSheetLayoutTagItem("ویژه", R.color.busSpecialTagColor, null));
        if(this.isFast) tagItems.add(new BottomSheetLayoutTagItem("تندرو", R.color.busFastTagColor, null));
        if(this.isBRT) tagItems.add(new BottomSheetLayoutTagItem("بی\u200cآر\u200cتی", R.color.busBRTTagColor, null));
        if(this.isVAN) tagItems.add(new BottomSheetLayoutTagItem("ون", R.color.busVANTagColor, null));
        if(this.isMinibus) tagItems.add(new BottomSheetLayoutTagItem("مینی\u200cبوس", R.color.busMinibusTagColor, null));

        if(StringUtils.isNotEmpty(this.tag)) tagItems.add(new BottomSheetLayoutTagItem(this.tag, R.color.busFreeTagColor, null));
    }

    public BottomSheetLayoutBusItem(SpatialResultSet bus) throws SQLException {
        // Runs the no-arg constructor first so that tagItems exists before loadTag appends to it.
        this();
        this.id=bus.getLong("id");
        // Strips ".0" from the stored text, so "12.0" becomes "12".
        this.lineNumber=bus.getString("LINE_NUMBER").replace(".0","");
        this.detail=bus.getString("TITLE");
        this.lineGeom=bus.getGeometry("GEOMETRY");
        // All the flag reads share one catch. If a column is missing, that flag and every flag
        // after it keep false and tag stays null, yet loadTag still runs on whatever was read.
        try{
            this.isOvernight = bus.getBoolean("OVERNIGHT");
            this.isRotary = bus.getBoolean("ROTARY");
            this.isSpecial = bus.getBoolean("SPECIAL_DAYS");
            this.isFast = bus.getBoolean("FAST");
            this.isBRT = bus.getBoolean("BRT");
            this.isVAN = bus.getBoolean("VAN");
            this.isMinibus = bus.getBoolean("MINIBUS");
            this.tag = bus.getString("TAG");
        }catch (Exception e){
        }
        loadTag();
    }
}
