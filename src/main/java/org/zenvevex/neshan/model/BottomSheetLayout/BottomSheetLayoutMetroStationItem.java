/*
 * Holds one metro station shown in a bottom sheet, and can be passed between Android components as
 * a Parcelable. It is filled in one of three ways: from an existing spatial row, from a database
 * lookup by id, or from the station near a map position. All three routes end in
 * readSpatialResultSet, which copies the current row's columns. writeToParcel writes the fields in
 * a fixed order, and the Parcel constructor reads them back in that same order, with NaN standing
 * for a missing position.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

import app.data.ServiceFactory;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;

public class BottomSheetLayoutMetroStationItem implements Parcelable {
    public int id;
    public String title;
    public String titleEn;
    public int lineNumber;
    public MapPos pos;
    public String tag;
    public String timing;
    public String price;

    /**
     * Copies the columns of the cursor's current row. Any failure is printed and swallowed, so
     * fields read before it keep their values and later ones stay at their defaults. The position
     * comes from the first coordinate of the geometry.
     */
    private void readSpatialResultSet(SpatialResultSet metro){
        try{
            this.id=metro.getInt("ID");
            this.title=metro.getString("TITLE");
            this.lineNumber=metro.getInt("LINENUMBER");
            Geometry point=metro.getGeometry("GEOMETRY");
            this.pos=new MapPos(point.getCoordinate().x, point.getCoordinate().y);
            this.titleEn=metro.getString("TITLE_EN");
            this.tag=metro.getString("TAG");
            this.timing=metro.getString("TIMING");
            this.price=metro.getString("PRICE");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "BottomSheetLayoutMetroStationItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", titleEn='" + titleEn + '\'' +
                ", lineNumber=" + lineNumber +
                ", pos=" + pos +
                ", tag='" + tag + '\'' +
                ", timing='" + timing + '\'' +
                ", price='" + price + '\'' +
                '}';
    }

    public BottomSheetLayoutMetroStationItem() {
    }

    public BottomSheetLayoutMetroStationItem(SpatialResultSet metro){
        this.readSpatialResultSet(metro);
    }

    /**
     * Opens its own connection and finds stations whose bounding box overlaps a 20-unit buffer
     * around pos in SRID 3857, then keeps the first row returned. If no row matches,
     * readSpatialResultSet fails inside its own catch and the fields stay at their defaults.
     */
    public BottomSheetLayoutMetroStationItem(Context context, MapPos pos) throws SQLException {
        Connection connection= SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
        PreparedStatement st=connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), 20)");
        // Locale.UK keeps a dot as the decimal separator so the WKT point parses; x=5712345.5,
        // y=4245000.25 gives "POINT(5712345.500000 4245000.250000)".
        st.setString(1, String.format(Locale.UK,"POINT(%f %f)",pos.getX(),pos.getY()));

        SpatialResultSet result=st.executeQuery().unwrap(SpatialResultSet.class);
        result.first();
        readSpatialResultSet(result);
        result.close();
        st.close();
        connection.close();
    }

    /**
     * Follows the same flow as the position lookup but selects the row by its ID column; a failing
     * query propagates its SQLException to the caller.
     */
    public BottomSheetLayoutMetroStationItem(Context context, int id) throws SQLException {
        Connection connection= SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
        PreparedStatement st=connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE ID = ?1");
        st.setInt(1, id);
        SpatialResultSet result=st.executeQuery().unwrap(SpatialResultSet.class);
        result.first();
        readSpatialResultSet(result);
        result.close();
        st.close();
        connection.close();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.titleEn);
        parcel.writeInt(this.lineNumber);
        // A null position is written as NaN coordinates, because a Parcel cannot hold a null
        // double.
        parcel.writeDouble(this.pos != null ? this.pos.getX() : Double.NaN);
        parcel.writeDouble(this.pos != null ? this.pos.getY() : Double.NaN);
        parcel.writeString(this.tag);
        parcel.writeString(this.timing);
        parcel.writeString(this.price);
    }

    public BottomSheetLayoutMetroStationItem(Parcel in) {
        this.id=in.readInt();
        this.title=in.readString();
        this.titleEn=in.readString();
        this.lineNumber=in.readInt();
        // Reads back in write order, and left-to-right argument evaluation yields x then y. Only x
        // is checked, since a null pos writes NaN for both coordinates.
        this.pos=new MapPos(in.readDouble(), in.readDouble());
        if (Double.isNaN(this.pos.getX())) {
            this.pos=null;
        }
        this.tag=in.readString();
        this.timing=in.readString();
        this.price=in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<BottomSheetLayoutMetroStationItem> CREATOR = new Parcelable.Creator<BottomSheetLayoutMetroStationItem>() {
        @Override
        public BottomSheetLayoutMetroStationItem createFromParcel(Parcel source) {
            return new BottomSheetLayoutMetroStationItem(source);
        }

        @Override
        public BottomSheetLayoutMetroStationItem[] newArray(int size) {
            return new BottomSheetLayoutMetroStationItem[size];
        }
    };
}
