// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Fail;
import standin.StandInServer.Req;

import static standin.StandInCodec.b64;
import static standin.StandInCodec.meters;
import static standin.StandInCodec.obj;
import static standin.StandInData.s;

/**
 * The gateway's routing methods (NativeV6/get*Route). A route is the line between the two given
 * points (p1[lng], p1[lat], p2[lng], p2[lat]), following the shipped road when both ends lie on
 * the same one, with its length and time; transit routes use the shipped bus, metro and shared
 * taxi lines. Shapes: car/walk as RouteFactory.parseCarRoutes reads (CarInstruction steps, base64
 * texts, the obfuscated polyline), bicycle as parseBicycleRoutes (WalkLeg steps), taxi as
 * parseTaxiRoutes (RouteInfo legs), bus as parseBusRoutes (TransitLeg legs plus a last summary).
 */
final class StandInRoutes {
    static final double WALK = 1.3, BIKE = 4.0, BUS = 5.0, METRO = 10.0;
    static final Set<String> ROUTE_KEYS = Set.of("p1[lng]", "p1[lat]", "p2[lng]", "p2[lat]", "uuid", "resName", "bearing", "module", "method");

    private StandInRoutes() {
    }

    static double[][] ends(Req r) {
        double lng1 = r.d("p1[lng]", Double.NaN), lat1 = r.d("p1[lat]", Double.NaN);
        double lng2 = r.d("p2[lng]", Double.NaN), lat2 = r.d("p2[lat]", Double.NaN);
        if (Double.isNaN(lng1 + lat1 + lng2 + lat2))
            throw new Fail(-1, "مبدا یا مقصد مشخص نیست");
        return new double[][]{{lng1, lat1}, {lng2, lat2}};
    }

    static double length(List<double[]> path) {
        double m = 0;
        for (int k = 1; k < path.size(); k++)
            m += meters(path.get(k - 1)[0], path.get(k - 1)[1], path.get(k)[0], path.get(k)[1]);
        return m;
    }

    static String pos(double[] p) {
        return "[" + p[0] + "," + p[1] + "]";
    }

    /** The road line between the ends when both lie within 300 m of the same road, else the straight line. */
    static List<double[]> path(double[] a, double[] b, Map<String, Object> roadA, Map<String, Object> roadB) {
        List<double[]> path = new ArrayList<>();
        path.add(a);
        if (roadA != null && roadB != null && roadA.get("ID").equals(roadB.get("ID"))
                && (Double) roadA.get("DIST") < 300 && (Double) roadB.get("DIST") < 300) {
            Geometry part = StandInData.subLine(StandInData.geom(roadA, "GEOMETRY"), (Point) roadA.get("SNAP"), (Point) roadB.get("SNAP"));
            path.addAll(StandInData.wgsPath(part));
        }
        path.add(b);
        return path;
    }

