// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Fail;
import standin.StandInServer.Reply;
import standin.StandInServer.Req;
import standin.StandInState.Action;
import standin.StandInState.Player;
import standin.StandInState.ServerPoint;

import static standin.StandInCodec.obj;
import static standin.StandInData.s;

/**
 * The gateway's player methods (ZurichMobileV10, LeaderBoard, device reports): each keeps what the
 * app sent in StandInState and answers in the shape its parser reads (app.jobs.*Request,
 * app.sync.jobs.SyncManager, app.points.*, app.profile.ProfileFetcher, the leaderboard and
 * history screens).
 */
final class StandInGame {
    private static final Map<String, String> HISTORY = new LinkedHashMap<>();

    static {
        HISTORY.put("AddPoint", "نقطه «%s» را افزودید");
        HISTORY.put("EditPoint", "نقطه «%s» را ویرایش کردید");
        HISTORY.put("DeletePoint", "نقطه «%s» را حذف کردید");
        HISTORY.put("Validate", "نقطه «%s» را تأیید کردید");
        HISTORY.put("Reject", "نقطه «%s» را رد کردید");
        HISTORY.put("NotKnow", "نقطه «%s» را نمی‌شناختید");
        HISTORY.put("Comment", "درباره «%s» نظر دادید");
        HISTORY.put("Image", "برای «%s» عکس فرستادید");
        HISTORY.put("PointErrorReport", "خطای «%s» را گزارش دادید");
        HISTORY.put("RoadErrorReport", "خطای معبر «%s» را گزارش دادید");
        HISTORY.put("AddBadge", "نشان تازه گرفتید");
        HISTORY.put("UserRegistered", "به جمع کاربران پیوستید");
    }

    private StandInGame() {
    }

    static StandInState st() {
        return StandInState.get();
    }

    static Player me(Req r) {
        return st().player(r.token());
    }

    static String imageUrl(Object id) {
        return "http://imagehost.example/app/Image/" + id + "/getImage";
    }

    static String avatarUrl(int playerId) {
        Integer image = st().avatars.get(playerId);
        return imageUrl(image != null ? image : "avatar" + playerId);
    }

    // ---- device and session ---------------------------------------------------------------

    static Object getInfo(Req r) {
        synchronized (st()) {
            st().devices.put(r.token(), new LinkedHashMap<>(r.params));
            // No messages are kept for devices, so the last message id is 0.
            return obj("mid", 0);
        }
    }

    static Object trip(Req r) {
        synchronized (st()) {
            Map<String, String> e = new LinkedHashMap<>(r.params);
            e.put("player", String.valueOf(me(r).id));
            st().events.add(e);
            return obj("count", st().events.size());
        }
    }

    static Object login(Req r) {
        String token = st().login(r.p("username", ""), r.p("password", ""));
        if (token == null)
            throw new Fail(-1, "نام کاربری یا گذرواژه درست نیست");
        return obj("token", token);
    }

    static Object confirmToken(Req r) {
        StandInState s = st();
        synchronized (s) {
            String token = r.p("newToken", "");
            if (!s.issuedTokens.contains(token))
                throw new Fail(-1, "invalid token");
            Player p = s.player(token);
            if (!p.confirmed) {
                p.confirmed = true;
                s.act(p, "UserRegistered", 0, p.name);
            }
            return obj("playerId", p.id);
        }
    }

    static Object logout(Req r) {
        synchronized (st()) {
            st().issuedTokens.remove(r.token());
            st().tokens.remove(r.token());
            return obj();
        }
    }

