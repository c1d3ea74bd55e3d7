// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data the app ships, read by the stand-in server: a copy of the app's H2 database
 * (target/db/tehranV2.mv.db as the build makes it, or built afresh from src/main/db/tehranV2.sql
 * when that is newer or the built file is missing). Geometries are JTS objects in EPSG:3857.
 */
final class StandInData {
    static final GeometryFactory GF = new GeometryFactory();
    private static StandInData instance;
    private final Connection connection;

    private StandInData(Connection connection) {
        this.connection = connection;
    }

    static synchronized StandInData get() {
        if (instance == null)
            instance = new StandInData(open());
        return instance;
    }

    static File baseDir() {
        String base = System.getProperty("basedir");
        return new File(base != null ? base : System.getProperty("user.dir"));
    }

    private static Connection open() {
        try {
            Class.forName("org.h2.Driver");
            File built = new File(baseDir(), "target/db/tehranV2.mv.db");
            File script = new File(baseDir(), "src/main/db/tehranV2.sql");
            Path dir = Files.createTempDirectory("standin-db");
            dir.toFile().deleteOnExit();
            String url = "jdbc:h2:" + dir.resolve("tehranV2").toAbsolutePath();
            if (built.isFile() && (!script.isFile() || built.lastModified() >= script.lastModified()))
                Files.copy(built.toPath(), dir.resolve("tehranV2.mv.db"), StandardCopyOption.REPLACE_EXISTING);
            else if (script.isFile())
                org.h2.tools.RunScript.execute(url, "", "", script.getPath(), StandardCharsets.UTF_8, false);
            return DriverManager.getConnection(url, "", "");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: can't open the app's database", e);
        }
    }

    /** Rows of a query, column labels upper-cased; a missing table gives no rows. */
    synchronized List<Map<String, Object>> rows(String sql, Object... args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++)
                        row.put(md.getColumnLabel(c).toUpperCase(Locale.ROOT), rs.getObject(c));
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            if (!String.valueOf(e.getMessage()).contains("not found"))
                e.printStackTrace();
        }
        return rows;
    }

    Map<String, Object> row(String sql, Object... args) {
        List<Map<String, Object>> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ---- geometry helpers -----------------------------------------------------------------

    static Point point(double x, double y) {
        return GF.createPoint(new Coordinate(x, y));
    }

    static Point pointWgs(double lng, double lat) {
        double[] m = StandInCodec.toMerc(lng, lat);
        return point(m[0], m[1]);
    }

    static Geometry geom(Map<String, Object> row, String column) {
        Object g = row == null ? null : row.get(column);
        return g instanceof Geometry ? (Geometry) g : null;
    }

    static double[] wgs(Coordinate c) {
        return StandInCodec.toWgs(c.x, c.y);
    }

    /** lng/lat pairs of a geometry's vertices. */
    static List<double[]> wgsPath(Geometry g) {
        List<double[]> path = new ArrayList<>();
        for (Coordinate c : g.getCoordinates())
            path.add(wgs(c));
        return path;
    }

    /** The part of a line between the points nearest to a and b (in line order, may be reversed). */
    static Geometry subLine(Geometry line, Point a, Point b) {
        LengthIndexedLine lil = new LengthIndexedLine(line);
        return lil.extractLine(lil.project(a.getCoordinate()), lil.project(b.getCoordinate()));
    }

    static double along(Geometry line, Point p) {
        return new LengthIndexedLine(line).project(p.getCoordinate());
    }

    /** The row whose geometry lies nearest to p, with DIST (map metres) and SNAP (nearest point) added. */
    static Map<String, Object> nearest(List<Map<String, Object>> rows, String column, Point p) {
        Map<String, Object> best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map<String, Object> row : rows) {
            Geometry g = geom(row, column);
            if (g == null)
                continue;
            double d = g.distance(p);
            if (d < bestDist) {
                bestDist = d;
                best = row;
            }
        }
        if (best != null) {
            best.put("DIST", bestDist);
            best.put("SNAP", GF.createPoint(DistanceOp.nearestPoints(geom(best, column), p)[0]));
        }
        return best;
    }

    // ---- lookups --------------------------------------------------------------------------

    List<Map<String, Object>> roads() {
        return rows("SELECT id, title, type, GEOMETRY FROM roads");
    }

    /** The road nearest to a map position (EPSG:3857), or null when the data has none. */
    Map<String, Object> roadAt(Point p) {
        return nearest(roads(), "GEOMETRY", p);
    }

    /** OSM road class of the roads.type codes (0 square, 1 highway, 2 boulevard, 3 street, 4 alley). */
    static String highway(Object type) {
        int t = type instanceof Number ? ((Number) type).intValue() : 3;
        return new String[]{"secondary", "trunk", "primary", "secondary", "residential"}[t < 0 || t > 4 ? 3 : t];
    }

    /** Travel speed in m/s for a car on a road of that type. */
    static double carSpeed(Object type) {
        int t = type instanceof Number ? ((Number) type).intValue() : 3;
        return new double[]{8.3, 22.2, 13.9, 11.1, 5.6}[t < 0 || t > 4 ? 3 : t];
    }

    Map<String, Object> layer(int id) {
        return row("SELECT * FROM layers WHERE id=?", id);
    }

    /** dic_id -> value of a point's metadata. */
    Map<Integer, String> metadata(int localPointId) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (Map<String, Object> r : rows("SELECT dic_id, value FROM metadata WHERE point_id=?", localPointId))
            m.put(((Number) r.get("DIC_ID")).intValue(), (String) r.get("VALUE"));
        return m;
    }

    /** fieldname -> dic id of a layer's metadata fields. */
    Map<String, Integer> fields(int layerId) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (Map<String, Object> r : rows("SELECT id, fieldname FROM metadata_dic WHERE layer_id=?", layerId))
            m.put((String) r.get("FIELDNAME"), ((Number) r.get("ID")).intValue());
        return m;
    }

    static int i(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : o == null ? 0 : Integer.parseInt(o.toString().trim());
    }

    static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    static boolean isLine(Geometry g) {
        return g instanceof LineString || g.getDimension() == 1;
    }
}
