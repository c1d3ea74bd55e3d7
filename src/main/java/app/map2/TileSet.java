package app.map2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An image overlay served for a right-menu item: a base64 image, the points that tie image pixels
 * (x, y) to map positions (lng, lat), and the zoom range it shows in.
 */
public class TileSet {
    public String image;
    public List<GeoReference> imageGeoReferences = new ArrayList<>();
    public int minZoom;
    public int maxZoom;

    /**
     * Throws on a missing key.
     */
    public static TileSet parseJson(JSONObject json) throws JSONException {
        // Any missing or mistyped key throws JSONException, so no partly filled TileSet is
        // returned.
        TileSet tileSet = new TileSet();
        tileSet.image = json.getString("image");
        JSONArray references = json.getJSONArray("imageGeoReferences");
        // Each reference ties one image pixel (x, y) to one map position; the list keeps the
        // server's order.
        for (int i = 0; i < references.length(); i++) {
            JSONObject reference = references.getJSONObject(i);
            GeoReference geoReference = new GeoReference();
            geoReference.lng = reference.getDouble("lng");
            geoReference.lat = reference.getDouble("lat");
            // Pixel positions are narrowed to float, while lng and lat keep double precision.
            geoReference.x = (float) reference.getDouble("x");
            geoReference.y = (float) reference.getDouble("y");
            tileSet.imageGeoReferences.add(geoReference);
        }
        tileSet.minZoom = json.getInt("minZoom");
        tileSet.maxZoom = json.getInt("maxZoom");
        return tileSet;
    }

    public static class GeoReference {
        public double lng;
        public double lat;
        public float x;
        public float y;
    }
}