    static Object profile(Req r) {
        StandInState s = st();
        synchronized (s) {
            int id = r.i("playerId", -1);
            Player p = id > 0 ? s.playerById(id) : me(r);
            if (p == null)
                throw new Fail(-1, "no such player");
            int validated = 0;
            for (ServerPoint sp : s.points.values())
                if (sp.playerId == p.id && sp.validated && !sp.deleted)
                    validated++;
            List<Object> badges = new ArrayList<>();
            for (Object[] b : StandInState.BADGES)
                if (p.badges.contains(b[0]))
                    badges.add(StandInState.badgeJson(b));
            return obj("name", p.guest ? "" : p.name, "score", s.score(p.id, 0), "user_level", s.level(p), "impact", s.count(p.id, "Validate"),
                    "id", p.id, "points", obj("Validated", validated), "additional", badges, "gender", p.gender,
                    "warning", s.violations.getOrDefault(p.id, 0) >= 3, "can_logout", p.confirmed, "pic", avatarUrl(p.id));
        }
    }

    static Object profileAvatar(Req r) {
        StandInState s = st();
        synchronized (s) {
            if (r.params.containsKey("photo")) {
                String photo = r.p("photo", "");
                if (photo.isEmpty())
                    throw new Fail(-2, "no photo");
                if (!StandInCodec.md5(photo.getBytes(java.nio.charset.StandardCharsets.UTF_8)).equalsIgnoreCase(r.p("photoMD5", "")))
                    throw new Fail(-1, "photo checksum does not match");
                Player p = me(r);
                s.avatars.put(p.id, s.storeImage(StandInCodec.unb64(photo)));
                return obj("pic", avatarUrl(p.id));
            }
            int id = r.i("playerId", -1);
            return obj("pic", avatarUrl(id > 0 ? id : me(r).id));
        }
    }

    static Object report(Req r) {
        synchronized (st()) {
            Map<String, String> report = new LinkedHashMap<>(r.params);
            report.put("reporter", String.valueOf(me(r).id));
            st().reports.add(report);
            return obj("reportId", st().reports.size());
        }
    }

    static Object violation(Req r) {
        synchronized (st()) {
            int count = st().violations.merge(me(r).id, 1, Integer::sum);
            return obj("count", count);
        }
    }

    // ---- points ---------------------------------------------------------------------------

    static ServerPoint point(Req r) {
        return st().points.get(r.i("pointId", -1));
    }