    /** Car, walk and private-taxi routes: {s, r[{lg[{ds, s, du, st}], du, ds, geo}], n, p?}. */
    static Object car(Req r, String mode) {
        double[][] e = ends(r);
        StandInData data = StandInData.get();
        Map<String, Object> roadA = data.roadAt(StandInData.pointWgs(e[0][0], e[0][1]));
        Map<String, Object> roadB = data.roadAt(StandInData.pointWgs(e[1][0], e[1][1]));
        List<double[]> path = path(e[0], e[1], roadA, roadB);
        double m = length(path);
        double speed = mode.equals("walk") ? WALK : mode.equals("bike") ? BIKE : StandInData.carSpeed(roadA == null ? null : roadA.get("TYPE"));
        long seconds = Math.round(m / speed);
        String nameA = roadA == null ? "" : s(roadA.get("TITLE")), nameB = roadB == null ? "" : s(roadB.get("TITLE"));
        boolean plain = mode.equals("bike");
        String geometry = StandInCodec.routeGeometry(path);
        double[] beforeEnd = path.get(path.size() - 2);
        Map<String, Object> depart = obj("t", 2, "b", StandInCodec.compass(e[0][0], e[0][1], path.get(1)[0], path.get(1)[1]), "m", 8,
                "n", b64(nameA), "ds", b64(StandInCodec.distanceText(m)), "rd", b64(String.valueOf(Math.round(m))),
                "du", b64(String.valueOf(seconds)), "y", b64(StandInData.highway(roadA == null ? null : roadA.get("TYPE"))),
                "g", geometry, "l", pos(e[0]));
        Map<String, Object> arrive = obj("t", 3, "b", StandInCodec.compass(beforeEnd[0], beforeEnd[1], e[1][0], e[1][1]), "m", 8,
                "n", b64(nameB), "ds", b64(""), "l", pos(e[1]));
        depart.put("sp", StandInCodec.json(cameras(path)));
        if (plain) {
            depart.put("cl", b64("#2E7D32"));
            arrive.put("cl", b64("#2E7D32"));
        }
        String summary = nameA.equals(nameB) || nameB.isEmpty() ? nameA : nameA + " - " + nameB;
        Map<String, Object> leg = obj("ds", plain ? StandInCodec.distanceText(m) : b64(StandInCodec.distanceText(m)),
                "s", plain ? summary : b64(summary), "du", b64(String.valueOf(seconds)), "st", List.of(depart, arrive));
        Map<String, Object> route = obj("lg", List.of(leg), "du", b64(String.valueOf(seconds)),
                "ds", b64(StandInCodec.distanceText(m)), "geo", geometry);
        Map<String, Object> out = obj("s", "Ok", "r", List.of(route), "n", mode.equals("car"));
        if (mode.equals("taxi"))
            out.put("p", List.of(List.of(List.of(b64("کرایه-دربست"), b64(String.valueOf(fare(m)))))));
        return out;
    }

