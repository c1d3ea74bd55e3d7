/*
 * Reads a platform's timetables from JSON and passes them between Android components as a Parcel.
 * The JSONArray overload runs the JSONObject overload on each element, which reads the "timing"
 * seconds before the "title". The Parcel constructor must read fields in the same order
 * writeToParcel writes them: title first, then the list.
 */
package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One timetable of a metro platform (e.g. working days): its title and departure times in
 * seconds after midnight.
 */
public class TimingItem implements Parcelable {
    public String title;
    public List<Long> timing;

    public TimingItem(String title, List<Long> timing) {
        this.title = title;
        this.timing = timing;
    }

    /**
     * A missing "timing" or "title" key, or a non-numeric time, throws JSONException. An empty
     * array gives an empty timing list rather than null.
     */
    public static TimingItem parseJson(JSONObject json) throws JSONException {
        List<Long> timing = new ArrayList<>();
        JSONArray times = json.getJSONArray("timing");
        for (int i = 0; i < times.length(); i++)
            timing.add(times.getLong(i));
        return new TimingItem(json.getString("title"), timing);
    }

    public static List<TimingItem> parseJson(JSONArray array) throws JSONException {
        List<TimingItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            items.add(parseJson(array.getJSONObject(i)));
        return items;
    }

    protected TimingItem(Parcel in) {
        title = in.readString();
        timing = new ArrayList<>();
        // readList fills the list it is given, so the list is created just above; Long's class
        // loader is passed for the boxed values.
        in.readList(timing, Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeList(timing);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimingItem> CREATOR = new Creator<TimingItem>() {
        @Override
        public TimingItem createFromParcel(Parcel in) {
            return new TimingItem(in);
        }

        @Override
        public TimingItem[] newArray(int size) {
            return new TimingItem[size];
        }
    };
}
