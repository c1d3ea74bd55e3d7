/*
 * Turns the data URI of an incoming Intent into one or two positions with optional titles and a
 * display mode, converts them to the map projection, and passes itself to the listener. Links
 * containing a configured domain carry a short code that OlcCodec decodes; any other URI is read
 * from its q, saddr and daddr parameters, or from a bare latitude,longitude pair. Only the
 * Context, Intent and Listener constructor parses. The other constructors just hold points for
 * buildShareUrl and buildRouteUrl, which convert points back to WGS84 before formatting and so
 * expect them already in map projection.
 */
package app.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;

import com.carto.core.MapPos;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.constants.MapConfig;
import app.map.StringUtils;
import app.routing.model.RoutingHelper;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class GeoParser {

    public Listener listener;

    /**
     * Stays location unless a link selects point, or a saddr or daddr parameter selects direction.
     */
    public Mode mode = Mode.location;

    public MapPos pointA;
    public String titleA;
    public MapPos pointB;
    public String titleB;

    /**
     * Taken from the i query parameter and copied into the built URLs; zero means the parameter
     * was absent or unparseable.
     */
    public int i = 0;

    public String message;
    /**
     * Set only by parseIntent; parseUri needs it to write the routing preference.
     */
    public Context context;

    public GeoParser(MapPos mapPosA) {
        this.pointA = mapPosA;
    }

    public GeoParser(MapPos mapPosA, int i) {
        this.pointA = mapPosA;
        this.i = i;
    }

    public GeoParser(MapPos pointA, String titleA, MapPos pointB, String titleB, int i) {
        this.pointA = pointA;
        this.titleA = titleA;
        this.pointB = pointB;
        this.titleB = titleB;
        this.i = i;
    }

    public GeoParser(Context context, Intent intent, Listener listener) {
        this.listener = listener;
        parseIntent(context, intent);
    }

    public final void parseIntent(Context context, Intent intent) {
        this.context = context;
        Uri data = intent.getData();
        String dataString = data.toString();

        Resources resources = context.getResources();
        if (dataString.contains(resources.getString(R.string.telegram_link_domain))) {

            // The trailing digit 1 to 9 picks an entry of the prefix array; a link without such a
            // digit is resolved with no points set.
            char lastChar = dataString.charAt(dataString.length() - 1);
            if (lastChar < '1' || lastChar > '9') {
                resolve();
                return;
            }
            String numString = dataString.substring(dataString.length() - 1);
            int num = Integer.parseInt(numString);
            TypedArray prefixes = resources.obtainTypedArray(R.array.olc_prefixes);
            String prefix = prefixes.getString(num - 1);
            // Cleanup
            prefixes.recycle();

            // Takes the seven characters before the trailing digit. For a link ending in ABCDEFG3,
            // numString is 3, the prefix is array entry 2, and coordinateInfo is ABCDEFG before
            // expansion.
            String coordinateInfo = dataString.substring(dataString.length() - 8, dataString.length() - 1);
            coordinateInfo = OlcCodec.expandSuffix(coordinateInfo);
            String finalCode = (prefix + coordinateInfo).toUpperCase();

            // Inserts the plus sign after the eighth character of the joined code before decoding;
            // the decoded area's longitude and latitude become pointA's x and y.
            OlcCodec.Area recoverNearest = OlcCodec.decode(finalCode.substring(0, 8) + "+" + finalCode.substring(8));

            pointA = new MapPos(recoverNearest.getLongitude(), recoverNearest.getLatitude());
            if (dataString.contains("/MAP")) {
                mode = Mode.location;
            } else {
                mode = Mode.point;
            }

            resolve();
        } else {
            parseUri(data);
        }
    }

    /**
     * Converts each present point from WGS84 to the map projection in place, so it must run once
     * per parse; a second call would project values that are already projected. In direction mode
     * with only one point, that point and its title move to the destination slots and the start
     * slots are cleared.
     */
    public final void resolve() {
        if (pointA != null) {
            pointA = MapView.PROJECTION.fromWgs84(pointA);
        }

        if (pointB != null) {
            pointB = MapView.PROJECTION.fromWgs84(pointB);
        }

        if (mode == Mode.direction && pointB == null && pointA != null) {
            pointB = new MapPos(pointA.getX(), pointA.getY());
            titleB = titleA;

            pointA = null;
            titleA = null;
        }

        if (listener != null) {
            listener.onParsed(this);
        }
    }

    public boolean isPointBValid() {
        return isInBounds(pointB);
    }

    public boolean isPointAValid() {
        return isInBounds(pointA);
    }

    /**
     * A null position counts as out of bounds; points are compared in map projection.
     */
    public final boolean isInBounds(MapPos mapPos) {

        return mapPos != null && MapConfig.defaultBounds.getBounds().contains(mapPos);
    }

    /**
     * Returns null without pointA. Latitude is written before longitude, and Locale.ENGLISH keeps
     * a dot as the decimal separator whatever the device locale, with %f giving six decimals.
     */
    public String buildShareUrl() {

        if (pointA == null) {
            return null;
        }

        MapPos posA = MapView.PROJECTION.toWgs84(pointA);

        if (i != 0) {
            return String.format(Locale.ENGLISH, "http://maps.google.com/maps?i=%d&q=%f,%f", i, posA.getY(), posA.getX());
        } else {
            return String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f", posA.getY(), posA.getX());
        }
    }

    /**
     * Needs both points and returns null otherwise. The four branches differ only in whether each
     * address gets a parenthesised title, which is added when that title is non-empty; i is always
     * appended, zero included.
     */
    public String buildRouteUrl() {

        if (pointA == null || pointB == null) {
            return null;
        }

        MapPos posA = MapView.PROJECTION.toWgs84(pointA);
        MapPos posB = MapView.PROJECTION.toWgs84(pointB);
        if (StringUtils.isNotEmpty(titleA) && StringUtils.isNotEmpty(titleB)) {
            return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" +
                    "saddr=%f,%f(%s)&daddr=%f,%f(%s)&i=%d", posA.getY(), posA.getX(), titleA, posB.getY(), posB.getX(), titleB, i);

        } else if (StringUtils.isNotEmpty(titleA) && !StringUtils.isNotEmpty(titleB)) {
            return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" +
                    "saddr=%f,%f(%s)&daddr=%f,%f&i=%d", posA.getY(), posA.getX(), titleA, posB.getY(), posB.getX(), i);

        } else if (!StringUtils.isNotEmpty(titleA) && StringUtils.isNotEmpty(titleB)) {
            return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" +
                    "saddr=%f,%f&daddr=%f,%f(%s)&i=%d", posA.getY(), posA.getX(), posB.getY(), posB.getX(), titleB, i);

        } else if (!StringUtils.isNotEmpty(titleA) && !StringUtils.isNotEmpty(titleB)) {
            return String.format(Locale.ENGLISH, "http://maps.google.com/maps?" +
                    "saddr=%f,%f&daddr=%f,%f&i=%d", posA.getY(), posA.getX(), posB.getY(), posB.getX(), i);
        }
        return null;
    }

    public final void parseUri(Uri data) {
        // A geo: link is an opaque URI, whose query Uri reads only from a hierarchical one.
        Uri query = Uri.parse("?" + data.getEncodedQuery());
        String q = query.getQueryParameter("q");
        String saddr = query.getQueryParameter("saddr");
        String daddr = query.getQueryParameter("daddr");
        query.getQueryParameter("dirflg");
        try {
            // A missing or non-numeric i makes parseInt throw, which resets i to zero.
            i = Integer.parseInt(query.getQueryParameter("i"));
        } catch (Exception ignored) {
            i = 0;
        }

        // Matches two decimals, each with a two-digit whole part, separated by a comma with
        // latitude first, then an optional space and a parenthesised title. For 35.70,51.40, group
        // 1 is 35.70 and group 2 is 51.40, so the point becomes x 51.40, y 35.70.
        String numberPair = "(\\d{2}\\.\\d+),(\\d{2}\\.\\d+)[ ]?(\\((.+)\\))*";
        Pattern pattern = Pattern.compile(numberPair);
        // The whole URI text is searched for a coordinate pair only when none of q, saddr and
        // daddr is present.
        if (!StringUtils.isNotEmpty(q) && !StringUtils.isNotEmpty(saddr) && !StringUtils.isNotEmpty(daddr)) {
            Matcher matcher = pattern.matcher(data.toString());
            if (matcher.find() && matcher.groupCount() > 1 && StringUtils.isNotEmpty(matcher.group(1)) && StringUtils.isNotEmpty(matcher.group(2))) {
                pointA = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
            }

            if (matcher.find() && matcher.groupCount() > 2 && StringUtils.isNotEmpty(matcher.group(matcher.groupCount()))) {
                titleA = matcher.group(matcher.groupCount());
            }
        }

        if (StringUtils.isNotEmpty(q)) {
            Matcher matcher = pattern.matcher(q);
            if (matcher.find() && matcher.groupCount() > 1 && StringUtils.isNotEmpty(matcher.group(1)) && StringUtils.isNotEmpty(matcher.group(2))) {
                pointA = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
            }

            if (matcher.find() && matcher.groupCount() > 2 && StringUtils.isNotEmpty(matcher.group(matcher.groupCount()))) {
                titleA = matcher.group(matcher.groupCount());
            }
        }

        // Runs after q, so a start address overrides a point taken from q; either saddr or daddr
        // switches the mode to direction.
        if (StringUtils.isNotEmpty(saddr)) {
            mode = Mode.direction;
            Matcher matcher = pattern.matcher(saddr);
            if (matcher.find() && matcher.groupCount() > 1 && StringUtils.isNotEmpty(matcher.group(1)) && StringUtils.isNotEmpty(matcher.group(2))) {
                pointA = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
            }

            if (matcher.find() && matcher.groupCount() > 2 && StringUtils.isNotEmpty(matcher.group(matcher.groupCount()))) {
                titleA = matcher.group(matcher.groupCount());
            }
        }

        // Fills only the destination slot, leaving pointA from q or saddr untouched.
        if (StringUtils.isNotEmpty(daddr)) {
            mode = Mode.direction;
            Matcher matcher = pattern.matcher(daddr);
            if (matcher.find() && matcher.groupCount() > 1 && StringUtils.isNotEmpty(matcher.group(1)) && StringUtils.isNotEmpty(matcher.group(2))) {
                pointB = new MapPos(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
            }

            if (matcher.find() && matcher.groupCount() > 2 && StringUtils.isNotEmpty(matcher.group(matcher.groupCount()))) {
                titleB = matcher.group(matcher.groupCount());
            }
        }

        // Every parsed non-link URI also stores the car routing type in private preferences before
        // resolving.
        SharedPreferences settings = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        settings.edit().putString("routing_type_2", RoutingHelper.RoutingMode.ROUTING_TYPE_CAR.name()).apply();

        resolve();
    }

    @Override
    public String toString() {
        return "GeoParser{" +
                "findLocation=" + listener +
                ", mode=" + mode +
                ", mapPosA=" + pointA +
                ", titleA='" + titleA + '\'' +
                ", mapPosB=" + pointB +
                ", titleB='" + titleB + '\'' +
                ", i=" + i +
                ", message='" + message + '\'' +
                '}';
    }

    public interface Listener {
        void onParsed(GeoParser parser);
    }

    public enum Mode {
        //        show location in the map
        location,
        //        show route between 2 locations in the map
        direction,
        //        show point location in the map
        point
    }

}