    /** The shipped speed cameras (points of the __camera layer) within 30 m of the path, as {lat, lng}. */
    static List<Object> cameras(List<double[]> path) {
        Coordinate[] line = new Coordinate[path.size()];
        for (int k = 0; k < line.length; k++)
            line[k] = StandInData.pointWgs(path.get(k)[0], path.get(k)[1]).getCoordinate();
        Geometry route = StandInData.GF.createLineString(line);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : StandInData.get().rows("SELECT p.GEOMETRY FROM points p JOIN layers l ON l.id = p.layer_id "
                + "WHERE l.`table` = '__camera'")) {
            Geometry g = StandInData.geom(c, "GEOMETRY");
            if (g != null && g.distance(route) < 30) {
                double[] w = StandInData.wgs(g.getCoordinate());
                out.add(obj("lat", w[1], "lng", w[0]));
            }
        }
        return out;
    }

    static Object bicycle(Req r) {
        return car(r, "bike");
    }

    /** A travel time in whole minutes (travel_time), from seconds. */
    static long minutes(double seconds) {
        return Math.round(seconds / 60);
    }

    /** Shared-taxi fare in tomans: a base plus a rate per kilometre. */
    static long fare(double m) {
        return 5000 + Math.round(m / 1000 * 2000 / 100) * 100;
    }

    static Map<String, Object> place(double[] p, String name) {
        return obj("lat", p[1], "lng", p[0], "metadata", obj("name", name));
    }

    static List<Object> latLngs(List<double[]> path) {
        List<Object> list = new ArrayList<>();
        for (double[] p : path)
            list.add(obj("lat", p[1], "lng", p[0]));
        return list;
    }

    /** Shared taxi: walk, ride along the best shipped taxi line, walk; a private taxi (first option on) is a car route. */
    static Object taxi(Req r) {
        for (Map.Entry<String, String> o : r.params.entrySet())
            if (!ROUTE_KEYS.contains(o.getKey()) && "1".equals(o.getValue()))
                return car(r, "taxi");
        double[][] e = ends(r);
        Point a = StandInData.pointWgs(e[0][0], e[0][1]), b = StandInData.pointWgs(e[1][0], e[1][1]);
        Map<String, Object> best = null;
        double bestWalk = Double.MAX_VALUE;
        for (Map<String, Object> line : StandInData.get().rows("SELECT * FROM TAXI")) {
            Geometry g = StandInData.geom(line, "GEOMETRY");
            if (g == null || StandInData.along(g, b) - StandInData.along(g, a) < 50)
                continue;
            double walk = g.distance(a) + g.distance(b);
            if (walk < bestWalk) {
                bestWalk = walk;
                best = line;
            }
        }
        List<Object> legs = new ArrayList<>();
        double direct = meters(e[0][0], e[0][1], e[1][0], e[1][1]);
        if (best == null || bestWalk * Math.cos(Math.toRadians(e[0][1])) > direct) {
            legs.add(obj("type", "walk", "travel_time", minutes(direct / WALK), "dist", direct, "start", place(e[0], ""),
                    "end", place(e[1], "مقصد")));
            return List.of(legs);
        }
        Geometry ride = StandInData.subLine(StandInData.geom(best, "GEOMETRY"), a, b);
        List<double[]> path = StandInData.wgsPath(ride);
        double[] on = path.get(0), off = path.get(path.size() - 1);
        String from = s(best.get("ORIGIN")), to = s(best.get("DESTINATION"));
        double walk1 = meters(e[0][0], e[0][1], on[0], on[1]), walk2 = meters(off[0], off[1], e[1][0], e[1][1]), m = length(path);
        legs.add(obj("type", "walk", "travel_time", minutes(walk1 / WALK), "dist", walk1, "start", place(e[0], ""), "end", place(on, from)));
        legs.add(obj("type", "taxi", "travel_time", minutes(m / BUS), "dist", m, "start", place(on, from), "end", place(off, to),
                "path", obj("list", List.of(obj("metadata", obj("name", from + " - " + to, "strokeColor", "#FFB300"),
                        "path", latLngs(path), "price", List.of(List.of("کرایه", String.valueOf(fare(m)))))))));
        legs.add(obj("type", "walk", "travel_time", minutes(walk2 / WALK), "dist", walk2, "start", place(off, to), "end", place(e[1], "مقصد")));
        return List.of(legs);
    }

    /** Bus and metro: routes over shipped lines whose stations lie nearest the ends, else walking only. */
    static Object bus(Req r) {
        double[][] e = ends(r);
        StandInData data = StandInData.get();
        List<List<Object>> routes = new ArrayList<>();
        List<Double> times = new ArrayList<>();
        for (Map<String, Object> line : data.rows("SELECT id, line_number, title, GEOMETRY FROM BUS_LINES")) {
            List<Map<String, Object>> stations = data.rows("SELECT s.id, s.title, s.GEOMETRY FROM STATION_LINE sl "
                    + "JOIN BUS_STATIONS s ON s.id = sl.station_id WHERE sl.line_id=? ORDER BY sl.`order`", line.get("ID"));
            String number = String.format(Locale.US, "%.0f", ((Number) line.get("LINE_NUMBER")).doubleValue());
            transit(e, "bus", number, "#E53935", StandInData.geom(line, "GEOMETRY"), stations, false, BUS, 0, routes, times);
        }
        for (Map<String, Object> line : data.rows("SELECT linenumber, title, color, GEOMETRY FROM METRO_LINES")) {
            List<Map<String, Object>> stations = data.rows("SELECT id, title, price, GEOMETRY FROM METRO_STATIONS WHERE linenumber=? "
                    + "ORDER BY station_order", line.get("LINENUMBER"));
            transit(e, "metro", s(line.get("TITLE")), s(line.get("COLOR")), StandInData.geom(line, "GEOMETRY"), stations, true, METRO,
                    0, routes, times);
        }
        double direct = meters(e[0][0], e[0][1], e[1][0], e[1][1]);
        if (routes.isEmpty()) {
            List<Object> walk = new ArrayList<>();
            walk.add(obj("section", obj("type", "walk", "distance", Math.round(direct)), "travel_time", minutes(direct / WALK), "end", "مقصد"));
            walk.add(obj("section", obj("type", "summary", "distance", Math.round(direct)), "travel_time", minutes(direct / WALK)));
            routes.add(walk);
            times.add(direct / WALK);
        }
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < routes.size(); k++)
            order.add(k);
        order.sort(Comparator.comparingDouble(times::get));
        List<Object> sorted = new ArrayList<>();
        for (int k : order)
            sorted.add(routes.get(k));
        return sorted;
    }

    /** The best boarding and alighting stations of one line (in line order, or either way when bothWays). */
    static void transit(double[][] e, String type, String lineName, String color, Geometry lineGeom, List<Map<String, Object>> stations,
                        boolean bothWays, double speed, int cost, List<List<Object>> routes, List<Double> times) {
        if (lineGeom == null || stations.size() < 2)
            return;
        double direct = meters(e[0][0], e[0][1], e[1][0], e[1][1]);
        int bi = -1, bj = -1;
        double best = Double.MAX_VALUE;
        for (int x = 0; x < stations.size(); x++)
            for (int y = 0; y < stations.size(); y++) {
                if (x == y || (!bothWays && y < x))
                    continue;
                double[] sx = StandInData.wgs(StandInData.geom(stations.get(x), "GEOMETRY").getCoordinate());
                double[] sy = StandInData.wgs(StandInData.geom(stations.get(y), "GEOMETRY").getCoordinate());
                double walk = meters(e[0][0], e[0][1], sx[0], sx[1]) + meters(sy[0], sy[1], e[1][0], e[1][1]);
                if (walk < best) {
                    best = walk;
                    bi = x;
                    bj = y;
                }
            }
        if (bi < 0 || best >= direct)
            return;
        Map<String, Object> on = stations.get(bi), off = stations.get(bj);
        double[] onP = StandInData.wgs(StandInData.geom(on, "GEOMETRY").getCoordinate());
        double[] offP = StandInData.wgs(StandInData.geom(off, "GEOMETRY").getCoordinate());
        List<double[]> ride = StandInData.wgsPath(StandInData.subLine(lineGeom, (Point) StandInData.geom(on, "GEOMETRY"),
                (Point) StandInData.geom(off, "GEOMETRY")));
        List<Object> stops = new ArrayList<>();
        for (int k = Math.min(bi, bj); k <= Math.max(bi, bj); k++) {
            Coordinate c = StandInData.geom(stations.get(k), "GEOMETRY").getCoordinate();
            double[] w = StandInData.wgs(c);
            stops.add(obj("lat", w[1], "lng", w[0]));
        }
        if (bj < bi)
            java.util.Collections.reverse(stops);
        double walk1 = meters(e[0][0], e[0][1], onP[0], onP[1]), walk2 = meters(offP[0], offP[1], e[1][0], e[1][1]), m = length(ride);
        int fare = cost > 0 ? cost : metroFare(on, s(off.get("TITLE")));
        List<Object> legs = new ArrayList<>();
        legs.add(obj("section", obj("type", "walk", "distance", Math.round(walk1)), "travel_time", minutes(walk1 / WALK),
                "end", obj("unique_id", s(on.get("TITLE")))));
        legs.add(obj("section", obj("type", type, "distance", Math.round(m)), "travel_time", minutes(m / speed), "cost", fare,
                "line_name", lineName, "station_between", Math.abs(bj - bi), "start", obj("unique_id", s(on.get("TITLE"))),
                "end", obj("unique_id", s(off.get("TITLE"))),
                "path", obj("list", List.of(obj("metadata", obj("strokeColor", color), "path", latLngs(ride)))),
                "point", obj("list", stops)));
        legs.add(obj("section", obj("type", "walk", "distance", Math.round(walk2)), "travel_time", minutes(walk2 / WALK), "end", "مقصد"));
        double time = (walk1 + walk2) / WALK + m / speed;
        legs.add(obj("section", obj("type", "summary", "distance", Math.round(walk1 + m + walk2)), "travel_time", minutes(time), "cost", fare));
        routes.add(legs);
        times.add(time);
    }

    /** The metro fare to a station, from the boarding station's PRICE list (0 when it has none). */
    static int metroFare(Map<String, Object> station, String to) {
        Object price = station.get("PRICE");
        if (price == null)
            return 0;
        try {
            for (com.google.gson.JsonElement p : com.google.gson.JsonParser.parseString(price.toString()).getAsJsonArray())
                if (to.equals(p.getAsJsonObject().get("title").getAsString()))
                    return p.getAsJsonObject().get("price1").getAsInt();
        } catch (RuntimeException ignored) {
        }
        return 0;
    }
}
