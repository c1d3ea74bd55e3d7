/*
 * Turns a synced point from JSON into the arguments of SqlPointStore.savePoint and saves it,
 * projecting its WGS84 position into the map projection first. When the save comes from sync and
 * the point was neither owned nor last edited by the current player, a validation counter in
 * shared preferences is incremented under a static lock. PointSyncSilent reuses savePoint with the
 * sync flag off.
 */
package app.sync.point;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.projections.Projection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.points.db.PointStore;
import app.points.db.SqlPointStore;
import app.profile.UserProfile;
import app.sync.jobs.JobHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;

public class PointSync extends JobHandler {

    /**
     * Makes the counter's read and write one step, so two savePoint calls that both hold it cannot
     * read the same count and lose an increment.
     */
    public static final Object lock = new Object();

    public PointSync(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) throws IOException, JSONException {

        if (store instanceof SqlPointStore) {
            savePoint(data, true, (SqlPointStore) store);
        }
    }

    /**
     * fromSync goes to the store and also gates the validation count; JSON errors propagate while
     * SQL errors are printed.
     */
    public void savePoint(JSONObject data, boolean fromSync, SqlPointStore store) throws IOException, JSONException {

        int id = data.getInt("point_id");

        int playerId = 0;
        String playerName = "";
        // A null player_id leaves player 0 with an empty name; when it is set, player_name must
        // also be present or getString throws.
        if (!data.isNull("player_id")) {
            playerId = data.getInt("player_id");
            playerName = data.getString("player_name");
        }

        int layerId = data.getInt("layer_id");

        int version = data.getInt("version");

        JSONObject metaJson = data.getJSONObject("metadata");
        Map<Integer, String> metadata = parseMetadata(metaJson);

        // Get point coord from json and build mapPos from WGS84 in the map projection
        Projection proj = MapView.PROJECTION;

        double lat = data.getJSONObject("shape").getDouble("lat");
        double lng = data.getJSONObject("shape").getDouble("lng");

        // MapPos takes x before y, so longitude goes first: lat 35.7, lng 51.4 becomes
        // MapPos(51.4, 35.7) before projection.
        MapPos mapPos = proj.fromWgs84(new MapPos(lng, lat));

        boolean isTrap;
        try {
            // Only the integer 1 counts as a trap; a missing or non-numeric value is rethrown to
            // the caller.
            isTrap = data.getInt("isTrap") == 1;
        } catch (Exception e) {
            String msgTrap = "data:" + data.toString();
            throw e;
        }


        // editor_id and editor_name are read separately, so either may be absent or null on its
        // own; defaults are 0 and null.
        int editorId = 0;
        String editorName = null;
        if (!data.isNull("editor_id")) {
            editorId = data.getInt("editor_id");
        }
        if (!data.isNull("editor_name")) {
            editorName = data.getString("editor_name");
        }

        int groupId = 0;
        if (data.has("group_id"))
            groupId = data.getInt("group_id");

        if (data.has("zoom_level_icon_visibility")) {
            int zoomLevelIconVisibility = data.getInt("zoom_level_icon_visibility");
        }
        if (data.has("zoom_level_text_visibility")) {
            int zoomLevelTextVisibility = data.getInt("zoom_level_text_visibility");
        }
        if (data.has("title_id")) {
            int titleId = data.getInt("title_id");
        }

        try {
            store.savePoint(mapPos, layerId, fromSync, playerId, playerName, id, version,
                    editorId, editorName, groupId, metadata, isTrap);

            if (fromSync) {
                // Count validation
                int myPlayerId = UserProfile.getInstance(context).getPlayerId();
                // With no editor and no player both ids are 0, so the point counts unless the
                // current player id is also 0.
                if (editorId != myPlayerId && playerId != myPlayerId) { // If not last edited by me..
                    synchronized (lock) {
                        int count = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("Validation_count", 0);
                        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("Validation_count", count + 1).apply();
                    }
                }
            }
        } catch (SQLException e) {
            String msgError = "server_id:" + id;
            e.printStackTrace();
        }
    }

    /**
     * Keys must be numeric strings, or Integer.valueOf throws an unchecked NumberFormatException;
     * for example {"3":"red","7":"null"} gives {3="red", 7=null}.
     */
    public final Map<Integer, String> parseMetadata(JSONObject object) throws JSONException {
        Map<Integer, String> metadata = new HashMap<Integer, String>();
        Iterator iterator = object.keys();

        String key;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            // The literal value "null" is stored as a real null, as PointLoader does.
            if ("null".equals(object.getString(key))) {
                metadata.put(Integer.valueOf(key), null);
            } else {
                metadata.put(Integer.valueOf(key), object.getString(key));
            }
        }
        return metadata;
    }

}
