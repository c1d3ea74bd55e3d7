/*
 * Represents one leg of a transit route, read from a JSON section and exposed through RouteStep
 * for listing and map drawing. The constructor calls parse, which reads the leg type, travel time,
 * headway and cost. It then hands off to walk, metro or bus parsing, with BRT using the bus path.
 * Metro and bus parsing also read the line name, station count and stroke color, build a map Line
 * from the path points, and add one marker per station. getInstruction turns the parsed fields
 * into HTML-styled text, and getColor2 derives a translucent line color or falls back to the theme
 * color.
 */
package app.routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.styles.LineStyle;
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

public class TransitLeg implements RouteStep {
    /**
     * Used for resource lookups in getColor2 and stationIcon.
     */
    public final Context context;
    public LegType type;
    public int distance;
    public String startId;
    public String endId;
    public String lineName;
    public String strokeColor;
    public int stationsBetween;
    public Line line = null;
    /**
     * Filled only by addStationMarkers; getMarkers returns this same list instance.
     */
    public final List<Marker> markers = new ArrayList<>();
    /**
     * Stays 0 when the JSON has no travel_time key; returned as the step weight.
     */
    public double travelTime = 0d;
    /**
     * Stays 0 when the JSON has no headway key; returned by getDuration.
     */
    public int headway = 0;
    public List<FareInfo> details;

    /**
     * details must exist before parse runs, because parse may add a fare note to it.
     */
    public TransitLeg(Context context, JSONObject path) throws JSONException {
        this.context = context;
        details = new ArrayList<>();
        parse(path);
    }

