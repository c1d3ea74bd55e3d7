package org.zenvevex.neshan.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One street-view panorama from the panorama server: its code CD (used in the tile URLs), its
 * numeric Code and its centre in WGS84 (CenterX = longitude, CenterY = latitude).
 */
public class PanoramaFeatureModel {
    public String CD;
    public int Code;
    public double CenterX;
    public double CenterY;

    public static PanoramaFeatureModel pars(String json) throws JSONException {
        return pars(new JSONObject(json));
    }

    public static PanoramaFeatureModel pars(JSONObject json) throws JSONException {
        PanoramaFeatureModel model = new PanoramaFeatureModel();
        // Each getter throws JSONException when its key is missing or cannot be converted, so one
        // bad field fails the whole parse.
        model.CD = json.getString("CD");
        model.Code = json.getInt("Code");
        model.CenterX = json.getDouble("CenterX");
        model.CenterY = json.getDouble("CenterY");
        return model;
    }

    public static List<PanoramaFeatureModel> parsArray(String json) throws JSONException {
        List<PanoramaFeatureModel> list = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        // One bad element aborts the whole array; an empty array gives an empty list.
        for (int i = 0; i < array.length(); i++)
            list.add(pars(array.getJSONObject(i)));
        return list;
    }

    @Override
    public String toString() {
        return "PanoramaFeatureModel{CD='" + CD + "', Code=" + Code + ", CenterX=" + CenterX + ", CenterY=" + CenterY + '}';
    }
}
