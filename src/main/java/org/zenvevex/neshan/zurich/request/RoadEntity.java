/*
 * Holds a road's map attributes, plus the fields a road-error report fills in, and parcels them so
 * they can pass between Android components. writeToParcel and the Parcel constructor must keep the
 * same field order and encodings. The Short fields go as strings, with null written as "0". The
 * five report booleans go as one array, and the two enums go as ordinals, with null written as 0,
 * which is None. hasName works out its answer on the first call and keeps it.
 */
package org.zenvevex.neshan.zurich.request;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.zenvevex.neshan.traffic.tehran.R;

public class RoadEntity implements Parcelable {
    public enum DirectionError {None, Oneway, WrongOneway, Twoway}

    public enum LimitAccessError {None, UnderConstruction, Asphalt, Etc, Excavation}

    public int id;
    public String type;
    public String highway;
    public String name;
    public String icon;
    public Short oneway;
    public Short bridge;
    public Short tunnel;

    public double x, y;

    // A road-error report (ErrorRoadReportActivity, the road-error review) also fills these; shape
    // is the road's line as WKT.
    public int roadId;
    public String oldName, newName, shape, description;
    public boolean invalidName, shapeError, closed, roadPublic, uturn;
    public DirectionError directionError = DirectionError.None;
    public LimitAccessError limitAccessError = LimitAccessError.None;

    // Cached result of hasName(Context)
    private Boolean hasName;

    public boolean hasName(Context context) {
        if (hasName == null) {
            // The result is false for a null name, an empty name, or the localized "no name"
            // string. Because the result is cached, later changes to name do not change what
            // hasName returns.
            hasName = name != null && !name.isEmpty() && !name.equals(context.getString(R.string.road_no_name));
        }
        return hasName;
    }

    public RoadEntity() {

    }

    protected RoadEntity(Parcel in) {
        id = in.readInt();
        type = in.readString();
        highway = in.readString();
        name = in.readString();
        icon = in.readString();
        x = in.readDouble();
        y = in.readDouble();
        // Because writing turns null into "0", a road sent with oneway null arrives with oneway
        // equal to 0 rather than null.
        oneway = Short.valueOf(in.readString());
        bridge = Short.valueOf(in.readString());
        tunnel = Short.valueOf(in.readString());
        roadId = in.readInt();
        oldName = in.readString();
        newName = in.readString();
        shape = in.readString();
        description = in.readString();
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        invalidName = flags[0]; shapeError = flags[1]; closed = flags[2]; roadPublic = flags[3]; uturn = flags[4];
        // Ordinals depend on the order in which the constants are declared. A null directionError
        // was written as 0 and comes back as None.
        directionError = DirectionError.values()[in.readInt()];
        limitAccessError = LimitAccessError.values()[in.readInt()];
    }

    public static final Creator<RoadEntity> CREATOR = new Creator<RoadEntity>() {
        @Override
        public RoadEntity createFromParcel(Parcel in) {
            return new RoadEntity(in);
        }

        @Override
        public RoadEntity[] newArray(int size) {
            return new RoadEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(highway);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(oneway == null ? "0" : oneway.toString());
        dest.writeString(bridge == null ? "0" : bridge.toString());
        dest.writeString(tunnel== null ? "0" : tunnel.toString());
        dest.writeInt(roadId);
        dest.writeString(oldName);
        dest.writeString(newName);
        dest.writeString(shape);
        dest.writeString(description);
        dest.writeBooleanArray(new boolean[]{invalidName, shapeError, closed, roadPublic, uturn});
        dest.writeInt(directionError == null ? 0 : directionError.ordinal());
        dest.writeInt(limitAccessError == null ? 0 : limitAccessError.ordinal());
    }
}
