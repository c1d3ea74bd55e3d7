/*
 * Downloads points from the server page by page and stores each one locally. loadPage builds the
 * request parameters from the last seen id and the login token, then hands the JSON response to
 * handlePage. handlePage saves every point of the page through savePoint and asks for the next
 * page after the last one. Paging ends on an empty page, on a JSON error, or when the last point
 * of a page fails to save.
 */
package app.points;

import android.content.Context;

import com.carto.core.MapPos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.AppUtils;
import app.network.HttpClient;
import app.points.db.SqlPointStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;

public class PointLoader {

    /**
     * The lastId of the first call picks where paging starts, and each later call passes the id
     * returned for the last point of the previous page. No error callback is passed, so nothing
     * here handles a failed request.
     */
    public static void loadPage(final Context context, int lastId) {
        final Map<String, String> params = buildPageParams(context, lastId);
        HttpClient.requestV4Json(
                params,
                res -> handlePage(context, res),
                null);
    }

    public static void handlePage(final Context context, JSONObject res) {
        try {
            JSONArray data = res.getJSONObject("res").getJSONArray("data");
            // Each iteration overwrites maxId, so it ends as the id of the last point in the page,
            // not the largest one. Example: ids 10, 11, 12 make the next request use lastId 12,
            // while an empty page leaves 0 and stops.
            int maxId = 0;
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject pointInfo = data.getJSONObject(i);
                    maxId = savePoint(context, pointInfo);
                }
            }
            // Continue paging from the id of the last saved point
            if (maxId != 0) {
                loadPage(context, maxId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the point's id on success. It returns 0 when a field is missing or malformed or the
     * store throws, because every exception is caught here.
     */
    public static int savePoint(final Context context, JSONObject pointInfo) {
        try {
            final int pointId = pointInfo.getInt("id");
            int playerId = 0;
            String playerName = "";
            // A null player leaves playerId 0 and an empty name.
            if (!pointInfo.isNull("player_id")) {
                playerId = pointInfo.getInt("player_id");
                playerName = pointInfo.getString("player_name");
            }
            final int layerId = pointInfo.getInt("layer_id");
            final int layerVersion = pointInfo.getInt("version");

            Map<Integer, String> metadata;
            JSONObject metadataInfo = pointInfo.getJSONObject("metadata");
            metadata = parseMetadata(metadataInfo);
            final double lat = pointInfo.getDouble("lat");
            final double lon = pointInfo.getDouble("lng");

            // groupid is optional and defaults to 0.
            int groupId = 0;
            if (pointInfo.has("groupid")) {
                groupId = pointInfo.getInt("groupid");
            }

            // Coordinates are converted from WGS84 to the map projection before storing, with
            // longitude as x.
            final MapPos globalPos =
                    MapView.PROJECTION.fromWgs84(new MapPos(lon, lat));

            final SqlPointStore sqlStore = new SqlPointStore(context);
            sqlStore.savePoint(
                    globalPos,
                    layerId,
                    false,
                    playerId,
                    playerName,
                    pointId,
                    layerVersion,
                    0,
                    null,
                    groupId,
                    metadata,
                    false);
            return pointId;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Turns a JSON object with numeric string keys into an Integer-keyed map, and a value whose
     * text is "null" becomes a Java null. A key that is not a number makes Integer.valueOf throw
     * NumberFormatException, which savePoint catches, so that point is skipped.
     */
    public static Map<Integer, String> parseMetadata(final JSONObject metadataInfo)
            throws JSONException {
        Map<Integer, String> metadata = new HashMap<>();
        Iterator<String> keys = metadataInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("null".equals(metadataInfo.getString(key))) {
                metadata.put(Integer.valueOf(key), null);
            } else {
                metadata.put(Integer.valueOf(key), metadataInfo.getString(key));
            }
        }
        return metadata;
    }

    /**
     * lastId is sent as decimal text, and uuid carries the login token from AppUtils.
     */
    public static Map<String, String> buildPageParams(final Context context, final int lastId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "myPointPagination");
        params.put("resName", "res");
        params.put("lastId", String.valueOf(lastId));
        params.put("uuid", AppUtils.getLoginToken(context));
        return params;
    }
}
