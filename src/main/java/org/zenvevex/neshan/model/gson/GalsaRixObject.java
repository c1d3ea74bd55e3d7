/*
 * Holds one node of a tree of titled entries, each with an optional icon, string items, child
 * nodes and a REPORT or LINK kind. Nodes come from a JSON array through Gson and move between
 * Android components as Parcelables. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and children are written and rebuilt recursively.
 */
package org.zenvevex.neshan.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalsaRixObject implements Parcelable {
    public String title;
    public String itemTitle;
    public String icon;
    public boolean active;
    public String key;
    public List<String> items;
    public List<GalsaRixObject> child;
    public GalsaRixUiType type;

    public GalsaRixObject(Parcel in) {
        key = in.readString();
        title = in.readString();
        itemTitle = in.readString();
        icon = in.readString();
        items = in.createStringArrayList();
        active = in.readByte() != 0;
        // Each child goes through this same CREATOR, so a nested level is read exactly like this
        // one.
        child = in.createTypedArrayList(CREATOR);
        type = (GalsaRixUiType) in.readSerializable();
    }

    public static final Creator<GalsaRixObject> CREATOR = new Creator<GalsaRixObject>() {
        @Override
        public GalsaRixObject createFromParcel(Parcel in) {
            return new GalsaRixObject(in);
        }

        @Override
        public GalsaRixObject[] newArray(int size) {
            return new GalsaRixObject[size];
        }
    };

    /**
     * On success this returns a fixed-size list backed by the parsed array. Any parse error, or a
     * null from Gson for an empty body that Arrays.asList then rejects, ends in a new empty
     * ArrayList instead.
     */
    public static List<GalsaRixObject> parsJsonArray(String responseBody) {
        List<GalsaRixObject> result = null;
        try {
            GalsaRixObject[] array = new GsonBuilder().create().fromJson(responseBody, GalsaRixObject[].class);
            result = Arrays.asList(array);
        } catch (Exception ex) {
            return new ArrayList<>();
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(itemTitle);
        dest.writeString(icon);
        dest.writeStringList(items);
        // The boolean is stored as one byte, 1 or 0, and read back as true when nonzero.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeTypedList(child);
        dest.writeSerializable(type);
    }

    public enum GalsaRixUiType{
        REPORT, LINK
    }
}
