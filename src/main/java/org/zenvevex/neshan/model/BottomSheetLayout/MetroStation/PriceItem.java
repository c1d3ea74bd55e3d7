package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import com.carto.core.MapPos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The fare from a metro station to another (title, map position x/y, two fares), from the
 * station's PRICE JSON array.
 */
public class PriceItem {
    public String title;
    public MapPos pos;
    public long price1;
    public long price2;

    /**
     * Each object needs title, x, y, price1 and price2. One missing key throws JSONException and
     * no list is returned. An empty array gives an empty list.
     */
    public static List<PriceItem> parseJson(JSONArray array) throws JSONException {
        List<PriceItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            PriceItem item = new PriceItem();
            item.title = json.getString("title");
            // x and y are used as stored, with no projection.
            item.pos = new MapPos(json.getDouble("x"), json.getDouble("y"));
            item.price1 = json.getLong("price1");
            item.price2 = json.getLong("price2");
            items.add(item);
        }
        return items;
    }
}
