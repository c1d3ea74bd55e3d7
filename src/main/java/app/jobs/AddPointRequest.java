/*
 * Queues the upload of a locally stored point. It records the point id, a send timestamp and
 * optional image paths, and saves them as JSON through serialize/deserialize. At send time,
 * buildParams reads the point's layer, coordinates, trap flag and metadata rows from the local
 * database into one flat parameter map. A successful reply writes the server id and group back
 * onto the local row and enqueues an image job for each non-empty stored path. An error deletes
 * the local point unless it belongs to layer 20000. EditPointRequest reuses this flow by
 * overriding setAddPointParams and addPointDetails.
 */
package app.jobs;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.ServiceFactory;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;
import app.points.db.SqlPointStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPointRequest extends BaseRequest {

    public int pointId;
    public String date;
    public List<String> imagePaths;

    public AddPointRequest(Context context, int jobId, int pointId, List<String> imagePaths) {
        super(context, jobId);
        this.pointId = pointId;
        this.imagePaths = imagePaths;
        Date date = new Date();
        // The timestamp is fixed when the request is built and later sent as client_datetime, so a
        // job sent much later still reports its creation time; Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.date = dateFormat.format(date);
    }

    @Override
    public String serialize() throws JSONException {
        // Paths are joined with a trailing comma, e.g. ["a.jpg","b.jpg"] becomes "a.jpg,b.jpg,";
        // deserialize's split drops the trailing empty piece. A null or empty list gives "".
        StringBuilder images = new StringBuilder();
        if(imagePaths != null && imagePaths.size() != 0){
            for (String image : imagePaths) {
                images.append(image);
                images.append(",");
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("point_id", pointId);
        jsonObject.put("date", this.date);
        // The inherited online flag is stored so it survives a reload; deserialize falls back to
        // -1 when it is absent.
        jsonObject.put("isOnline", online);
        jsonObject.put("imagePaths", images.toString());
        return jsonObject.toString();
    }



    /**
     * Each row becomes a key such as metadata[5] mapped to its value, and a repeated dic_id
     * overwrites the earlier value in the map. The statement is closed before its connection, in
     * finally, even when the query fails.
     */
    public final void loadMetadata(Map<String, String> params) throws SQLException {
        String sql = "SELECT  dic_id,value from metadata WHERE point_id=?";
        Connection conn = ServiceFactory.getConnection(context);
        PreparedStatement selectStmt = conn.prepareStatement(sql);
        try {
            selectStmt.setInt(1, pointId);
            ResultSet rs = selectStmt.executeQuery();
            while(rs.next()){

                params.put(String.format(Locale.US, "metadata[%s]", rs.getString(1)), rs.getString(2));
            }
        } finally {
            selectStmt.close();
            conn.close();
        }
    }

    public int getPointId() {
        return pointId;
    }

    public void addPointDetails(Map<String, String> params) throws SQLException {
        // The geometry is transformed to SRID 4326, so x is longitude and y is latitude. Only the
        // first row is read, and a missing point returns with none of these keys added.
        String sql = "SELECT id,layer_id,ST_X(st_transform(GEOMETRY,4326)) as x,ST_Y(st_transform(GEOMETRY,4326)) as y,is_trap " +
                "FROM points WHERE id=?";
        Connection conn = ServiceFactory.getConnection(context);
        PreparedStatement selectStmt = conn.prepareStatement(sql);
        try {
            selectStmt.setInt(1, pointId);
            ResultSet rs = selectStmt.executeQuery();
            // Nothing is put when the row is absent, so buildParams goes on without layer or geo
            // keys.
            if(!rs.next()) return;
            params.put("layer_id", rs.getString("LAYER_ID"));
            params.put("client_datetime", date);
            params.put("geo[long]", rs.getString("X"));
            params.put("geo[lat]", rs.getString("Y"));
            params.put("isTrap", String.valueOf(rs.getInt("is_trap")));
        } finally {
            selectStmt.close();
            conn.close();
        }
    }
    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject js = new JSONObject(value);
        pointId = js.getInt("point_id");
        this.date = js.getString("date");

        // The length check matters because "".split(",") yields one empty string, which would
        // become a bogus image path; an empty value leaves imagePaths unchanged.
        if( js.has("imagePaths") && js.getString("imagePaths").length() > 0){
            String[] images = js.getString("imagePaths").split(",");
            this.imagePaths = new ArrayList<>(Arrays.asList(images));
        }
        this.online = -1;
        if(js.has("isOnline")){
            this.online = js.getInt("isOnline");
        }
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        // Module and method go in first. isOnline is put last, so it replaces any earlier entry
        // with that key. Any SQLException drops the whole map and returns null rather than a
        // partial request.
        Map<String, String> params = new HashMap<>();
        setAddPointParams(params);
        try {

            addPointDetails(params);
            loadMetadata(params);
            addCommonParams(params, jobId);
            params.put("isOnline", String.valueOf(online));

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return params;
    }

    public void setAddPointParams(Map<String, String> params) {
        params.put("module", "ZurichMobileV10");
        params.put("method", "addPoint");
    }

    @Override
    public boolean handleData(JSONObject js) {
        try {
            // The server's serverId and groupid are written onto the local row; a missing key
            // throws JSONException, which returns false before any image is queued. `group` is
            // quoted because it is an SQL keyword.
            Connection conn = ServiceFactory.getConnection(context);
            String sql = "UPDATE points set server_id=?, `group`=? WHERE id=?";
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                stmt.setInt(1, js.getInt("serverId"));
                stmt.setInt(2, js.getInt("groupid"));
                stmt.setInt(3, pointId);
                stmt.execute();
            } finally {
                stmt.close();
                conn.close();
            }

            // Images are queued only after the row update succeeded, one job per non-empty path.
            if (imagePaths != null && imagePaths.size() != 0) {
                for (String image : imagePaths) {
                    if (null != image && image.length() > 0)
                        new JobQueue(context).enqueuePointImage(pointId, image);
                }
            }
            return true;
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
        }
        return false;

    }

    @Override
    public boolean handleError(int errorCode, JSONObject js){
        try{
            // Lookup or delete failures are only printed, so the error-code handling below still
            // runs.
            GamePoint p = LayerHelper.getPointById(context, pointId);
            if(p != null){
                // points of layer 20000 are kept
                if(p.getLayerId() == 20000){
                    return false;
                }
                // delete the local point
                SqlPointStore store = new SqlPointStore(context);
                store.deletePoint(pointId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // -7 returns true after the local deletion; every other code goes to the base handling.
        if(errorCode == -7){
            return true;
        }else{
            return  super.handleError(errorCode, js);
        }
    }

}
