package app.map2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One road-error report: the reported road, what is wrong with it and where. Sent by
 * ErrorRoadReportActivity through the job queue and read back by the road-error review.
 */
public class RoadEntity implements Parcelable {
    public enum DirectionError {None, Oneway, WrongOneway, Twoway}

    public enum LimitAccessError {None, UnderConstruction, Asphalt, Etc, Excavation}

    public int id;
    public int roadId;
    public String oldName;
    public String newName;
    public String highway;
    /**
     * The road's line as WKT.
     */
    public String shape;
    public boolean invalidName;
    public boolean shapeError;
    public boolean closed;
    public boolean roadPublic;
    public boolean uturn;
    public String description;
    public double x, y;
    public DirectionError directionError = DirectionError.None;
    public LimitAccessError limitAccessError = LimitAccessError.None;

    public RoadEntity() {
    }

    protected RoadEntity(Parcel in) {
        id = in.readInt();
        roadId = in.readInt();
        oldName = in.readString();
        newName = in.readString();
        highway = in.readString();
        shape = in.readString();
        invalidName = in.readByte() != 0;
        shapeError = in.readByte() != 0;
        closed = in.readByte() != 0;
        roadPublic = in.readByte() != 0;
        uturn = in.readByte() != 0;
        description = in.readString();
        x = in.readDouble();
        y = in.readDouble();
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
        dest.writeInt(roadId);
        dest.writeString(oldName);
        dest.writeString(newName);
        dest.writeString(highway);
        dest.writeString(shape);
        dest.writeByte((byte) (invalidName ? 1 : 0));
        dest.writeByte((byte) (shapeError ? 1 : 0));
        dest.writeByte((byte) (closed ? 1 : 0));
        dest.writeByte((byte) (roadPublic ? 1 : 0));
        dest.writeByte((byte) (uturn ? 1 : 0));
        dest.writeString(description);
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeInt(directionError == null ? 0 : directionError.ordinal());
        dest.writeInt(limitAccessError == null ? 0 : limitAccessError.ordinal());
    }
}
