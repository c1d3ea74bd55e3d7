/*
 * Turns one transit section from routing JSON into a route step drawn on a Carto map. The
 * constructor calls parseSection, which reads section.type into a SectionType and hands off to a
 * per-type parser. Bus, metro and taxi sections read the line name, the station count, the start
 * and end ids and the stroke color, then build a polyline and stop markers. Walk sections keep
 * only a distance and an end id, so they have no line and no markers. The getters then give an
 * icon, a color and HTML-formatted instruction text that depend on the section type.
 */
package app.routing;

import android.content.Context;
import android.graphics.Bitmap;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

import app.routing.model.FareInfo;
import org.zenvevex.map.utils.DrawableConverter;

public class TransitLeg2 implements RouteStep {

    public final Context context;
    public final List<Marker> markers = new ArrayList<>();
    public int distance;
    public int stationsBetween;
    public String lineName;
    public String strokeColor;
    public String endId;
    public String startId;
    public SectionType sectionType;
    public Line line = null;

    /**
     * The context is stored before parsing because buildPath and buildMarkers read colors and
     * drawables through it.
     */
    public TransitLeg2(Context context, JSONObject object) throws JSONException {
        this.context = context;
        String s = "result: " + object.toString();
        parseSection(object);
    }

    public final void parseSection(JSONObject section) throws JSONException {
        // The type is upper-cased and looked up by enum name, so "bus" becomes BUS; an unknown
        // type throws IllegalArgumentException outside the try below, and the constructor fails.
        sectionType = SectionType
                .valueOf(section
                        .getJSONObject("section")
                        .getString("type")
                        .toUpperCase()
                );
        // Exceptions from per-type parsing are printed and swallowed, so a step can keep fields
        // set before the failure, such as lineName set while line stays null.
        try {
            switch (sectionType) {
                case BUS:
                    parseBus(section);
                    break;
                case WALK:
                    parseWalk(section);
                    break;
                case TAXI:
                    parseTaxi(section);
                    break;
                case METRO:
                    parseMetro(section);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * strokeColor must be read before buildPath, because buildPath styles the line through
     * getColor2, which reads strokeColor.
     */
    public final void parseBus(JSONObject section) throws JSONException {
        lineName = section.getString("line_name");
        stationsBetween = section.getInt("station_between");
        startId = section.getJSONObject("start").getString("unique_id");
        endId = section.getJSONObject("end").getString("unique_id");
        strokeColor = section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        buildPath(section);
        buildMarkers(section);
    }

    /**
     * Reads the same fields as parseBus; only sectionType differs, and that changes the icon, the
     * marker bitmap and the instruction wording.
     */
    public final void parseMetro(JSONObject section) throws JSONException {
        lineName = section.getString("line_name");
        stationsBetween = section.getInt("station_between");
        startId = section.getJSONObject("start").getString("unique_id");
        endId = section.getJSONObject("end").getString("unique_id");
        strokeColor = section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        buildPath(section);
        buildMarkers(section);
    }

    public final void buildPath(JSONObject section) throws JSONException {
        if (section.isNull("path")) {
            return;
        }
        JSONArray list = section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
        MapPosVector mapPosVector = new MapPosVector();
        for (int i = 0; i < list.length(); i++) {
            // MapPos takes x then y, so longitude goes first; fromWgs84 converts each point into
            // the map view's projection.
            mapPosVector.add(MapView.PROJECTION.fromWgs84(new MapPos(list.getJSONObject(i).getDouble("lng"), list.getJSONObject(i).getDouble("lat"))));
        }
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(new Color(getColor2()));
        builder.setWidth(5);
        builder.setStretchFactor(5);
        this.line = new Line(mapPosVector, builder.buildStyle());
    }

    /**
     * Adds one marker per point that has a latitude and appends it to the shared markers list, so
     * a second call would add duplicates.
     */
    public final void buildMarkers(JSONObject section) throws JSONException {
        if (section.isNull("point")) {
            return;
        }
        JSONArray list = section.getJSONObject("point").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // isNull is true both when lat is missing and when it is JSON null, so either case
            // skips the point.
            if (list.getJSONObject(i).isNull("lat")) {
                continue;
            }
            MapPos mapPos = MapView.PROJECTION.fromWgs84(new MapPos(list.getJSONObject(i).getDouble("lng"), list.getJSONObject(i).getDouble("lat")));
            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(12);
            // A fresh bitmap is built from the drawable for each point.
            Bitmap iconBitmap = getIconBitmap();
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(iconBitmap));
            // Stops stay visible even when their markers overlap on the map.
            builder.setHideIfOverlapped(false);
            Marker marker = new Marker(mapPos, builder.buildStyle());
            markers.add(marker);
        }
    }

    /**
     * Reads the same fields as parseBus and parseMetro, so taxi sections need a line name, a
     * station count and a path with a color as well.
     */
    public final void parseTaxi(JSONObject section) throws JSONException {
        lineName = section.getString("line_name");
        stationsBetween = section.getInt("station_between");
        startId = section.getJSONObject("start").getString("unique_id");
        endId = section.getJSONObject("end").getString("unique_id");
        strokeColor = section.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        buildPath(section);
        buildMarkers(section);
    }

    /**
     * "end" is either an object holding unique_id or a plain string, and both give endId; the
     * distance is read from section either way.
     */
    public final void parseWalk(JSONObject section) throws JSONException {
        // section.get throws a JSONException when "end" is missing, and that exception is
        // swallowed in parseSection.
        if (section.get("end").getClass() != String.class) {
            distance = section.getJSONObject("section").getInt("distance");
            endId = section.getJSONObject("end").getString("unique_id");
        } else {
            distance = section.getJSONObject("section").getInt("distance");
            endId = section.getString("end");
        }
    }

    @Override
    public int getDuration() {
        // Transit steps report no duration.
        return 0;
    }

    @Override
    public int getIcon() {
        // Every SectionType has a case here, so the trailing 0 is reached only if a constant is
        // added without one.
        switch (sectionType) {
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;
            case BUS:
                return R.drawable.ic_directions_bus_white_24dp;
            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;
            case METRO:
                return R.drawable.ic_directions_transit_white_24dp;
        }
        return 0;
    }

    @Override
    public int getColor2() {
        try {
            // Walk sections never set strokeColor, so they and any color that fails to parse get
            // the theme color.
            if (strokeColor == null) {
                return context.getResources().getColor(R.color.theme_color);
            }
            // For example, "#FF0000" parses to 0xFFFF0000; masking gives 0x00FF0000, and adding
            // alpha gives 0xA0FF0000.
            int color = android.graphics.Color.parseColor(strokeColor);
            // keep the stroke color's RGB with a fixed alpha of 0xA0
            return (color & 0x00ffffff) | 0xA0000000;
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
    }

    /**
     * WALK, and any type without a case, gets the flag bitmap.
     */
    public final Bitmap getIconBitmap() {
        switch (sectionType) {
            case BUS:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_bus));
            case TAXI:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));
            case METRO:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_metro));
        }
        return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }

    @Override
    public Line getLine() {
        return line;
    }

    @Override
    public Line getAltLine() {
        return null;
    }

    @Override
    public Line getDetourLine() {
        return null;
    }

    @Override
    public Line getHighlightLine() {
        return null;
    }

    @Override
    public Line getDashedLine() {
        return null;
    }

    @Override
    public String getInstruction() {
        // Bus, metro and walk text wraps values in green bold HTML, while taxi text uses a string
        // resource with plain values.
        switch (sectionType) {
            case WALK: {
                // round the distance to the nearest hundred meters
                int roundedDistance = (distance + 50) / 100 * 100;
                // Integer division rounds to the nearest hundred, so 149 m gives 100 and 150 m
                // gives 200; the contains check on endId picks one of two walking sentences.
                if (endId.contains("مقصد")) {
                    return String.format("حدود %s متر به سمت %s پیاده روی کنید.", boldNumber(roundedDistance), boldDestination(endId));
                }
                return String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید", boldNumber(roundedDistance), boldDestination(endId));
            }
            case BUS:
                // The arguments are the start station, the line name, the number of stations
                // between and the end station, in the order the format string expects.
                return String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.",
                        boldText(startId),
                        boldText(lineName),
                        boldNumber(stationsBetween),
                        boldDestination(endId));
            case TAXI:
                return String.format(context.getString(R.string.taxi_routing_taxi),
                        startId,
                        lineName,
                        endId);
            case METRO:
                return String.format("در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s از مترو پیاده شوید."
                        , boldText(startId)
                        , boldText(lineName)
                        , boldNumber(stationsBetween)
                        , boldDestination(endId));
        }
        // Reached only if a SectionType constant is added without a case.
        return null;
    }

    @Override
    public List<Marker> getMarkers() {
        // Returns the field list itself, so a caller that changes it changes this step's markers.
        return markers;
    }


    @Override
    public List<FareInfo> getNotes() {
        return null;
    }

    @Override
    public double getWeight() {
        return 0;
    }

    /**
     * Constant names must match the upper-cased section.type values that parseSection looks up.
     */
    public enum SectionType {
        WALK, BUS, TAXI, METRO
    }

    public final String boldText(String text) {
        // The same green bold markup is used by all three helpers; a null text becomes the word
        // null inside the tags.
        return "<font color='#10c074'><b>" + text + "</b></font>";
    }

    public final String boldDestination(String text) {
        return "<font color='#10c074'><b>" + text + "</b></font>";
    }

    public final String boldNumber(int text) {
        return "<font color='#10c074'><b>" + text + "</b></font>";
    }
}
