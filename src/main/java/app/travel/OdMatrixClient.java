package app.travel;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.client.core.tracking.RequestTracker;
import app.core.AppUtils;
import app.network.HttpClient;

/**
 * Sends the origin/destination (OD-matrix) reports of a navigator session, fire-and-forget:
 * the trip status (0 start, 1 reroute, 2 arrival) and the positions driven along the route.
 * Positions are map coordinates (EPSG:3857) truncated to whole metres; speed in km/h for the
 * status, bearing in degrees. Each report carries its number within the session.
 */
public class OdMatrixClient {

    public static void reportStatus(Context context, byte status, int x, int y, short speed) {
        Map<String, String> params = buildParams(context, "reportStatus");
        params.put("status", String.valueOf(status));
        params.put("x", String.valueOf(x));
        params.put("y", String.valueOf(y));
        params.put("speed", String.valueOf(speed));
        // No callbacks: the reply and any failure are ignored.
        HttpClient.requestV4Json(params, null, null);
    }

    public static void reportTrip(Context context, int snapX, int snapY, int gpsX, int gpsY, int z, int accuracy, short speed, short bearing) {
        Map<String, String> params = buildParams(context, "reportTrip");
        params.put("snapX", String.valueOf(snapX));
        params.put("snapY", String.valueOf(snapY));
        params.put("gpsX", String.valueOf(gpsX));
        params.put("gpsY", String.valueOf(gpsY));
        params.put("z", String.valueOf(z));
        params.put("accuracy", String.valueOf(accuracy));
        params.put("speed", String.valueOf(speed));
        params.put("bearing", String.valueOf(bearing));
        HttpClient.requestV4Json(params, null, null);
    }

    private static Map<String, String> buildParams(Context context, String method) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", method);
        params.put("resName", "res");
        // The login token is sent as uuid.
        params.put("uuid", AppUtils.getLoginToken(context));
        // The number is taken when the report is built, so one that fails still uses it up.
        params.put("counter", String.valueOf(RequestTracker.requestCounter.incrementAndGet()));
        return params;
    }
}
