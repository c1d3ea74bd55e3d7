// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;
import standin.StandInState.Player;
import standin.StandInState.ServerPoint;

import static standin.StandInCodec.obj;
import static standin.StandInData.i;
import static standin.StandInData.s;

/**
 * The other hosts: the Retrofit MapApi (gateway.example/service/) and WhereApi (locator.example),
 * map layers of the gateway (cameras, online layers, traffic colours), the grave search, plugins,
 * the update check, the panorama service, map tiles and images, crash reports and push receipts.
 */
final class StandInServices {
    private StandInServices() {
    }

    static StandInState st() {
        return StandInState.get();
    }

    // ---- gateway map layers ---------------------------------------------------------------

    /** Points of the layers whose table is '__camera': [{x, y (EPSG:3857), id, title}]. */
    static Object cameras(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : StandInData.get().rows("SELECT v.server_id, v.title, v.GEOMETRY FROM VIEW_POINTS_DATA v "
                + "WHERE v.type = '__camera'")) {
            Coordinate c = StandInData.geom(p, "GEOMETRY").getCoordinate();
            out.add(obj("x", c.x, "y", c.y, "id", i(p.get("SERVER_ID")), "title", s(p.get("TITLE"))));
        }
        return out;
    }

    /** The map around a camera (or any point id) as an image. */
    static Object cameraImage(Req r) {
        Map<String, Object> p = StandInData.get().row("SELECT GEOMETRY FROM points WHERE server_id=?", r.i("id", -1));
        Coordinate c = p == null ? new Coordinate(0, 0) : StandInData.geom(p, "GEOMETRY").getCoordinate();
        return Reply.bytes("image/png", render(new Envelope(c.x - 150, c.x + 150, c.y - 100, c.y + 100), 300, 200, 0xE8E4D8));
    }

    /**
     * An online layer's points with their live values ({point_id, color, aqi, metadata{dicId: value}} for
     * ServerMarkerLayer, and {id, x, y, name, dec, vahed, date, url} for CultureEventLayer).
     */
    static Object onlineLayer(Req r) {
        StandInData data = StandInData.get();
        int layerId = r.i("id", -1);
        Map<String, Object> layer = data.layer(layerId);
        Map<String, Integer> fields = data.fields(layerId);
        Set<Integer> online = new HashSet<>();
        for (Map<String, Object> d : data.rows("SELECT id FROM metadata_dic WHERE layer_id=? AND type='online'", layerId))
            online.add(i(d.get("ID")));
        String today = String.format(Locale.US, "%1$tY/%1$tm/%1$td", Calendar.getInstance());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : data.rows("SELECT id, server_id, GEOMETRY FROM points WHERE layer_id=?", layerId)) {
            Map<Integer, String> meta = data.metadata(i(p.get("ID")));
            Map<String, Object> live = new LinkedHashMap<>();
            for (int dic : online)
                live.put(String.valueOf(dic), meta.get(dic));
            String aqi = fields.containsKey("aqi") ? s(meta.get(fields.get("aqi"))) : "";
            Coordinate c = StandInData.geom(p, "GEOMETRY").getCoordinate();
            out.add(obj("point_id", i(p.get("SERVER_ID")), "color", aqi.isEmpty() ? capacityColor(meta, fields) : aqiColor(aqi), "aqi", aqi,
                    "metadata", live, "id", i(p.get("SERVER_ID")), "x", c.x, "y", c.y,
                    "name", s(meta.get(fields.get("title"))), "dec", s(meta.get(fields.get("address"))),
                    "vahed", layer == null ? "" : s(layer.get("TITLE")), "date", today, "url", s(meta.get(fields.get("cinematicket")))));
        }
        return out;
    }

    static String aqiColor(String aqi) {
        int v;
        try {
            v = Integer.parseInt(aqi.trim());
        } catch (NumberFormatException e) {
            return "#898989";
        }
        return v <= 50 ? "#00E400" : v <= 100 ? "#FFFF00" : v <= 150 ? "#FF7E00" : v <= 200 ? "#FF0000" : v <= 300 ? "#8F3F97" : "#7E0023";
    }

    static String capacityColor(Map<Integer, String> meta, Map<String, Integer> fields) {
        String capacity = StandInCodec.latinDigits(s(meta.get(fields.get("capacity"))));
        return capacity.matches("\\d+") ? (Integer.parseInt(capacity) > 0 ? "#4CAF50" : "#F44336") : "#898989";
    }

    /** Traffic level of a traffic row: main roads (low level) jam at rush hours. 0 free, 1 slow, 2 jammed. */
    static int congestion(int level) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean rush = (hour >= 7 && hour < 10) || (hour >= 16 && hour < 20);
        return rush ? (level <= 10 ? 2 : 1) : (level <= 10 ? 1 : 0);
    }

    static final int[] TRAFFIC = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336};

    /** The stream TrafficLayer reads (CompactMapReader): colour per traffic row id. */
    static Object trafficColors(Req r) {
        Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
        for (Map<String, Object> t : StandInData.get().rows("SELECT id, level FROM traffic"))
            groups.computeIfAbsent(TRAFFIC[congestion(i(t.get("LEVEL")))], k -> new ArrayList<>()).add(i(t.get("ID")));
        return Reply.bytes("application/octet-stream", StandInCodec.compactMap(TRAFFIC[0], groups));
    }

    /** The older screens' colour list: data.colors = [["id,id,...", "#rrggbb"], ...]. */
    static Object trafficColorList(Req r) {
        Map<Integer, List<String>> groups = new LinkedHashMap<>();
        for (Map<String, Object> t : StandInData.get().rows("SELECT id, level FROM traffic"))
            groups.computeIfAbsent(congestion(i(t.get("LEVEL"))), k -> new ArrayList<>()).add(s(t.get("ID")));
        List<Object> colors = new ArrayList<>();
        groups.forEach((level, ids) -> colors.add(List.of(String.join(",", ids), String.format("#%06X", TRAFFIC[level] & 0xFFFFFF))));
        return obj("colors", colors);
    }

    /** Persons found in the shipped GRAVES table, as a JSON text (data.Persons); none when the data has no graves. */
    static Object graveYard(Req r) {
        List<Object> persons = new ArrayList<>();
        for (Map<String, Object> g : StandInData.get().rows("SELECT * FROM GRAVES")) {
            if (!matches(g, "FIRSTNAME", r.p("FirstName")) || !matches(g, "LASTNAME", r.p("LastName"))
                    || !matches(g, "FATHERNAME", r.p("FatherName")))
                continue;
            // burial dates are zero-padded yyyy/mm/dd, so they compare as text
            String date = s(g.get("DAFNDATE"));
            if (date.compareTo(r.p("DafnDateFrom", "")) < 0 || (!r.p("DafnDateTo", "").isEmpty() && date.compareTo(r.p("DafnDateTo")) > 0))
                continue;
            persons.add(obj("DeadId", i(g.get("DEADID")), "FirstName", s(g.get("FIRSTNAME")), "LastName", s(g.get("LASTNAME")),
                    "FatherName", s(g.get("FATHERNAME")), "DafnDate", s(g.get("DAFNDATE")), "Block", s(g.get("BLOCK")),
                    "Row", s(g.get("ROW")), "Plot", s(g.get("PLOT")), "Lat", s(g.get("LAT")), "Lng", s(g.get("LNG"))));
        }
        return obj("Persons", StandInCodec.json(persons));
    }

    static boolean matches(Map<String, Object> row, String column, String wanted) {
        return wanted == null || wanted.isEmpty() || s(row.get(column)).contains(wanted);
    }

    // ---- plugins and update ---------------------------------------------------------------

    static List<File> pluginFiles() {
        List<File> files = new ArrayList<>();
        for (String dir : new String[]{"target/plugins", "src/main/plugins"}) {
            File[] list = new File(StandInData.baseDir(), dir).listFiles((d, n) -> n.endsWith(".zip"));
            if (list != null)
                files.addAll(Arrays.asList(list));
        }
        files.sort(Comparator.comparing(File::getName));
        return files;
    }

    /** The plugin catalogue (a JSON array of PluginItem), one item per plugin zip the build made. */
    static Object pluginList(Req r) {
        List<Object> items = new ArrayList<>();
        for (File f : pluginFiles()) {
            String tag = f.getName().replaceFirst("\\.zip$", "");
            items.add(obj("version", 1, "type", "dataBaseAdder", "fileName", "http://api.service-host.example/plugins/" + f.getName(),
                    "name", tag, "description", (f.length() + 1023) / 1024 + " KB", "minVersionCode", 0, "maxVersionCode", -1,
                    "minVersionName", "", "tag", tag));
        }
        return Reply.json(items);
    }

    static Object pluginFile(Req r) throws Exception {
        for (File f : pluginFiles())
            if (f.getName().equals(r.match.group(1)))
                return Reply.bytes("application/zip", Files.readAllBytes(f.toPath()));
        return Reply.text(404, "no such plugin");
    }

    /** The release the update host offers: the next version code of the project's manifest, packed as a small APK-like zip. */
    static Object[] release() throws Exception {
        String manifest = new String(Files.readAllBytes(new File(StandInData.baseDir(), "src/main/AndroidManifest.xml").toPath()),
                StandardCharsets.UTF_8);
        Matcher code = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(manifest);
        Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        int current = code.find() ? Integer.parseInt(code.group(1)) : 1;
        int next = current + 1;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("AndroidManifest.xml", manifest.replace("android:versionCode=\"" + current + "\"", "android:versionCode=\"" + next + "\"")
                .getBytes(StandardCharsets.UTF_8));
        entries.put("assets/version.txt", String.valueOf(next).getBytes(StandardCharsets.UTF_8));
        byte[] apk = StandInCodec.zip(entries);
        String name = (pkg.find() ? pkg.group(1) : "app") + "." + next + ".apk";
        return new Object[]{current, next, name, apk};
    }

    static Object version(Req r) throws Exception {
        Object[] rel = release();
        return obj("version", rel[1], "url", "http://update.example/tehran/" + rel[2], "type", "release",
                "md5", StandInCodec.md5((byte[]) rel[3]), "target", rel[0]);
    }

    static Object apk(Req r) throws Exception {
        Object[] rel = release();
        return rel[2].equals(r.match.group(1)) ? Reply.bytes("application/vnd.android.package-archive", (byte[]) rel[3])
                : Reply.text(404, "no such release");
    }

    // ---- panorama, tiles, images ----------------------------------------------------------

    static final String PANO_PROVIDER = "http://panorama.example/GisProxy_/PanoService/";

    /** Panoramas every 10 m along the shipped roads: the one nearest the asked position and its neighbours. */
    static Object panorama(Req r) {
        JsonObject body = JsonParser.parseString(r.text().isEmpty() ? "{}" : r.text()).getAsJsonObject();
        double lng = body.has("lng") ? body.get("lng").getAsDouble() : r.d("lng", 0);
        double lat = body.has("lat") ? body.get("lat").getAsDouble() : r.d("lat", 0);
        Map<String, Object> road = StandInData.get().roadAt(StandInData.pointWgs(lng, lat));
        if (road == null || (Double) road.get("DIST") > 200)
            return Reply.text(404, "no panorama near this position");
        Geometry line = StandInData.geom(road, "GEOMETRY");
        int roadId = i(road.get("ID"));
        int k = (int) Math.round(StandInData.along(line, (Point) road.get("SNAP")) / 10);
        List<Object> features = new ArrayList<>();
        for (int n = k - 1; n <= k + 1; n += 2)
            if (n >= 0 && n * 10 <= line.getLength())
                features.add(feature(line, roadId, n));
        return obj("Feature", StandInCodec.json(feature(line, roadId, k)), "Features", StandInCodec.json(features), "PanoProvider", PANO_PROVIDER);
    }

    static Map<String, Object> feature(Geometry line, int roadId, int k) {
        double[] w = StandInData.wgs(new LengthIndexedLine(line).extractPoint(Math.min(k * 10, line.getLength())));
        return obj("CD", "r" + roadId + "-" + k, "Code", roadId * 100000 + k, "CenterX", w[0], "CenterY", w[1]);
    }

    /** One panorama tile: sky and ground, turned by the tile's x and tinted by the panorama id. */
    static Object panoramaTile(Req r) {
        int size = 256, x = r.i("x", 0);
        int tint = r.p("cd", "").hashCode() & 0x3F3F3F;
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int c = 0; c < size; c++)
                px[y * size + c] = y < size / 2 ? (0x87CEEB ^ tint) : ((((c + x * 37) / 16) % 2 == 0 ? 0x808080 : 0x707070) ^ tint);
        return Reply.bytes("image/jpeg", StandInCodec.png(size, size, px));
    }

    /** A raster map tile (EPSG:3857 z/x/y) drawn from the shipped roads, areas and points. */
    static Object tile(Req r) {
        String style = r.match.group(1);
        int z = Integer.parseInt(r.match.group(2)), x = Integer.parseInt(r.match.group(3)), y = Integer.parseInt(r.match.group(4));
        double world = 2 * Math.PI * StandInCodec.R, size = world / (1 << z);
        double minX = -world / 2 + x * size, maxY = world / 2 - y * size;
        int bg = "dark".equals(style) ? 0x263238 : "light".equals(style) ? 0xF5F5F5 : 0xE8E4D8;
        return Reply.bytes("image/png", render(new Envelope(minX, minX + size, maxY - size, maxY), 256, 256, bg));
    }

    static byte[] render(Envelope box, int w, int h, int background) {
        int[] px = new int[w * h];
        Arrays.fill(px, background);
        StandInData data = StandInData.get();
        for (Map<String, Object> p : data.rows("SELECT GEOMETRY FROM polygons"))
            draw(px, w, h, box, StandInData.geom(p, "GEOMETRY").getBoundary(), 0xB0BEC5, 1);
        for (Map<String, Object> road : data.roads())
            draw(px, w, h, box, StandInData.geom(road, "GEOMETRY"), i(road.get("TYPE")) == 1 ? 0xFFA000 : 0xFFFFFF, i(road.get("TYPE")) <= 2 ? 3 : 2);
        for (Map<String, Object> p : data.rows("SELECT GEOMETRY FROM points"))
            draw(px, w, h, box, StandInData.geom(p, "GEOMETRY"), 0xD32F2F, 3);
        return StandInCodec.png(w, h, px);
    }

    static void draw(int[] px, int w, int h, Envelope box, Geometry g, int color, int width) {
        if (g == null || !box.intersects(g.getEnvelopeInternal()))
            return;
        Coordinate[] cs = g.getCoordinates();
        for (int k = 0; k < cs.length; k++) {
            Coordinate a = cs[k], b = cs[Math.min(k + 1, cs.length - 1)];
            double x0 = (a.x - box.getMinX()) / box.getWidth() * w, y0 = (box.getMaxY() - a.y) / box.getHeight() * h;
            double x1 = (b.x - box.getMinX()) / box.getWidth() * w, y1 = (box.getMaxY() - b.y) / box.getHeight() * h;
            int steps = (int) Math.max(1, Math.min(4 * (w + h), Math.hypot(x1 - x0, y1 - y0)));
            for (int s = 0; s <= steps; s++) {
                int cx = (int) (x0 + (x1 - x0) * s / steps), cy = (int) (y0 + (y1 - y0) * s / steps);
                for (int dx = -width / 2; dx <= width / 2; dx++)
                    for (int dy = -width / 2; dy <= width / 2; dy++)
                        if (cx + dx >= 0 && cx + dx < w && cy + dy >= 0 && cy + dy < h)
                            px[(cy + dy) * w + cx + dx] = color;
            }
        }
    }

    /** An image by id: one the app uploaded (point image, avatar), else a plain image made from the id. */
    static Object image(Req r) {
        String id = r.match.group(1);
        byte[] stored = id.matches("\\d+") ? st().images.get(Integer.parseInt(id)) : null;
        if (stored == null)
            return Reply.bytes("image/png", StandInCodec.plainPng(id, 64));
        boolean jpeg = stored.length > 2 && (stored[0] & 0xff) == 0xFF && (stored[1] & 0xff) == 0xD8;
        return Reply.bytes(jpeg ? "image/jpeg" : "image/png", stored);
    }

    static Object crashReport(Req r) {
        synchronized (st()) {
            Map<String, String> report = new LinkedHashMap<>(r.params);
            if (report.isEmpty())
                report.put("body", r.text());
            st().crashReports.add(report);
            return Reply.text(200, "OK " + st().crashReports.size());
        }
    }

    static Object pushReceipt(Req r) {
        synchronized (st()) {
            Map<String, String> receipt = new LinkedHashMap<>(r.params);
            receipt.put("notification", r.match.group(1));
            st().events.add(receipt);
            return obj("success", true);
        }
    }

    // ---- MapApi (http://gateway.example/service/) ----------------------------------------

    static Object mapApi(Req r) {
        StandInState s = st();
        switch (r.match.group(1)) {
            case "dynamicLayers":
                return obj("data", obj("dynamic_layers", dynamicLayers()));
            case "layerPoints":
                return layerPoints(r.i("layerId", -1));
            case "pointErrors":
                return pointErrors(r);
            case "roadEntities":
                return roadEntities(r);
            case "reviewPointError":
                return review(r, s.pointErrors, "pointErrorId", r.i("pointErrorId", -1));
            case "submitReview":
                return review(r, s.roadErrors, "id", r.i("id", -1));
            case "lookupPlace":
                return lookupPlace(r.d("x", 0), r.d("y", 0));
            case "pointDetail":
                return pointDetail(r);
            case "pointComments":
                return pointComments(r);
            case "station":
                return station(r.i("stationId", -1));
            case "sendFcmToken": {
                synchronized (s) {
                    Player p = s.playerById(r.i("playerId", -1));
                    if (p == null)
                        p = s.player(r.token());
                    p.fcmToken = r.p("fcmToken");
                    return obj("ok", true, "playerId", p.id);
                }
            }
            case "setUserEvent":
            case "saveUserEvent": {
                synchronized (s) {
                    Map<String, String> e = new LinkedHashMap<>(r.params);
                    e.put("event", r.match.group(1));
                    e.put("player", String.valueOf(s.player(r.token()).id));
                    s.events.add(e);
                    return Boolean.TRUE;
                }
            }
            default:
                return Reply.text(404, "no such method");
        }
    }

    /**
     * The traffic events of the event layers, listed under the app's zoom bands (Low below 13, Medium below 16,
     * High): one in the middle of each shipped road's first stretch, its kind from the road's type, and the events
     * users reported (setUserEvent, saveUserEvent). An event is in each band whose top is above the level of its
     * nearest road: [{x, y (EPSG:3857), type, title, description}].
     */
    @SuppressWarnings("unchecked")
    static Object events(Req r) {
        String[] kinds = {"Parade", "Accident", "RoadBuildingOperations", "DrillingOperations", "WayBlocked", "Warning"};
        String[] names = {"رژه", "تصادف", "راه‌سازی", "حفاری", "مسیر بسته", "هشدار"};
        List<Map<String, Object>> roads = StandInData.get().rows("SELECT title, type, level, GEOMETRY FROM roads");
        List<Object[]> events = new ArrayList<>();  // {x, y, kind, description}
        for (Map<String, Object> road : roads) {
            Coordinate[] c = StandInData.geom(road, "GEOMETRY").getCoordinates();
            events.add(new Object[]{(c[0].x + c[1].x) / 2, (c[0].y + c[1].y) / 2, i(road.get("TYPE")), ""});
        }
        synchronized (st()) {
            for (Map<String, String> e : st().events) {
                boolean text = "setUserEvent".equals(e.get("event"));
                if (!text && !"saveUserEvent".equals(e.get("event")))
                    continue;
                double[] at = mapPos(Double.parseDouble(e.get(text ? "x" : "snapX")), Double.parseDouble(e.get(text ? "y" : "snapY")));
                int kind = text ? 5 : "accident".equals(e.get("type")) ? 1 : "road_closed".equals(e.get("type")) ? 4 : 5;
                events.add(new Object[]{at[0], at[1], kind, text ? s(e.get("description")) : "گزارش کاربران"});
            }
        }
        Map<String, Object> bands = obj("Low", new ArrayList<>(), "Medium", new ArrayList<>(), "High", new ArrayList<>());
        int[] tops = {13, 16, 25};
        for (Object[] e : events) {
            Map<String, Object> road = StandInData.nearest(roads, "GEOMETRY", StandInData.point((Double) e[0], (Double) e[1]));
            int b = 0, kind = (Integer) e[2];
            for (Object band : bands.values())
                if (i(road.get("LEVEL")) < tops[b++])
                    ((List<Object>) band).add(obj("x", e[0], "y", e[1], "type", kinds[kind],
                            "title", names[kind] + " در " + s(road.get("TITLE")), "description", e[3]));
        }
        return bands;
    }

    /** The shipped main categories with their online layers as right-menu groups (tag __online_realtime). */
    static List<Object> dynamicLayers() {
        StandInData data = StandInData.get();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : data.rows("SELECT id, name, `order` FROM category WHERE is_main = 1 ORDER BY `order`")) {
            List<Object> layers = new ArrayList<>();
            for (Map<String, Object> l : data.rows("SELECT l.id, l.title, l.icon FROM layers l JOIN layers_categories lc "
                    + "ON lc.layer_id = l.id WHERE lc.category_id = ? ORDER BY lc.`order`", c.get("ID")))
                layers.add(obj("id", i(l.get("ID")), "title", s(l.get("TITLE")), "icon", StandInGame.imageUrl("layer-" + s(l.get("ICON"))),
                        "type", "Online"));
            if (layers.isEmpty())
                continue;
            // a group's icon names one of the app's drawables (the right menu looks it up by name)
            out.add(obj("key", "dynamic_" + c.get("ID"), "title", s(c.get("NAME")), "icon", "main_ic_layers",
                    "order", i(c.get("ORDER")), "merged", false, "tag", "__online_realtime", "categoryId", i(c.get("ID")),
                    "active", false, "layers", layers));
        }
        return out;
    }

    /** {data: {layer: {title}, points: [{geometry: WKT lng/lat, metadata: [{key, name, value}]}]}}. */
    static Object layerPoints(int layerId) {
        StandInData data = StandInData.get();
        Map<String, Object> layer = data.layer(layerId);
        if (layer == null)
            return obj("data", null);
        List<Object> points = new ArrayList<>();
        for (Map<String, Object> p : data.rows("SELECT id, GEOMETRY FROM points WHERE layer_id=?", layerId)) {
            Coordinate c = StandInData.geom(p, "GEOMETRY").getCentroid().getCoordinate();
            double[] w = StandInData.wgs(c);
            List<Object> meta = new ArrayList<>();
            for (Map<String, Object> m : data.rows("SELECT d.fieldname, d.fieldviewname, m.value FROM metadata m JOIN metadata_dic d "
                    + "ON d.id = m.dic_id WHERE m.point_id=? ORDER BY d.id", p.get("ID")))
                meta.add(obj("key", s(m.get("FIELDNAME")), "name", s(m.get("FIELDVIEWNAME")), "value", s(m.get("VALUE"))));
            points.add(obj("geometry", String.format(Locale.US, "POINT (%s %s)", w[0], w[1]), "metadata", meta));
        }
        return obj("data", obj("layer", obj("title", s(layer.get("TITLE"))), "points", points));
    }

    /** Map metres of a position given as x, y (EPSG:3857) or as degrees. */
    static double[] mapPos(double x, double y) {
        return Math.abs(x) <= 180 && Math.abs(y) <= 90 ? StandInCodec.toMerc(x, y) : new double[]{x, y};
    }

    /** Reports of other players not yet reviewed by the caller, nearest to x, y first, 10 a page (page 0 first). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> nearby(Req r, List<Map<String, Object>> reports, java.util.function.Function<Map<String, Object>, double[]> where) {
        StandInState s = st();
        synchronized (s) {
            Player p = s.player(r.token());
            double[] at = mapPos(r.d("x", 0), r.d("y", 0));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> rep : reports)
                if (!rep.get("_player").equals(p.id) && !((Map<Integer, String>) rep.get("_reviews")).containsKey(p.id))
                    list.add(rep);
            list.sort(Comparator.comparingDouble(rep -> {
                double[] w = where.apply(rep);
                return Math.hypot(w[0] - at[0], w[1] - at[1]);
            }));
            int page = Math.max(0, r.i("page", 0));
            List<Map<String, Object>> out = new ArrayList<>();
            for (int k = page * 10; k < Math.min(list.size(), page * 10 + 10); k++) {
                Map<String, Object> copy = new LinkedHashMap<>(list.get(k));
                copy.keySet().removeIf(key -> key.startsWith("_"));
                out.add(copy);
            }
            return out;
        }
    }

    static Object pointErrors(Req r) {
        return nearby(r, st().pointErrors, rep -> {
            ServerPoint sp = st().points.get((Integer) rep.get("pointId"));
            return sp == null ? new double[]{0, 0} : StandInCodec.toMerc(sp.lng, sp.lat);
        });
    }

    static Object roadEntities(Req r) {
        return nearby(r, st().roadErrors, rep -> mapPos((Double) rep.get("x"), (Double) rep.get("y")));
    }

    /** A review (Accept, Reject, DontKnow) of a report: true when the report exists. */
    @SuppressWarnings("unchecked")
    static Object review(Req r, List<Map<String, Object>> reports, String idKey, int id) {
        StandInState s = st();
        synchronized (s) {
            for (Map<String, Object> rep : reports)
                if (rep.get(idKey).equals(id)) {
                    ((Map<Integer, String>) rep.get("_reviews")).put(s.player(r.token()).id, r.p("action", ""));
                    return Boolean.TRUE;
                }
            return Boolean.FALSE;
        }
    }

    /** The road at a map position: {id, type, highway, name, icon, oneway, bridge, tunnel, x, y}. */
    static Object lookupPlace(double x, double y) {
        double[] m = mapPos(x, y);
        Map<String, Object> road = StandInData.get().roadAt(StandInData.point(m[0], m[1]));
        if (road == null)
            return obj("id", 0, "type", "none", "highway", "", "name", "", "icon", "", "oneway", 0, "bridge", 0, "tunnel", 0, "x", x, "y", y);
        Point snap = (Point) road.get("SNAP");
        String highway = StandInData.highway(road.get("TYPE"));
        return obj("id", i(road.get("ID")), "type", "road", "highway", highway, "name", s(road.get("TITLE")),
                "icon", highway.equals("trunk") ? "highway" : highway.equals("primary") ? "boulevard" : highway.equals("residential") ? "alley" : "street",
                "oneway", 0, "bridge", 0, "tunnel", 0, "x", snap.getX(), "y", snap.getY());
    }

    static Object pointDetail(Req r) {
        StandInState s = st();
        synchronized (s) {
            ServerPoint sp = s.points.get(r.i("serverId", -1));
            if (sp == null)
                return obj("images", List.of(), "rateResult", obj("rate", 0, "rateCount", 0), "playerCommentAndRate", null,
                        "commentResults", List.of());
            double sum = 0;
            for (Map<String, Object> c : sp.comments.values())
                sum += (Integer) c.get("rate");
            Map<String, Object> mine = sp.comments.get(s.player(r.token()).id);
            return obj("images", new ArrayList<>(sp.images),
                    "rateResult", obj("rate", sp.comments.isEmpty() ? 0 : sum / sp.comments.size(), "rateCount", sp.comments.size()),
                    "playerCommentAndRate", mine == null ? null : obj("rate", mine.get("rate"), "text", mine.get("text")),
                    "commentResults", comments(sp, s.player(r.token()).id, 1, 5));
        }
    }

    static List<Object> comments(ServerPoint sp, int asker, int page, int limit) {
        List<Object> texts = new ArrayList<>();
        for (Map<String, Object> c : sp.comments.values())
            if (!s(c.get("text")).isEmpty() && !c.get("playerId").equals(asker))
                texts.add(0, c);
        return texts.subList(Math.min(texts.size(), (page - 1) * limit), Math.min(texts.size(), page * limit));
    }

    static Object pointComments(Req r) {
        StandInState s = st();
        synchronized (s) {
            ServerPoint sp = s.points.get(r.i("serverId", -1));
            int page = Math.max(1, r.i("page", 1)), limit = Math.max(1, r.i("limit", 10)), asker = s.player(r.token()).id;
            List<Object> list = sp == null ? List.of() : new ArrayList<>(comments(sp, asker, page, limit));
            boolean last = sp == null || comments(sp, asker, page + 1, limit).isEmpty();
            return obj("comments", list, "currentPage", page, "last", last);
        }
    }

    /**
     * A bus station's lines with the seconds until the next bus: buses leave each terminal every
     * 10 minutes (offset by line id) and run at 5 m/s along the stations in order.
     */
    static Object station(int stationId) {
        StandInData data = StandInData.get();
        Map<String, Object> station = data.row("SELECT id, title FROM BUS_STATIONS WHERE id=?", stationId);
        if (station == null)
            return Reply.text(404, "no such station");
        long now = System.currentTimeMillis() / 1000;
        List<Object> buses = new ArrayList<>();
        for (Map<String, Object> line : data.rows("SELECT l.id, l.line_number, sl.`order` FROM STATION_LINE sl JOIN BUS_LINES l "
                + "ON l.id = sl.line_id WHERE sl.station_id=? ORDER BY l.line_number, l.id", stationId)) {
            double travelled = 0;
            Coordinate prev = null;
            for (Map<String, Object> st : data.rows("SELECT s.GEOMETRY FROM STATION_LINE sl JOIN BUS_STATIONS s ON s.id = sl.station_id "
                    + "WHERE sl.line_id=? AND sl.`order` <= ? ORDER BY sl.`order`", line.get("ID"), line.get("ORDER"))) {
                Coordinate c = StandInData.geom(st, "GEOMETRY").getCoordinate();
                if (prev != null) {
                    double[] a = StandInData.wgs(prev), b = StandInData.wgs(c);
                    travelled += StandInCodec.meters(a[0], a[1], b[0], b[1]);
                }
                prev = c;
            }
            long offset = (i(line.get("ID")) * 97L + Math.round(travelled / StandInRoutes.BUS)) % 600;
            long wait = Math.floorMod(offset - now, 600L);
            boolean terminal = i(line.get("ORDER")) == 1;
            buses.add(obj("code", String.format(Locale.US, "%.0f", ((Number) line.get("LINE_NUMBER")).doubleValue()),
                    "departure", terminal ? String.valueOf(wait) : null, "arrival", terminal ? null : String.valueOf(wait)));
        }
        return obj("name", s(station.get("TITLE")), "code", s(station.get("ID")), "busList", buses);
    }

    // ---- WhereApi (http://locator.example/) ----------------------------------------------

    /** {player_id, name, always}: always when sharer shares their location with follower without being asked. */
    static Object whereIsPlayer(StandInState s, int playerId, int sharer, int follower) {
        Player p = s.playerById(playerId);
        return obj("player_id", playerId, "name", p == null ? "" : p.name,
                "always", s.always.getOrDefault(sharer, Set.of()).contains(follower));
    }

    static Object whereApi(Req r) {
        StandInState s = st();
        synchronized (s) {
            int me = r.i("userId", -1) > 0 ? r.i("userId", -1) : s.player(r.token()).id;
            int other = r.i(r.params.containsKey("badge") ? "badge" : "playerId", -1);
            String method = r.match.group(1);
            if (!method.equals("registerToken") && s.playerById(other) == null)
                return Reply.text(404, "no such player");
            switch (method) {
                case "sendWhereIsRequest":
                    s.pendingWhereIs.computeIfAbsent(other, k -> new java.util.LinkedHashSet<>()).add(me);
                    return Reply.text(200, "");
                case "updateStatus": {
                    boolean accepted = !"Reject".equals(r.p("status"));
                    s.pendingWhereIs.getOrDefault(me, new HashSet<>()).remove(other);
                    if (accepted)
                        s.following.computeIfAbsent(other, k -> new java.util.LinkedHashSet<>()).add(me);
                    if ("Always".equals(r.p("status")))
                        s.always.computeIfAbsent(me, k -> new HashSet<>()).add(other);
                    else
                        s.always.getOrDefault(me, new HashSet<>()).remove(other);
                    return Reply.text(200, "");
                }
                case "sendLocation": {
                    double lng = r.d("lng", -1), lat = r.d("lat", -1);
                    s.locations.computeIfAbsent(other, k -> new LinkedHashMap<>()).put(me, lng == -1 && lat == -1 ? obj("none", true)
                            : obj("lng", lng, "lat", lat, "accuracy", r.d("accuracy", -1), "time", r.p("time")));
                    s.locateRequests.getOrDefault(me, new HashSet<>()).remove(other);
                    return Reply.text(200, "");
                }
                case "addWhere":
                    s.following.getOrDefault(me, new HashSet<>()).remove(other);
                    return Reply.text(200, "");
                case "cancelWhereConfirm":
                    s.following.getOrDefault(other, new HashSet<>()).remove(me);
                    return Reply.text(200, "");
                case "locate":
                    if (!s.following.getOrDefault(me, Set.of()).contains(other))
                        return Reply.text(404, "not following this player");
                    s.locateRequests.computeIfAbsent(other, k -> new java.util.LinkedHashSet<>()).add(me);
                    return Reply.text(200, "");
                case "registerToken": {
                    Player p = s.playerById(r.i("playerId", -1));
                    if (p == null)
                        p = s.player(r.token());
                    p.fcmToken = r.p("fcmToken");
                    if (!r.p("name", "").isEmpty())
                        p.name = r.p("name");
                    // who follows the player and whom they follow, as the where-is screen lists them
                    List<Object> followers = new ArrayList<>(), followings = new ArrayList<>();
                    for (Map.Entry<Integer, Set<Integer>> f : s.following.entrySet()) {
                        if (f.getValue().contains(p.id))
                            followers.add(whereIsPlayer(s, f.getKey(), p.id, f.getKey()));
                        if (f.getKey() == p.id)
                            for (int followed : f.getValue())
                                followings.add(whereIsPlayer(s, followed, followed, p.id));
                    }
                    return obj("playerId", p.id, "followers", followers, "followings", followings);
                }
                default:
                    return Reply.text(404, "no such method");
            }
        }
    }
}
