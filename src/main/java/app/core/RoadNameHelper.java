package app.core;

import android.content.Context;

import com.carto.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import app.data.ServiceFactory;
import app.routing.model.PointCache;

/**
 * Provides road name lookup, type detection, and display name generation.
 *
 * <p>Queries the spatial database to find the nearest road or the
 * neighborhood of a given {@link MapPos}, determines the road type based
 * on its numeric type ID, and formats a Persian-language display name
 * prefixed with the road type.</p>
 *
 * <p>All methods are static. Database access is performed synchronously.</p>
 */
public class RoadNameHelper {
    /**
     * Maps an OpenStreetMap road type to a broad category string.
     *
     * @param roadType OSM road type (e.g., {@code "trunk"}, {@code "residential"}).
     * @return {@code "highway"}, {@code "boulevard"}, {@code "alley"}, or {@code "street"}.
     */
    public static String getRoadCategory(String roadType) {
        // roadType must be non-null. Secondary and tertiary, and any unknown type, all map to
        // "street".
        switch (roadType.toLowerCase()) {
            case "trunk":
            case "trunk_link":
                return "highway";
            case "primary":
            case "primary_link":
                return "boulevard";
            case "residential":
                return "alley";
            case "secondary":
            case "secondary_link":
            case "tertiary":
            case "tertiary_link":
            default:
                return "street";
        }
    }

    /**
     * Returns a Persian-language road type label.
     *
     * @param roadType OSM road type.
     * @return "بزرگراه" for trunk, "خیابان" for primary/secondary/tertiary,
     *         "کوچه" for residential, "معبر" for all other types.
     */
    public static String getRoadTypeLabel(String roadType) {
        // Any type not listed, including an unknown one, gets the generic label.
        switch (roadType.toLowerCase()) {
            case "trunk":
            case "trunk_link":
                return "بزرگراه";
            case "primary":
            case "primary_link":
            case "tertiary":
            case "tertiary_link":
            case "secondary":
            case "secondary_link":
                return "خیابان";
            case "residential":
                return "کوچه";
            default:
                return "معبر";
        }
    }

    /**
     * Checks the road type against {@code "residential"}.
     *
     * @param type OSM road type.
     * @return {@code false} for residential streets, {@code true} for all other types.
     */
    public static boolean isResidential(String type) {
        // The result is false only for residential; every other type, including an unknown one,
        // gives true.
        switch (type.toLowerCase()) {
            case "residential":
                return false;
            default:
                return true;
        }
    }

    /**
     * Looks up the neighborhood (mahalat) name for a given map position.
     *
     * <p>Executes a synchronous spatial intersection query against the
     * {@code MAHALAT} table.</p>
     *
     * @param context application context.
     * @param pos     the map position to look up.
     * @return the neighborhood name, or {@code null} if not found or on error.
     */
    public static String getNeighborhoodName(Context context, MapPos pos){
        if (pos == null) return null;

        String locationName = null;
        try {
            Connection connection = ServiceFactory.getConnection(context);
            // The point is read in SRID 3857, so pos must be in Web Mercator coordinates.
            PreparedStatement stmt = connection.prepareStatement("SELECT NAME FROM MAHALAT WHERE ST_INTERSECTS(ST_GEOMFROMTEXT(?1, 3857), GEOMETRY)");
            // Locale.US keeps '.' as the decimal separator, since WKT would not parse a
            // locale-specific comma.
            stmt.setString(1, String.format(Locale.US,"POINT(%f %f)", pos.getX(), pos.getY()));
            ResultSet rs = stmt.executeQuery();

            // Only the first intersecting row is used; if areas overlap, which one comes first is
            // up to the database.
            if (rs.next()) {
                locationName = rs.getString("name");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return locationName;
    }

    /**
     * Finds the nearest road to the given map position using spatial queries.
     *
     * <p>Searches within a buffer of 150 units using {@code ST_BUFFER} and
     * {@code ST_DISTANCE} functions against the {@code roads} table. The
     * result is stored in a {@link PointCache} with a Persian road name prefix
     * (e.g., "خیابان " for type 2).</p>
     *
     * @param context application context.
     * @param pos     the map position to search near.
     * @return {@code null} if {@code pos} is {@code null}; otherwise a
     *         {@link PointCache} for the position, filled with the nearest
     *         road info if one was found.
     */
    public static PointCache findNearestRoad(Context context, MapPos pos){
        if (pos == null) return null;

        PointCache item = new PointCache();
        item.setRoad(true);
        item.setX(pos.getX());
        item.setY(pos.getY());

        try {
            Connection conn = ServiceFactory.getConnection(context);
            // The && test only compares bounding boxes against a 150-unit buffer; the exact
            // distance ordering then picks the single nearest road. ?1 appears twice but is bound
            // once.
            PreparedStatement stmt = conn.prepareStatement("select id, title, type from roads WHERE GEOMETRY &&  ST_BUFFER(st_geomfromtext(?1, 3857),150) ORDER by st_distance(geometry,st_geomfromtext(?1,3857)) limit 1");
            // The point is written with a zero Z coordinate.
            stmt.setString(1, String.format(Locale.US,"POINT (%f %f 0)", pos.getX(), pos.getY()));
            ResultSet rs = stmt.executeQuery();

            // The loop stops after the first row. With no row, the item keeps only its position
            // and road flag.
            while (rs.next()){
                item.setId(rs.getInt("id"));

                int type = rs.getInt("type");
                item.setIconFromType(type);
                String prefix = "";
                // Types outside 0 to 4 leave the prefix empty. contains("") is then true, so the
                // title stays unchanged.
                switch(type){
                    case 0: prefix = "میدان "; break;
                    case 1: prefix = "بزرگراه "; break;
                    case 2:
                    case 3:  prefix = "خیابان "; break;
                    case 4: prefix = "کوچه "; break;
                }
                String title = rs.getString("title");
                // A prefix is not added if the title already has it or contains the boulevard
                // word. For example, type 4 with title "X" becomes the alley word followed by "X".
                if (!title.contains("بلوار") && !title.contains(prefix)) {
                    title = prefix + title;
                }

                item.setTitle(title);
                break;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return item;
    }
}