    static Object addPoint(Req r, boolean edit) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            int layerId = r.i("layer_id", -1);
            Map<String, Object> layer = StandInData.get().layer(layerId);
            double lng = r.d("geo[long]", Double.NaN), lat = r.d("geo[lat]", Double.NaN);
            if (layer == null || Double.isNaN(lng) || Double.isNaN(lat))
                throw new Fail(-7, "unknown layer or position");
            ServerPoint sp;
            if (edit) {
                sp = point(r);
                if (sp == null)
                    throw new Fail(-5, "unknown point");
                if (sp.deleted)
                    throw new Fail(-6, "point deleted");
                sp.version++;
                sp.editorId = p.id;
                sp.editorName = p.name;
                sp.validators.clear();
            } else {
                sp = new ServerPoint();
                sp.serverId = s.nextServerId++;
                sp.playerId = p.id;
                sp.playerName = p.name;
                sp.trap = r.i("isTrap", 0) == 1;
                s.points.put(sp.serverId, sp);
            }
            sp.layerId = layerId;
            sp.lng = lng;
            sp.lat = lat;
            sp.metadata = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : r.params.entrySet())
                if (e.getKey().matches("metadata\\[\\d+]"))
                    sp.metadata.put(Integer.parseInt(e.getKey().replaceAll("\\D", "")), e.getValue());
            sp.group = groupNear(sp);
            boolean personal = "__personal".equals(layer.get("TABLE"));
            sp.validated = personal;
            s.act(p, edit ? "EditPoint" : "AddPoint", sp.serverId, sp.title());
            if (!personal)
                s.publish(sp);
            return obj("serverId", sp.serverId, "groupid", sp.group);
        }
    }

    /**
     * The group of the nearest grouped point of the same layer within 100 m, else a group of its
     * own (its server id): the validation game asks about one group at a time, and group 0 would
     * gather every ungrouped point.
     */
    static int groupNear(ServerPoint sp) {
        int group = 0;
        double best = 100;
        for (ServerPoint o : st().points.values()) {
            if (o == sp || o.deleted || o.layerId != sp.layerId || o.group == 0)
                continue;
            double d = StandInCodec.meters(o.lng, o.lat, sp.lng, sp.lat);
            if (d < best) {
                best = d;
                group = o.group;
            }
        }
        return group != 0 ? group : sp.serverId;
    }

    static Object deletePoint(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            ServerPoint sp = point(r);
            if (sp != null && !sp.deleted) {
                sp.deleted = true;
                s.publish(sp);
                if (sp.playerId > 0 && sp.playerId != p.id)
                    s.command(sp.playerId, "point", obj("id", sp.serverId, "action", "PointDeleted"));
                s.act(p, "DeletePoint", sp.serverId, sp.title());
            }
            return obj();
        }
    }

    static boolean answered(int playerId, int pointId) {
        for (Action a : st().actions)
            if (a.playerId == playerId && a.pointId == pointId
                    && (a.type.equals("Validate") || a.type.equals("Reject") || a.type.equals("NotKnow")))
                return true;
        return false;
    }

    /** A validation answer (validate=1 yes, 0 no): -1 unknown point, -2 already answered, -3 own point. */
    static Object impact(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            ServerPoint sp = point(r);
            if (sp == null || sp.deleted)
                throw new Fail(-1, "unknown point");
            if (sp.playerId == p.id)
                throw new Fail(-3, "own point");
            if (answered(p.id, sp.serverId))
                throw new Fail(-2, "already answered");
            boolean yes = !"0".equals(r.p("validate", "1"));
            s.act(p, yes ? "Validate" : "Reject", sp.serverId, sp.title());
            if (yes) {
                sp.validators.add(p.id);
                if (!sp.validated && sp.validators.size() >= StandInState.VALIDATIONS_NEEDED) {
                    sp.validated = true;
                    s.publish(sp);
                }
            }
            return obj("validators", sp.validators.size(), "validated", sp.validated);
        }
    }

    static Object notKnow(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            ServerPoint sp = point(r);
            if (sp != null && !answered(p.id, sp.serverId))
                s.act(p, "NotKnow", sp.serverId, sp.title());
            return obj();
        }
    }

    static Object viewPoint(Req r) {
        synchronized (st()) {
            ServerPoint sp = point(r);
            if (sp != null)
                sp.views++;
            return obj("views", sp == null ? 0 : sp.views);
        }
    }

    static Object pointImage(Req r) {
        StandInState s = st();
        synchronized (s) {
            ServerPoint sp = point(r);
            byte[] image = StandInCodec.unb64(r.p("image", ""));
            if (sp == null || image.length == 0)
                throw new Fail(-1, "unknown point or empty image");
            int id = s.storeImage(image);
            sp.images.add(id);
            s.act(me(r), "Image", sp.serverId, sp.title());
            return obj("imageId", id);
        }
    }

    static Object pointComment(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            ServerPoint sp = point(r);
            if (sp == null)
                throw new Fail(-1, "unknown point");
            sp.comments.put(p.id, obj("playerId", p.id, "playerName", p.name, "text", r.p("comment", ""),
                    "rate", Math.max(0, Math.min(5, r.i("rate", 0)))));
            s.act(p, "Comment", sp.serverId, sp.title());
            return obj("comments", sp.comments.size());
        }
    }

    static Object pointErrorReport(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            ServerPoint sp = point(r);
            if (sp == null)
                throw new Fail(-1, "unknown point");
            String[] types = {"PermanentClose", "NotExist", "Transferred", "IncorrectInformation", "Duplicate"};
            int type = r.i("errorType", 0);
            byte[] image = StandInCodec.unb64(r.p("image", ""));
            Map<String, Object> report = obj("pointErrorId", s.nextReportId++, "pointId", sp.serverId,
                    "description", r.p("description", ""), "imageURL", image.length == 0 ? "" : imageUrl(s.storeImage(image)),
                    "errorType", types[type < 0 || type >= types.length ? 0 : type], "_player", p.id, "_reviews", new LinkedHashMap<Integer, String>());
            s.pointErrors.add(report);
            s.act(p, "PointErrorReport", sp.serverId, sp.title());
            return obj("pointErrorId", report.get("pointErrorId"));
        }
    }

    static Object roadErrorReport(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            int roadId = r.i("roadId", 0);
            Map<String, Object> road = StandInData.get().row("SELECT id, title, type, GEOMETRY FROM roads WHERE id=?", roadId);
            String[] directions = {"None", "Oneway", "WrongOneway", "Twoway"};
            String[] limits = {"None", "UnderConstruction", "Asphalt", "Etc", "Excavation"};
            int dir = r.i("directionError", 0), lim = r.i("limitAccessError", 0);
            Map<String, Object> report = obj("id", s.nextReportId++, "roadId", roadId,
                    "oldName", road == null ? "" : s(road.get("TITLE")), "newName", r.p("newName"),
                    "highway", StandInData.highway(road == null ? null : road.get("TYPE")),
                    "shape", road == null ? "" : StandInData.geom(road, "GEOMETRY").toText(),
                    "invalidName", "1".equals(r.p("invalidName")), "shapeError", "1".equals(r.p("shapeError")),
                    "closed", "1".equals(r.p("closed")), "roadPublic", "1".equals(r.p("roadPublic")), "uturn", "1".equals(r.p("uturn")),
                    "description", r.p("description", ""), "x", r.d("x", 0), "y", r.d("y", 0),
                    "directionError", directions[dir < 0 || dir >= directions.length ? 0 : dir],
                    "limitAccessError", limits[lim < 0 || lim >= limits.length ? 0 : lim], "_player", p.id, "_reviews", new LinkedHashMap<Integer, String>());
            s.roadErrors.add(report);
            s.act(p, "RoadErrorReport", 0, (String) report.get("oldName"));
            return obj("id", report.get("id"));
        }
    }

    // ---- sync -----------------------------------------------------------------------------

    /** Pack jobs after the "user" cursor, 100 at a time; top-level {packs, user, player, finished}. */
    static Object packs(Req r) {
        StandInState s = st();
        synchronized (s) {
            int cursor = r.i("user", 0);
            List<Object> jobs = new ArrayList<>();
            int last = cursor;
            boolean finished = true;
            for (Object[] job : s.packJobs) {
                if ((Integer) job[0] <= cursor)
                    continue;
                if (jobs.size() == 100) {
                    finished = false;
                    break;
                }
                jobs.add(obj("action", job[1], "data", job[2]));
                last = (Integer) job[0];
            }
            List<Object> packs = jobs.isEmpty() ? List.of() : List.of(obj("jobs", jobs));
            return Reply.json(obj("packs", packs, "user", last, "player", r.i("player", -1), "finished", finished));
        }
    }

    /** The caller's validation answers after the two cursors: {playersvalidated, playersNotKnow}. */
    static Object validateAndNotKnow(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            int validateFrom = r.i("validate_id", 0), notKnowFrom = r.i("notknow_id", 0);
            List<Integer> validated = new ArrayList<>(), notKnown = new ArrayList<>();
            int lastValidated = validateFrom, lastNotKnown = notKnowFrom;
            for (Action a : s.actions) {
                if (a.playerId != p.id)
                    continue;
                if ((a.type.equals("Validate") || a.type.equals("Reject")) && a.seq > validateFrom) {
                    validated.add(a.pointId);
                    lastValidated = a.seq;
                } else if (a.type.equals("NotKnow") && a.seq > notKnowFrom) {
                    notKnown.add(a.pointId);
                    lastNotKnown = a.seq;
                }
            }
            return obj("playersvalidated", obj("ids", validated, "last", lastValidated),
                    "playersNotKnow", obj("ids", notKnown, "last", lastNotKnown));
        }
    }

    static Object commands(Req r) {
        synchronized (st()) {
            return new ArrayList<>(st().commands.getOrDefault(me(r).id, List.of()));
        }
    }

    static Object confirmCommand(Req r) {
        synchronized (st()) {
            int upTo = r.i("id", 0);
            List<Map<String, Object>> list = st().commands.get(me(r).id);
            if (list != null)
                list.removeIf(c -> (Integer) c.get("id") <= upTo);
            return obj("remaining", list == null ? 0 : list.size());
        }
    }

    /** The caller's kept actions, newest first, 10 a page (page 1 first). */
    static Object historyLog(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            List<Action> mine = new ArrayList<>();
            for (Action a : s.actions)
                if (a.playerId == p.id && HISTORY.containsKey(a.type))
                    mine.add(0, a);
            int page = Math.max(1, r.i("page", 1));
            List<Object> out = new ArrayList<>();
            for (int i = (page - 1) * 10; i < Math.min(mine.size(), page * 10); i++) {
                Action a = mine.get(i);
                String url = imageUrl("action-" + a.type);
                for (Object[] b : StandInState.BADGES)
                    if (a.type.equals("AddBadge") && b[1].equals(a.title))
                        url = (String) StandInState.badgeJson(b).get("url");
                out.add(obj("action", a.type, "creationdatetime", a.time, "data", obj("title", a.title),
                        "score", String.valueOf(a.score), "historyDesc", HISTORY.get(a.type), "url", url));
            }
            return out;
        }
    }

    /** The caller's points with a server id above lastId, 20 at a time. */
    static Object myPoints(Req r) {
        StandInState s = st();
        synchronized (s) {
            Player p = me(r);
            int lastId = r.i("lastId", 0);
            List<Object> out = new ArrayList<>();
            for (ServerPoint sp : s.points.values()) {
                if (sp.playerId != p.id || sp.deleted || sp.serverId <= lastId)
                    continue;
                Map<String, Object> meta = new LinkedHashMap<>();
                sp.metadata.forEach((k, v) -> meta.put(String.valueOf(k), v == null ? "null" : v));
                out.add(obj("id", sp.serverId, "player_id", sp.playerId, "player_name", sp.playerName, "layer_id", sp.layerId,
                        "version", sp.version, "metadata", meta, "lat", sp.lat, "lng", sp.lng, "groupid", sp.group));
                if (out.size() == 20)
                    break;
            }
            return out;
        }
    }

    /** Players ranked by the scores of their kept actions: type 1 last 7 days, 2 last 30 days, else all time. */
    static Object leaderBoard(Req r) {
        StandInState s = st();
        synchronized (s) {
            int type = r.i("type", 0);
            long since = type == 1 ? System.currentTimeMillis() / 1000 - 7 * 86400
                    : type == 2 ? System.currentTimeMillis() / 1000 - 30 * 86400 : 0;
            Map<Integer, int[]> totals = new LinkedHashMap<>();
            for (Action a : s.actions)
                if (a.time >= since && a.score > 0) {
                    int[] t = totals.computeIfAbsent(a.playerId, k -> new int[2]);
                    t[0] += a.score;
                    t[1]++;
                }
            List<Map.Entry<Integer, int[]>> ranked = new ArrayList<>(totals.entrySet());
            ranked.sort(Comparator.comparingInt((Map.Entry<Integer, int[]> e) -> -e.getValue()[0]).thenComparingInt(Map.Entry::getKey));
            Player me = me(r);
            int position = -1, myScore = 0;
            for (int i = 0; i < ranked.size(); i++)
                if (ranked.get(i).getKey() == me.id) {
                    position = i + 1;
                    myScore = ranked.get(i).getValue()[0];
                }
            int page = Math.max(1, r.i("page", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = (page - 1) * 10; i < Math.min(ranked.size(), page * 10); i++) {
                Map.Entry<Integer, int[]> e = ranked.get(i);
                Player p = s.playerById(e.getKey());
                rows.add(obj("id", e.getKey(), "value", String.valueOf(e.getValue()[0]), "name", p == null ? "" : p.name,
                        "rowid", String.valueOf(i + 1), "Details", e.getValue()[1] + " فعالیت", "pic", avatarUrl(e.getKey())));
            }
            return obj("Data", rows, "current_position", position, "current_score", myScore);
        }
    }
}
