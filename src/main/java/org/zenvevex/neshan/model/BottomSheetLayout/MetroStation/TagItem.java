package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag of a metro station (parking, interchange...), from the station's TAG JSON array whose
 * items are either plain texts or objects with a "title".
 */
public class TagItem {
    public String title;

    public TagItem(String title) {
        this.title = title;
    }

    public static List<TagItem> parseJson(JSONArray array) throws JSONException {
        List<TagItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Non-object items go through String.valueOf, so 3 becomes "3" and JSONObject.NULL
            // becomes "null".
            Object value = array.get(i);
            if (value instanceof JSONObject)
                items.add(new TagItem(((JSONObject) value).getString("title")));
            else
                items.add(new TagItem(String.valueOf(value)));
        }
        return items;
    }
}