    @Override
    public String getInstruction() {
        switch (this.type) {
            case WALK:
                // Rounds the walking distance to the nearest hundred metres, with halves rounded
                // up: 149 gives 199/100*100 = 100, and 150 gives 200/100*100 = 200.
                int realDistance = (this.distance + 50) / 100 * 100;

                // When endId contains this literal, the first template is used; otherwise the
                // second template, which refers to a station, is used.
                if (this.endId.contains("مقصد"))
                    return String.format("حدود %s متر به سمت %s پیاده روی کنید.", highlightNumber(realDistance), emphasize(this.endId));

                return String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید", highlightNumber(realDistance), emphasize(this.endId));
            case BUS:
                return String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.",
                        highlightText(this.startId),
                        highlightText(this.lineName),
                        highlightNumber(this.stationsBetween),
                        emphasize(this.endId)
                );
            case METRO:
                return String.format(
                        "در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s " +
                                "از مترو پیاده شوید.",
                        highlightText(this.startId),
                        highlightText(this.lineName),
                        highlightNumber(this.stationsBetween),
                        emphasize(this.endId)
                );
            case BRT:
                return String.format(
                        "در ایستگاه %s سوار BRT  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از BRT  پیاده شوید.",
                        highlightText(this.startId),
                        highlightText(this.lineName),
                        highlightNumber(this.stationsBetween),
                        emphasize(this.endId)
                );
            default:
                return null;
        }
    }

    @Override
    public List<Marker> getMarkers() {
        return this.markers;
    }

    /**
     * Metro sections must carry start, end, line_name, station_between and a path with
     * list[0].metadata.strokeColor. Without the path object, JSONException is raised here before
     * buildLine's own null check is reached.
     */
    public final void parseMetro(JSONObject section) throws JSONException {
        this.lineName = section.getString("line_name");
        this.stationsBetween = section.getInt("station_between");
        this.startId = section.getJSONObject("start").getString("unique_id");
        this.endId = section.getJSONObject("end").getString("unique_id");
        this.strokeColor = section.getJSONObject("path")
                .getJSONArray("list")
                .getJSONObject(0)
                .getJSONObject("metadata")
                .getString("strokeColor");

        // strokeColor is already assigned at this point, so the line style built inside buildLine
        // gets the section's color rather than the theme fallback.
        buildLine(section);
        addStationMarkers(section);
    }

    /**
     * Converts the lng/lat points of path.list[0].path from WGS84 into the map projection and
     * wraps them in a single Line. A null path returns early and leaves line null.
     */
    public final void buildLine(JSONObject section) throws JSONException {
        if (section.isNull("path")) return;

        JSONArray path = section.getJSONObject("path")
                .getJSONArray("list")
                .getJSONObject(0)
                .getJSONArray("path");

        MapPosVector geom = new MapPosVector();

        for (int i = 0; i < path.length(); i++) {
            // MapPos takes x first, so longitude goes before latitude.
            geom.add(MapView.PROJECTION.fromWgs84(
                    new MapPos(
                            path.getJSONObject(i).getDouble("lng"),
                            path.getJSONObject(i).getDouble("lat")
                    )
            ));
        }

        this.line = new Line(geom, lineStyle(getColor2()));
    }

    /**
     * Adds one marker per entry in point.list. Entries whose lat is null are skipped, and a null
     * point object adds no markers at all.
     */
    public final void addStationMarkers(JSONObject section) throws JSONException {
        if (section.isNull("point")) return;

        JSONArray stations = section.getJSONObject("point").getJSONArray("list");

        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).isNull("lat")) continue;
            MapPos pos = MapView.PROJECTION.fromWgs84(
                    new MapPos(
                            stations.getJSONObject(i).getDouble("lng"),
                            stations.getJSONObject(i).getDouble("lat")
                    )
            );

            MarkerStyleBuilder builder = new MarkerStyleBuilder();

            builder.setSize(12);
            // The icon comes from stationIcon, which depends on type, so parse must set type
            // before this runs.
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(stationIcon()));
            // Keeps every station marker visible even when markers crowd each other.
            builder.setHideIfOverlapped(false);

            Marker marker = new Marker(pos, builder.buildStyle());

            this.markers.add(marker);
        }
    }

    /**
     * Reads the walking distance from section.distance. endId is the raw end value when that value
     * is a string, and otherwise end.unique_id.
     */
    public final void parseWalk(JSONObject section) throws JSONException {
        // "end" is either a plain string or an object carrying a unique_id
        if (section.get("end").getClass() == String.class || section.getJSONObject("end").getString("unique_id") == null) {
            this.distance = section.getJSONObject("section").getInt("distance");
            this.endId = section.getString("end");

            return;
        }

        this.distance = section.getJSONObject("section").getInt("distance");
        this.endId = section.getJSONObject("end").getString("unique_id");
    }

    /**
     * Returns 0 for BRT, which has no icon case here.
     */
    @Override
    public int getIcon() {
        switch (type) {
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;
            case BUS:
                return R.drawable.ic_directions_bus_white_24dp;
            case METRO:
                return R.drawable.ic_directions_transit_white_24dp;
            default:
                return 0;
        }
    }

    @Override
    public Line getLine() {
        return this.line;
    }

    /**
     * A transit leg only draws its main line, so this accessor and the highlight and dashed line
     * accessors return null.
     */
    @Override
    public Line getDetourLine() {
        return null;
    }

    @Override
    public Line getAltLine() {
        return null;
    }

    /**
     * Keeps the RGB of strokeColor and forces alpha to 0xA0. For example, "#1E88E5" parses to
     * 0xFF1E88E5, masking gives 0x001E88E5, and OR-ing gives 0xA01E88E5.
     */
    @Override
    public int getColor2() {
        int color;
        try {
            if (this.strokeColor == null) {
                color = context.getResources().getColor(R.color.theme_color);
            } else {
                // keep the RGB part and apply a fixed translucent alpha
                color = Color.parseColor(this.strokeColor);
                color &= 0xFFFFFF;
                color |= 0xA0000000;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }

        return color;
    }

    @Override
    public Line getHighlightLine() {
        return null;
    }

    @Override
    public Line getDashedLine() {
        return null;
    }

    /**
     * WALK and any other unlisted type use the flag icon.
     */
    public final Bitmap stationIcon() {
        switch (type) {
            case WALK:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
            case BUS:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_bus));
            case METRO:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_metro));
            default:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
    }

    /**
     * Wraps text in the same green bold HTML markup used by highlightText and highlightNumber;
     * getInstruction uses it for destinations.
     */
    public final String emphasize(String token) {
        return "<font color=\'#10c074\'><b>" + token + "</b></font>";
    }

    /**
     * Fixed width of 4, with the color taken from the argument; buildLine passes getColor2 here.
     */
    public LineStyle lineStyle(int color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();

        lineStyleBuilder.setColor(new com.carto.graphics.Color(color));
        lineStyleBuilder.setWidth(4);
        lineStyleBuilder.setStretchFactor(5.0f);

        return lineStyleBuilder.buildStyle();
    }

    @Override
    public double getWeight() {
        return this.travelTime;
    }

    @Override
    public int getDuration() {
        return this.headway;
    }

    public final void parseBus(JSONObject section) throws JSONException {
        this.lineName = section.getString("line_name");
        this.stationsBetween = section.getInt("station_between");
        this.startId = section.getJSONObject("start").getString("unique_id");
        this.endId = section.getJSONObject("end").getString("unique_id");
        this.strokeColor = section.getJSONObject("path")
                .getJSONArray("list")
                .getJSONObject(0)
                .getJSONObject("metadata")
                .getString("strokeColor");

        buildLine(section);
        addStationMarkers(section);
    }

    @Override
    public List<FareInfo> getNotes() {
        return this.details;
    }

    public final void parse(JSONObject path) throws JSONException {
        // The section type is upper-cased before the enum lookup, so "bus" maps to BUS. Any name
        // outside the four LegType values throws IllegalArgumentException.
        this.type = LegType.valueOf(path.getJSONObject("section").getString("type").toUpperCase());
        this.travelTime = path.has("travel_time") ? path.getDouble("travel_time") : 0d;
        this.headway = path.has("headway") ? path.getInt("headway") : 0;

        // A missing or zero cost adds no fare note.
        Integer fare = path.has("cost") ? path.getInt("cost") : 0;

        if (fare > 0)
            details.add(new FareInfo("هزینه مسیر", fare.toString()));

        // BRT sections carry the same fields as bus sections and are parsed the same way.
        switch (this.type) {
            case WALK:
                parseWalk(path);
                break;
            case METRO:
                parseMetro(path);
                break;
            case BUS:
            case BRT:
                parseBus(path);
                break;
            default:
                break;
        }
    }

    public final String highlightNumber(int number) {
        return "<font color=\'#10c074\'><b>" + String.valueOf(number) + "</b></font>";
    }

    public final String highlightText(String text) {
        return "<font color=\'#10c074\'><b>" + text + "</b></font>";
    }

    public enum LegType {
        WALK,
        BUS,
        METRO,
        BRT
    }
}
