package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The timetables of a metro station towards one destination ("to"), from the station's TIMING
 * JSON: [{"to": ..., "detail": [{"title": ..., "timing": [seconds...]}]}].
 */
public class TimingPageItem {
    public String to;
    public List<TimingItem> detail;

    public TimingPageItem(String to, List<TimingItem> detail) {
        this.to = to;
        this.detail = detail;
    }

    /**
     * Keeps the JSON order of pages; an empty array gives an empty list.
     */
    public static List<TimingPageItem> parseJson(JSONArray array) throws JSONException {
        List<TimingPageItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject page = array.getJSONObject(i);
            // A missing "to" or "detail" key throws and stops the whole parse.
            items.add(new TimingPageItem(page.getString("to"), TimingItem.parseJson(page.getJSONArray("detail"))));
        }
        return items;
    }
}
