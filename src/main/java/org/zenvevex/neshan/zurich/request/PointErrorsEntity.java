/*
 * Holds one point-error report (its ids, description, image URL and error kind) and passes it
 * between Android components as a Parcel. The Parcel constructor reads the fields in the same
 * order that writeToParcel writes them. The enum travels as its constant name, not its ordinal.
 */
package org.zenvevex.neshan.zurich.request;

import android.os.Parcel;
import android.os.Parcelable;

public class PointErrorsEntity implements Parcelable {
    public enum ErrorType {PermanentClose, NotExist, Transferred, IncorrectInformation, Duplicate}

    public int pointErrorId;
    public int pointId;
    public String description;
    public String imageURL;
    public ErrorType errorType;

    protected PointErrorsEntity(Parcel in) {
        pointErrorId = in.readInt();
        pointId = in.readInt();
        description = in.readString();
        imageURL = in.readString();
        // valueOf maps the written name back to its constant, so reading depends on the constant
        // names, not their declaration order; an unknown name throws IllegalArgumentException.
        errorType = ErrorType.valueOf(in.readString());
    }

    public static final Creator<PointErrorsEntity> CREATOR = new Creator<PointErrorsEntity>() {
        @Override
        public PointErrorsEntity createFromParcel(Parcel in) {
            return new PointErrorsEntity(in);
        }

        @Override
        public PointErrorsEntity[] newArray(int size) {
            return new PointErrorsEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pointErrorId);
        dest.writeInt(pointId);
        dest.writeString(description);
        dest.writeString(imageURL);
        // errorType must be set before writing, because name() is called on it directly.
        dest.writeString(errorType.name());
    }

    @Override
    public String toString() {
        return "PointErrorsEntity{" +
                "pointErrorId=" + pointErrorId +
                ", pointId=" + pointId +
                ", description='" + description + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", errorType=" + errorType +
                '}';
    }
}
