// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static standin.StandInCodec.obj;
import static standin.StandInData.i;
import static standin.StandInData.s;

/**
 * What the stand-in server keeps in memory: players and their tokens, the points as the server
 * sees them (the shipped points with a server id plus those the app adds), every kept action
 * (scores, history, leaderboard, badges), comments, images, error reports, commands, where-is
 * relations and locations, push tokens. Later answers are computed from it.
 */
final class StandInState {
    static final int VALIDATIONS_NEEDED = 1;

    static final class Player {
        final int id;
        String name;
        String gender = "m";
        boolean confirmed;
        /** A device that has not logged in: its own profile carries no name (the app's login gate reads the name). */
        boolean guest;
        final Set<Integer> badges = new LinkedHashSet<>();
        String fcmToken;

        Player(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class ServerPoint {
        int serverId, layerId, playerId, editorId, version = 1, group, localId;
        String playerName, editorName;
        Map<Integer, String> metadata = new LinkedHashMap<>();
        double lng, lat;
        boolean trap, validated, deleted;
        final Set<Integer> validators = new LinkedHashSet<>();
        final List<Integer> images = new ArrayList<>();
        final Map<Integer, Map<String, Object>> comments = new LinkedHashMap<>();
        int views;

        String title() {
            StandInData data = StandInData.get();
            Integer dic = data.fields(layerId).get("title");
            String t = dic == null ? null : metadata.get(dic);
            return t != null ? t : s(data.layer(layerId) == null ? "" : data.layer(layerId).get("TITLE"));
        }
    }

    /** One kept action of a player; seq orders everything the server keeps. */
    static final class Action {
        final int seq, playerId, pointId, score;
        final String type, title;
        final long time = System.currentTimeMillis() / 1000;

        Action(int seq, int playerId, String type, int pointId, String title, int score) {
            this.seq = seq;
            this.playerId = playerId;
            this.type = type;
            this.pointId = pointId;
            this.title = title;
            this.score = score;
        }
    }

    static final Map<String, Integer> SCORES = new HashMap<>();

    static {
        SCORES.put("AddPoint", 10);
        SCORES.put("EditPoint", 5);
        SCORES.put("Validate", 2);
        SCORES.put("NotKnow", 1);
        SCORES.put("Comment", 1);
        SCORES.put("Image", 3);
        SCORES.put("PointErrorReport", 2);
        SCORES.put("RoadErrorReport", 2);
    }

    /** id, title, description, and the action type and count that earn the badge. */
    static final Object[][] BADGES = {
            {1, "نخستین نقطه", "اولین نقطه خود را به نقشه افزودید.", "AddPoint", 1},
            {2, "ارزیاب", "پنج نقطه را ارزیابی کردید.", "Validate", 5},
            {3, "گزارشگر", "اولین گزارش خطای خود را فرستادید.", "Report", 1},
    };

    private static StandInState instance;

    final Map<Integer, Player> players = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Set<String> issuedTokens = new LinkedHashSet<>();
    final Map<String, Object[]> accounts = new HashMap<>();
    final Map<Integer, ServerPoint> points = new LinkedHashMap<>();
    final List<Action> actions = new ArrayList<>();
    /** Pack jobs for getPacks: {seq, action, data}. */
    final List<Object[]> packJobs = new ArrayList<>();
    final Map<Integer, List<Map<String, Object>>> commands = new HashMap<>();
    final Map<Integer, byte[]> images = new HashMap<>();
    final Map<Integer, Integer> avatars = new HashMap<>();
    final List<Map<String, Object>> pointErrors = new ArrayList<>();
    final List<Map<String, Object>> roadErrors = new ArrayList<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<Map<String, String>> events = new ArrayList<>();
    final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** follower -> players they follow; a where-is request is pending until answered. */
    final Map<Integer, Set<Integer>> following = new HashMap<>();
    final Map<Integer, Set<Integer>> pendingWhereIs = new HashMap<>();
    /** player -> followers they share their location with without being asked each time (answer Always). */
    final Map<Integer, Set<Integer>> always = new HashMap<>();
    final Map<Integer, Set<Integer>> locateRequests = new HashMap<>();
    final Map<Integer, Map<Integer, Map<String, Object>>> locations = new HashMap<>();
    final List<Map<String, String>> crashReports = new ArrayList<>();
    final Map<Integer, Integer> violations = new HashMap<>();
    int seq, nextServerId, nextPlayerId, nextImageId = 1, nextCommandId = 1, nextReportId = 1;

    static synchronized StandInState get() {
        if (instance == null) {
            instance = new StandInState();
            instance.seed();
        }
        return instance;
    }

    /** Players and points already in the shipped data. */
    private void seed() {
        StandInData data = StandInData.get();
        int maxPlayer = 99, maxServer = 0;
        for (Map<String, Object> r : data.rows("SELECT * FROM points WHERE server_id > 0 ORDER BY server_id")) {
            ServerPoint p = new ServerPoint();
            p.serverId = i(r.get("SERVER_ID"));
            p.localId = i(r.get("ID"));
            p.layerId = i(r.get("LAYER_ID"));
            p.playerId = i(r.get("PLAYER_ID"));
            p.playerName = (String) r.get("PLAYER_NAME");
            p.editorId = i(r.get("EDITOR_ID"));
            p.editorName = (String) r.get("EDITOR_NAME");
            p.version = Math.max(1, i(r.get("VERSION")));
            p.group = i(r.get("GROUP"));
            p.trap = i(r.get("IS_TRAP")) == 1;
            p.validated = i(r.get("IS_TRANSPARENT")) == 0;
            p.metadata = data.metadata(p.localId);
            Geometry g = StandInData.geom(r, "GEOMETRY");
            if (g != null) {
                double[] w = StandInData.wgs(g.getCentroid().getCoordinate());
                p.lng = w[0];
                p.lat = w[1];
            }
            points.put(p.serverId, p);
            maxServer = Math.max(maxServer, p.serverId);
        }
        for (Map<String, Object> r : data.rows("SELECT DISTINCT player_id AS id, player_name AS name FROM points WHERE player_id > 0 "
                + "UNION SELECT DISTINCT editor_id, editor_name FROM points WHERE editor_id > 0")) {
            int id = i(r.get("ID"));
            players.putIfAbsent(id, new Player(id, s(r.get("NAME"))));
            maxPlayer = Math.max(maxPlayer, id);
        }
        nextPlayerId = maxPlayer + 1;
        nextServerId = Math.max(maxServer, 10000) + 1;
        // The data's adders and editors are credited with their points.
        for (ServerPoint p : points.values()) {
            if (p.playerId > 0)
                act(players.get(p.playerId), "AddPoint", p.serverId, p.title());
            if (p.editorId > 0)
                act(players.get(p.editorId), "EditPoint", p.serverId, p.title());
        }
    }

    // ---- players --------------------------------------------------------------------------

    /** The player a token stands for; an unknown token (a device id) becomes a new guest player. */
    synchronized Player player(String token) {
        String key = token == null ? "" : token;
        Integer id = tokens.get(key);
        if (id == null) {
            id = nextPlayerId++;
            tokens.put(key, id);
            players.put(id, new Player(id, "کاربر " + id));
            players.get(id).guest = true;
        }
        return players.get(id);
    }

    synchronized Player playerById(int id) {
        return players.get(id);
    }

    /** A login account; returns its player id. */
    synchronized int addAccount(String username, String password, String fullName) {
        Object[] account = accounts.get(username);
        if (account != null)
            return (Integer) account[1];
        // An account named after a player of the shipped data is that player's.
        for (Player known : players.values())
            if (fullName != null && fullName.equals(known.name) && !accounts.values().stream().anyMatch(a -> a[1].equals(known.id))) {
                accounts.put(username, new Object[]{StandInCodec.md5((username + ":" + password).getBytes()), known.id});
                return known.id;
            }
        int id = nextPlayerId++;
        Player p = new Player(id, fullName == null ? username : fullName);
        players.put(id, p);
        accounts.put(username, new Object[]{StandInCodec.md5((username + ":" + password).getBytes()), id});
        return id;
    }

    /** A new token for a known account whose password matches, else null. */
    synchronized String login(String username, String password) {
        Object[] account = accounts.get(username);
        if (account == null || !account[0].equals(StandInCodec.md5((username + ":" + password).getBytes())))
            return null;
        String token = UUID.randomUUID().toString();
        tokens.put(token, (Integer) account[1]);
        issuedTokens.add(token);
        return token;
    }

    int score(int playerId, long since) {
        int score = 0;
        for (Action a : actions)
            if (a.playerId == playerId && a.time >= since)
                score += a.score;
        return score;
    }

    int count(int playerId, String type) {
        int n = 0;
        for (Action a : actions)
            if (a.playerId == playerId && (a.type.equals(type) || (type.equals("Report") && a.type.endsWith("ErrorReport"))))
                n++;
        return n;
    }

    int level(Player p) {
        return p.confirmed ? Math.min(3, 1 + score(p.id, 0) / 100) : 0;
    }

    // ---- kept actions ---------------------------------------------------------------------

    /** Keeps an action, then awards the badges it earns (badge command and history entry). */
    synchronized Action act(Player p, String type, int pointId, String title) {
        Action a = new Action(++seq, p.id, type, pointId, title, SCORES.getOrDefault(type, 0));
        actions.add(a);
        for (Object[] badge : BADGES) {
            int id = (Integer) badge[0];
            if (!p.badges.contains(id) && count(p.id, (String) badge[3]) >= (Integer) badge[4]) {
                p.badges.add(id);
                actions.add(new Action(++seq, p.id, "AddBadge", 0, (String) badge[1], 0));
                command(p.id, "badge", obj("action", "add", "additional", badgeJson(badge)));
            }
        }
        return a;
    }

    static Map<String, Object> badgeJson(Object[] badge) {
        return obj("id", badge[0], "title", badge[1], "description", badge[2],
                "url", "http://imagehost.example/app/Image/badge" + badge[0] + "/getImage");
    }

    synchronized void command(int playerId, String command, Map<String, Object> data) {
        commands.computeIfAbsent(playerId, k -> new ArrayList<>()).add(obj("id", nextCommandId++, "command", command, "data", data));
    }

    // ---- points ---------------------------------------------------------------------------

    /** A pack job announcing a point's new state (AT while awaiting validation, A once validated). */
    synchronized void publish(ServerPoint p) {
        if (p.deleted) {
            packJobs.add(new Object[]{++seq, "D", obj("point_id", p.serverId)});
            return;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        p.metadata.forEach((k, v) -> meta.put(String.valueOf(k), v == null ? "null" : v));
        packJobs.add(new Object[]{++seq, p.validated ? "A" : "AT", obj(
                "point_id", p.serverId, "player_id", p.playerId > 0 ? p.playerId : null,
                "player_name", p.playerId > 0 ? p.playerName : null, "layer_id", p.layerId, "version", p.version,
                "metadata", meta, "shape", obj("lat", p.lat, "lng", p.lng), "isTrap", p.trap ? 1 : 0,
                "editor_id", p.editorId > 0 ? p.editorId : null, "editor_name", p.editorName, "group_id", p.group)});
    }

    synchronized int storeImage(byte[] data) {
        int id = nextImageId++;
        images.put(id, data);
        return id;
    }

    /** The where-is relations and last locations of a player, for tests. */
    synchronized Map<String, Object> whereIs(int playerId) {
        Map<String, Object> sent = new LinkedHashMap<>();
        locations.getOrDefault(playerId, Map.of()).forEach((from, where) -> sent.put(String.valueOf(from), new LinkedHashMap<>(where)));
        return obj("following", new ArrayList<>(following.getOrDefault(playerId, Set.of())),
                "pending", new ArrayList<>(pendingWhereIs.getOrDefault(playerId, Set.of())), "locations", sent);
    }
}
