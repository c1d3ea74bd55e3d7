/*
 * Turns one JSON step of a taxi-routing answer into a RouteStep that the routing screens can draw
 * and list. The constructor calls parseObject, which reads the type string and branches on it. A
 * TAXI step reads its names and stroke colour, then builds the polyline, the start and end markers
 * and the fare list. A WALK step only reads a rounded distance and the destination name. After
 * construction, the RouteStep getters hand back what parsing stored, and the held Context supplies
 * the colours, drawables and format strings they need.
 */
package app.routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.ArrayList;
import java.util.List;

import app.routing.model.FareInfo;
import org.zenvevex.map.utils.DrawableConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class RouteInfo implements RouteStep {

    /**
     * Filled by parseMarkers, which parseObject reaches only for TAXI steps. Index 0 holds the
     * start marker and index 1 the end marker. getMarkers returns this same list.
     */
    public final List<Marker> markers = new ArrayList<>();
    /**
     * Holds fare entries from the first path list item. It stays empty for WALK steps and getNotes
     * returns it as is.
     */
    public final List<FareInfo> prices = new ArrayList<>();
    public final Context context;
    public TravelMode mode;
    public String routeName;
    public int distance;
    public String startName;
    public String endName;
    /**
     * Stays null for WALK steps and when the JSON path is null.
     */
    public Line line = null;
    public String strokeColor;
    /**
     * Copied from travel_time, or 0 when that key is absent. getWeight returns it as the step's
     * weight.
     */
    public double travelTime = 0;

    /**
     * Parses at once, so a JSONException from a missing key escapes and no instance is returned.
     */
    public RouteInfo(Context context, JSONObject jsonObject) throws JSONException {
        this.context = context;
        parseObject(jsonObject);
    }

    public final void parseObject(JSONObject jsonObject) throws JSONException {
        travelTime = jsonObject.has("travel_time") ? jsonObject.getDouble("travel_time") : 0;
        // The type string is upper-cased before the enum lookup, so "taxi" and "Taxi" both give
        // TAXI. Any other value makes valueOf throw IllegalArgumentException rather than
        // JSONException.
        mode = TravelMode.valueOf(jsonObject.getString("type").toUpperCase());
        switch (mode) {
            case TAXI:
                parseTaxi(jsonObject);
                break;
            case WALK:
                parseWalk(jsonObject);
                break;
        }
    }

    /**
     * isNull is true for both a missing key and a JSON null, so either case leaves line null. Only
     * the first entry of path.list is read. Each point's lng becomes x and lat becomes y before
     * the point is projected from WGS84 into the map projection.
     */
    public final void parsePath(JSONObject jsonObject) throws JSONException {
        if (jsonObject.isNull("path")) {
            return;
        }
        JSONArray paths = jsonObject.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
        MapPosVector vector = new MapPosVector();
        for (int i = 0; i < paths.length(); i++) {
            vector.add(MapView.PROJECTION.fromWgs84(
                    new MapPos(paths.getJSONObject(i).getDouble("lng"),
                            paths.getJSONObject(i).getDouble("lat"))));
        }

        // getColor2 reads strokeColor, so parseTaxi must set that field before calling this
        // method. Otherwise the line falls back to the theme colour.
        line = new Line(vector, createLineStyle(getColor2()));

    }

    /**
     * Reads the price array from the same first list entry that holds the path points. Each item
     * must itself be an array; its first two values are read as strings and passed to FareInfo in
     * that order.
     */
    public final void parsePrices(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("price");
        if (jsonArray.length() <= 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            prices.add(new FareInfo(jsonArray.getJSONArray(i).getString(0), jsonArray.getJSONArray(i).getString(1)));
        }
    }

    /**
     * Both markers share one style built once here, so they look the same. The start is added to
     * markers before the end.
     */
    public final void parseMarkers(JSONObject jsonObject) throws JSONException {
        MapPos startMarkerPos = MapView.PROJECTION.fromWgs84(
                new MapPos(jsonObject.getJSONObject("start").getDouble("lng"),
                        jsonObject.getJSONObject("start").getDouble("lat")));

        MarkerStyleBuilder markerStyleBuilder=new MarkerStyleBuilder();
        markerStyleBuilder.setSize(12);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(createMarkerBitmap()));
        // Keeps both markers visible even when they overlap on screen.
        markerStyleBuilder.setHideIfOverlapped(false);
        MarkerStyle markerStyle=markerStyleBuilder.buildStyle();
        Marker start = new Marker(startMarkerPos, markerStyle);
        markers.add(start);

        MapPos EndMarkerPos = MapView.PROJECTION.fromWgs84(
                new MapPos(jsonObject.getJSONObject("end").getDouble("lng"),
                        jsonObject.getJSONObject("end").getDouble("lat")));
        Marker end = new Marker(EndMarkerPos, markerStyle);
        markers.add(end);
    }

    /**
     * Order matters here: strokeColor is assigned before parsePath, which colours the line from
     * it. The start and end names come from the metadata of the start and end objects, and the
     * route name comes from the first path list item.
     */
    public final void parseTaxi(JSONObject jsonObject) throws JSONException {
        JSONObject metadata = jsonObject.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata");
        routeName = metadata.getString("name");
        strokeColor = metadata.getString("strokeColor");
        startName = jsonObject.getJSONObject("start").getJSONObject("metadata").getString("name");
        endName = jsonObject.getJSONObject("end").getJSONObject("metadata").getString("name");
        parsePath(jsonObject);
        parseMarkers(jsonObject);
        parsePrices(jsonObject);
    }

    /**
     * Math.round rounds half up before the int cast, so a dist of 152.5 becomes 153 and 152.4
     * becomes 152. startName, routeName and line are not set for walking steps.
     */
    public final void parseWalk(JSONObject jsonObject) throws JSONException {
        distance = (int) Math.round(jsonObject.getDouble("dist"));
        endName = jsonObject.getJSONObject("end").getJSONObject("metadata").getString("name");
    }

    @Override
    public int getIcon() {
        // Maps the mode to a white 24dp direction drawable resource id, with 0 as a fallback.
        switch (mode) {
            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;
        }
        return 0;
    }

    @Override
    public Line getLine() {
        return line;
    }

    /**
     * This step type offers no highlight, alternative, dashed or detour line. These getters return
     * null, so callers must handle that.
     */
    @Override
    public Line getHighlightLine() {
        return null;
    }

    @Override
    public Line getAltLine() {
        return null;
    }

    @Override
    public Line getDashedLine() {
        return null;
    }

    /**
     * Keeps the RGB bits of the parsed stroke colour and sets alpha to 0xA0 (160 of 255). Because
     * & binds tighter than |, "#FF336699" gives (0xFF336699 & 0x00FFFFFF) | 0xA0000000 =
     * 0xA0336699. A null strokeColor or any parse exception falls back to the theme colour
     * resource.
     */
    @Override
    public int getColor2() {
        try {
            if (this.strokeColor == null)
                return context.getResources().getColor(R.color.theme_color);

            // keep the RGB part and apply a fixed alpha
            return Color.parseColor(this.strokeColor) & 0x00ffffff | 0xa0000000;
        } catch (Exception ex) {
            ex.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
    }

    /**
     * Decodes the taxi drawable into a new Bitmap on each call; parseMarkers calls it once per
     * step.
     */
    public final Bitmap createMarkerBitmap() {
        return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));
    }

    /**
     * Always 0 here; the step's travel time is exposed through getWeight instead.
     */
    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public List<FareInfo> getNotes() {
        return prices;
    }

    /**
     * Takes an ARGB int such as getColor2 produces and wraps it in the Carto colour type. A new
     * builder is used per call, so each line gets its own style.
     */
    public LineStyle createLineStyle(int color) {
        LineStyleBuilder styleBuilder = new LineStyleBuilder();
        styleBuilder.setColor(new com.carto.graphics.Color(color));
        styleBuilder.setWidth(4.0f);
        styleBuilder.setStretchFactor(5.0f);
        return styleBuilder.buildStyle();
    }

    @Override
    public double getWeight() {
        return travelTime;
    }

    /**
     * Fills the localized template with arguments in a fixed order. For TAXI these are the start
     * name, route name and end name; for WALK they are the rounded distance as an int and the end
     * name. The string resources must consume the arguments in that order.
     */
    @Override
    public String getInstruction() {
        switch (mode) {
            case TAXI:
                return String.format(context.getString(R.string.taxi_routing_taxi_new), startName, routeName, endName);
            case WALK:
                return String.format(context.getString(R.string.routing_taxi_walk_new), distance, endName);
        }
        return "";
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getDetourLine() {
        return null;
    }

    /**
     * Constant names must match the upper-cased "type" value read in parseObject.
     */
    public enum TravelMode {
        WALK, TAXI
    }
}
