// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandInCodec.obj;

/**
 * One local HTTP server that answers every host the app calls (the URL literals stay in the
 * code). The app reaches it through the JVM's proxy settings: start() sets http.proxyHost and
 * http.proxyPort to this server, so OkHttp, Retrofit and HttpURLConnection send each request with
 * its full URL, and the server routes on host and path. https requests come through the https
 * proxy of StandInTls, which start() sets up too.
 * Answers are computed from the request, the shipped data (StandInData) and what the app sent
 * before (StandInState); received() lists every request that arrived.
 */
public final class StandInServer {

    /** One request as it arrived: host, path, method and its query and form parameters. */
    public static final class Received {
        public final String method, host, path;
        public final Map<String, String> params;
        public final String body;
        public final long time;

        Received(String method, String host, String path, Map<String, String> params, String body, long time) {
            this.time = time;
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " http://" + host + path + " " + params;
        }
    }

    /** A request being answered. */
    static final class Req {
        final String method, host, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Matcher match;

        Req(String method, String host, String path) {
            this.method = method;
            this.host = host;
            this.path = path;
        }

        String p(String key) {
            return params.get(key);
        }

        String p(String key, String def) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? def : v;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(p(key, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String key, double def) {
            try {
                return Double.parseDouble(p(key, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The caller's login token: the uuid field, else the token field, else the uuid header. */
        String token() {
            String t = p("uuid", p("token", ""));
            return t.isEmpty() ? headers.getOrDefault("uuid", "") : t;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A raw reply (status, content type, bytes). */
    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", StandInCodec.json(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int code, String s) {
            return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String type, byte[] b) {
            return new Reply(200, type, b);
        }
    }

    /** A gateway error: {resName: {error: code, message: [{text}]}}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final List<Object[]> ROUTES = new ArrayList<>();
    private static final Map<String, Handler> GATEWAY = new LinkedHashMap<>();
    private static final List<Received> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    /** host pattern, path pattern -> handler; the first match answers. */
    private static void route(String host, String path, Handler h) {
        ROUTES.add(new Object[]{Pattern.compile(host), Pattern.compile(path), h});
    }

    static {
        // The v4 gateway: form POST http://v4.gateway.example/{module}/{method} (app.network.HttpClient).
        GATEWAY.put("NativeV6/ping", r -> "online");
        GATEWAY.put("NativeV6/getInfo", StandInGame::getInfo);
        GATEWAY.put("NativeV6/getCarRoute", r -> StandInRoutes.car(r, "car"));
        GATEWAY.put("NativeV6/getWalkRoute", r -> StandInRoutes.car(r, "walk"));
        GATEWAY.put("NativeV6/getBicycleRoute", StandInRoutes::bicycle);
        GATEWAY.put("NativeV6/getTaxiRoute", StandInRoutes::taxi);
        GATEWAY.put("NativeV6/getBusRoute", StandInRoutes::bus);
        GATEWAY.put("NativeV6/getCameraImage", StandInServices::cameraImage);
        GATEWAY.put("NativeV6/getActiveImage", StandInServices::cameras);
        GATEWAY.put("NativeV6/getOnlineLayer", StandInServices::onlineLayer);
        GATEWAY.put("NativeV6/getEvents", StandInServices::events);
        GATEWAY.put("NativeV6/getColors", StandInServices::trafficColors);
        GATEWAY.put("NativeV6/reportStatus", StandInGame::trip);
        GATEWAY.put("NativeV6/reportTrip", StandInGame::trip);
        GATEWAY.put("Native/ping", r -> "online");
        GATEWAY.put("Native/getInfo", StandInGame::getInfo);
        GATEWAY.put("Native/getColors", StandInServices::trafficColorList);
        GATEWAY.put("Native/getCarRoute", StandInTehran::car);
        GATEWAY.put("ZurichMobileV10/login", StandInGame::login);
        GATEWAY.put("ZurichMobileV10/confirmToken", StandInGame::confirmToken);
        GATEWAY.put("ZurichMobileV10/logout", StandInGame::logout);
        GATEWAY.put("ZurichMobileV10/profile", StandInGame::profile);
        GATEWAY.put("ZurichMobileV10/profileAvatar", StandInGame::profileAvatar);
        GATEWAY.put("ZurichMobileV10/Report", StandInGame::report);
        GATEWAY.put("ZurichMobileV10/addPoint", r -> StandInGame.addPoint(r, false));
        GATEWAY.put("ZurichMobileV10/editPoint", r -> StandInGame.addPoint(r, true));
        GATEWAY.put("ZurichMobileV10/DeletePoint", StandInGame::deletePoint);
        GATEWAY.put("ZurichMobileV10/impact", StandInGame::impact);
        GATEWAY.put("ZurichMobileV10/validate", StandInGame::impact);
        GATEWAY.put("ZurichMobileV10/notknow", StandInGame::notKnow);
        GATEWAY.put("ZurichMobileV10/viewPoint", StandInGame::viewPoint);
        GATEWAY.put("ZurichMobileV10/pointImage", StandInGame::pointImage);
        GATEWAY.put("ZurichMobileV10/pointComment", StandInGame::pointComment);
        GATEWAY.put("ZurichMobileV10/pointErrorReport", StandInGame::pointErrorReport);
        GATEWAY.put("ZurichMobileV10/roadErrorReport", StandInGame::roadErrorReport);
        GATEWAY.put("ZurichMobileV10/check_violation", StandInGame::violation);
        GATEWAY.put("ZurichMobileV10/getPacks", StandInGame::packs);
        GATEWAY.put("ZurichMobileV10/playerValidateAndNotKnow", StandInGame::validateAndNotKnow);
        GATEWAY.put("ZurichMobileV10/command", StandInGame::commands);
        GATEWAY.put("ZurichMobileV10/confirmCommand", StandInGame::confirmCommand);
        GATEWAY.put("ZurichMobileV10/historyLog", StandInGame::historyLog);
        GATEWAY.put("ZurichMobileV10/myPointPagination", StandInGame::myPoints);
        GATEWAY.put("ZurichMobileV10/getGraveYard", StandInServices::graveYard);
        GATEWAY.put("ZurichMobileV10/getPlugin", StandInServices::pluginList);
        GATEWAY.put("LeaderBoard/leaderBoard", StandInGame::leaderBoard);

        route("^(127\\.0\\.0\\.1|localhost)$", "^/_standin/([a-z]+)$", StandInServer::control);
        route("^v4\\.gateway\\.example$", "^/([^/]+)/([^/]+)$", StandInServer::gateway);
        // The older screens' controller.php hosts and the camera image links: module/method in the query or form.
        route(".*", "^/(?:[^/]+/)*controller\\.php$", StandInServer::gateway);
        // Retrofit MapApi and WhereApi (app.network.api).
        route("^gateway\\.example$", "^/service/([A-Za-z]+)$", StandInServices::mapApi);
        route("^locator\\.example$", "^/([A-Za-z]+)$", StandInServices::whereApi);
        // The traffic colours and the plugin catalogue (their callers use https: StandInTls).
        route("^api\\.service-host\\.example$", "^/plugins/([^/]+)$", StandInServices::pluginFile);
        route("^(?:v4|api)\\.service-host\\.example$", "^/([^/]+)/([^/]+)$", StandInServer::gateway);
        route("^tts\\.example$", "^/tts$", r -> Reply.bytes("audio/wav", StandInCodec.wav(r.p("string", ""), r.p("voice", ""))));
        route("^update\\.example$", "^/tehran/version\\.json$", StandInServices::version);
        route("^update\\.example$", "^/tehran/([^/]+\\.apk)$", StandInServices::apk);
        route("(?i).*", "(?i)^/GisProxy_/PanoService/GetPanoDataInLayers$", StandInServices::panorama);
        route("(?i).*", "(?i)^/GisProxy_/PanoService/PanoSphereProvider\\.ashx$", StandInServices::panoramaTile);
        route(".*", "^/tiles/(?:(light|dark)/)?(\\d+)/(\\d+)/(\\d+)\\.png$", StandInServices::tile);
        route(".*", "^/(?:[^/]+/)*Image/([^/]+)/getImage$", StandInServices::image);
        route("^bugs(\\.crashreports)?\\.example$", "^/report\\.php$", StandInServices::crashReport);
        route("^onesignal\\.com$", "^/api/v1/notifications/([^/]+)$", StandInServices::pushReceipt);
        route(".*", "(?i)^.*\\.(png|jpe?g|gif|webp)$", r -> Reply.bytes("image/png", StandInCodec.plainPng(r.path, 64)));
    }

    private StandInServer() {
    }

    /**
     * The port of the server serving this JVM. Robolectric loads test classes again in each
     * sandbox, so a second copy of this class may run in the same JVM: it finds the port here and
     * reaches the serving copy through its control endpoints (http://127.0.0.1:PORT/_standin/...).
     */
    static final String PORT_PROPERTY = "standin.port";

    /** Starts the server once (127.0.0.1, a free port) and points the JVM's HTTP and https proxies at it; returns the port. */
    public static int start() {
        return start(0);
    }

    /** As start(), on the given port (0: a free one). */
    public static synchronized int start(int wantedPort) {
        String running = System.getProperty(PORT_PROPERTY);
        if (server == null && running == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
                s.createContext("/", StandInServer::exchange);
                s.setExecutor(Executors.newCachedThreadPool(run -> {
                    Thread t = new Thread(run, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                }));
                // Started from a daemon thread so that the dispatcher thread is a daemon too.
                Thread starter = new Thread(s::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
                System.setProperty(PORT_PROPERTY, String.valueOf(s.getAddress().getPort()));
                StandInTls.start(s.getAddress().getPort());
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        int port = server != null ? server.getAddress().getPort() : Integer.parseInt(running);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        return port;
    }

    /**
     * Runs the server on its own (argument: port, default a free one) for an app started in another
     * JVM, which then needs -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Dhttp.nonProxyHosts= and, for https,
     * the https.proxyHost/https.proxyPort and javax.net.ssl.trustStore* values it prints.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on 127.0.0.1:" + port + "; https proxy on 127.0.0.1:" + System.getProperty("https.proxyPort")
                + ", trust store " + System.getProperty("javax.net.ssl.trustStore") + " (PKCS12, password " + StandInTls.PASSWORD + ")");
        Thread.sleep(Long.MAX_VALUE);
    }

    public static int port() {
        String running = System.getProperty(PORT_PROPERTY);
        return running == null ? -1 : Integer.parseInt(running);
    }

    /** True when another copy of this class serves this JVM. */
    private static synchronized boolean remote() {
        if (server == null && System.getProperty(PORT_PROPERTY) == null)
            start();
        return server == null;
    }

    /** A call to the serving copy's control endpoint; returns the reply text. */
    private static String control(String what, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int k = 0; k + 1 < kv.length; k += 2)
                form.append(k == 0 ? "" : "&").append(java.net.URLEncoder.encode(kv[k], StandardCharsets.UTF_8))
                        .append('=').append(java.net.URLEncoder.encode(kv[k + 1], StandardCharsets.UTF_8));
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port() + "/_standin/" + what)
                    .openConnection(java.net.Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server control call failed", e);
        }
    }

    /** Every request received so far, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Received> received() {
        if (remote()) {
            List<Received> list = new ArrayList<>();
            for (Map<String, Object> m : (List<Map<String, Object>>) StandInCodec.GSON.fromJson(control("received"), List.class))
                list.add(new Received((String) m.get("method"), (String) m.get("host"), (String) m.get("path"),
                        (Map<String, String>) m.get("params"), (String) m.get("body"), ((Number) m.get("time")).longValue()));
            return list;
        }
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** The requests to a host whose path ends with the given text (e.g. "/ZurichMobileV10/addPoint"). */
    public static List<Received> received(String host, String pathEnd) {
        List<Received> list = new ArrayList<>();
        for (Received r : received())
            if (r.host.equalsIgnoreCase(host) && r.path.endsWith(pathEnd))
                list.add(r);
        return list;
    }

    public static void clearReceived() {
        if (remote())
            control("clear");
        else
            RECEIVED.clear();
    }

    /** A login account the gateway's login method accepts (one named after a player of the shipped data is that player); returns its player id. */
    public static int addAccount(String username, String password, String fullName) {
        if (remote())
            return Integer.parseInt(control("account", "username", username, "password", password, "name", fullName == null ? "" : fullName));
        return StandInState.get().addAccount(username, password, fullName == null || fullName.isEmpty() ? null : fullName);
    }

    /** Actions a player took before (e.g. 10 x "AddPoint"): they count in the player's score and level. */
    public static void addActions(int playerId, String type, int count) {
        if (remote()) {
            control("actions", "player", String.valueOf(playerId), "type", type, "count", String.valueOf(count));
            return;
        }
        StandInState s = StandInState.get();
        synchronized (s) {
            for (int k = 0; k < count; k++)
                s.act(s.playerById(playerId), type, 0, type);
        }
    }

    /** A command the server queues for a player (e.g. "message" with a push payload's fields), fetched by the app's command request. */
    public static void addCommand(int playerId, String command, Map<String, String> data) {
        if (remote()) {
            control("command", "player", String.valueOf(playerId), "command", command, "data", StandInCodec.json(data));
            return;
        }
        StandInState.get().command(playerId, command, new LinkedHashMap<>(data));
    }

    /** The server's player id for a login token (a new guest player for an unknown token). */
    public static int playerId(String token) {
        if (remote())
            return Integer.parseInt(control("player", "token", token));
        return StandInState.get().player(token).id;
    }

    /**
     * A player's where-is state: "following" (player ids they follow), "pending" (ids asking to
     * follow them), "locations" (player id text -> {lng, lat, accuracy, time} or {none: true}).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> whereIs(int playerId) {
        if (!remote())
            return StandInState.get().whereIs(playerId);
        Map<String, Object> m = StandInCodec.GSON.fromJson(control("whereis", "player", String.valueOf(playerId)), Map.class);
        for (String key : new String[]{"following", "pending"}) {
            List<Integer> ids = new ArrayList<>();
            for (Object id : (List<Object>) m.get(key))
                ids.add(((Number) id).intValue());
            m.put(key, ids);
        }
        return m;
    }

    /** The control endpoints the other copies of this class call. */
    private static Object control(Req r) {
        switch (r.match.group(1)) {
            case "received": {
                List<Object> list = new ArrayList<>();
                for (Received x : received())
                    list.add(obj("method", x.method, "host", x.host, "path", x.path, "params", x.params, "body", x.body, "time", x.time));
                return list;
            }
            case "clear":
                clearReceived();
                return Reply.text(200, "ok");
            case "account":
                return Reply.text(200, String.valueOf(addAccount(r.p("username", ""), r.p("password", ""), r.p("name", ""))));
            case "player":
                return Reply.text(200, String.valueOf(playerId(r.p("token", ""))));
            case "whereis":
                return whereIs(r.i("player", -1));
            case "command":
                addCommand(r.i("player", -1), r.p("command", ""), StandInCodec.GSON.fromJson(r.p("data", "{}"), Map.class));
                return Reply.text(200, "ok");
            case "actions":
                addActions(r.i("player", -1), r.p("type", ""), r.i("count", 0));
                return Reply.text(200, "ok");
            default:
                return Reply.text(404, "no such control");
        }
    }

    // ---- plumbing -------------------------------------------------------------------------

    private static void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String h = ex.getRequestHeaders().getFirst("Host");
                host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            }
            Req r = new Req(ex.getRequestMethod(), host.toLowerCase(Locale.ROOT), uri.getRawPath() == null ? "/" : uri.getPath());
            StandInCodec.parseForm(uri.getRawQuery(), r.params);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            r.body = ex.getRequestBody().readAllBytes();
            String type = r.headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded"))
                StandInCodec.parseForm(r.text(), r.params);
            if (!r.path.startsWith("/_standin/"))
                RECEIVED.add(new Received(r.method, r.host, r.path, r.params, type.startsWith("application/json") ? r.text() : null,
                        System.currentTimeMillis()));
            reply = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply instanceof SecReply)
            ex.getResponseHeaders().set("X-RIS-Sec", String.valueOf(((SecReply) reply).sec));
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply dispatch(Req r) throws Exception {
        for (Object[] route : ROUTES) {
            if (!((Pattern) route[0]).matcher(r.host).matches())
                continue;
            Matcher m = ((Pattern) route[1]).matcher(r.path);
            if (!m.matches())
                continue;
            r.match = m;
            Object out = ((Handler) route[2]).handle(r);
            return out instanceof Reply ? (Reply) out : Reply.json(out);
        }
        return Reply.text(404, "no such endpoint: " + r.host + r.path);
    }

    /** A gateway reply carrying the next security code (read by HttpClient.saveSecurityCode). */
    private static final class SecReply extends Reply {
        final int sec;

        SecReply(Reply r, int sec) {
            super(r.code, r.type, r.body);
            this.sec = sec;
        }
    }

    /**
     * module/method from the path (v4 gateway) or the parameters (controller.php); the reply is
     * {resName: {error, data}} unless the method answers with its own bytes.
     */
    private static Reply gateway(Req r) throws Exception {
        String module, method;
        if (r.match.groupCount() == 2) {
            module = r.match.group(1);
            method = r.match.group(2);
        } else {
            module = r.p("module", "");
            method = r.p("method", "");
        }
        Handler h = GATEWAY.get(module + "/" + method);
        if (h == null && module.equals("Native"))
            h = GATEWAY.get("NativeV6/" + method);
        String resName = r.p("resName", "res");
        Reply reply;
        if (h == null) {
            reply = Reply.json(obj(resName, obj("error", -404, "message", List.of(obj("text", "unknown method " + module + "/" + method)), "data", null)));
            reply = new Reply(404, reply.type, reply.body);
        } else {
            Object data;
            try {
                data = h.handle(r);
                reply = data instanceof Reply ? (Reply) data : Reply.json(obj(resName, obj("error", 0, "data", data)));
            } catch (Fail f) {
                reply = Reply.json(obj(resName, obj("error", f.code, "message", List.of(obj("text", f.getMessage())), "data", null)));
            }
        }
        return new SecReply(reply, nextSecurityCode(r));
    }

    /** The code the client signs its next request with: derived from its token and the code it just used. */
    private static int nextSecurityCode(Req r) {
        String validator = r.headers.getOrDefault("ris-content-validator", "");
        String used = validator.substring(validator.lastIndexOf('-') + 1);
        return Math.floorMod((r.token() + ":" + used).hashCode(), 30544) + 1;
    }
}
