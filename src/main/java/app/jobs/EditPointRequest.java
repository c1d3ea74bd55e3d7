/*
 * Edits a point on the server by reusing the add-point flow with method editPoint and an extra
 * pointId parameter. That parameter is the server id looked up from pointId2. The saved form is
 * the parent's JSON followed by "|" and that id. No image paths are passed, so a successful reply
 * updates the local row but queues no images.
 */
package app.jobs;

import android.content.Context;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import app.points.db.SqlPointStore;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPointRequest extends AddPointRequest {


    public int pointId2;
    public EditPointRequest(Context context, int jobId, int pointId, int pointId2) {
        // Passing null image paths means serialize writes an empty imagePaths and handleData
        // enqueues nothing.
        super(context, jobId, pointId, null);
        try {
            SqlPointStore store = new SqlPointStore(context);
            this.pointId2 = store.findServerId(pointId2);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        String addPointRequestStr = super.serialize();
        // For example, {"point_id":3,...} with server id 57 is saved as {"point_id":3,...}|57.
        return String.format(Locale.US, "%s|%d", addPointRequestStr, pointId2);
    }

    @Override
    public void addPointDetails(Map<String, String> params) throws SQLException {
        // The parent fills layer, time, geo and trap first; pointId is then added with the server
        // id of pointId2.
        super.addPointDetails(params);
        params.put("pointId", String.valueOf(pointId2));
    }

    @Override
    public void deserialize(String value) throws JSONException {
        // The text after "|" is read back first. A value without "|" throws
        // ArrayIndexOutOfBoundsException before the parent JSON is parsed.
        String[] arr = value.split("\\|");
        pointId2 = Integer.parseInt(arr[1]);
        super.deserialize(arr[0]);
    }

    @Override
    public void setAddPointParams(Map<String, String> params) {
        params.put("module", "ZurichMobileV10");
        params.put("method", "editPoint");
    }

    @Override
    public boolean handleError(int errorCode, JSONObject js) {
        // These four codes return true at once, so the parent's local-point deletion never runs
        // for them.
        if(errorCode == -8 ||
                errorCode == -7 ||
                errorCode == -5 ||
                errorCode == -6
                ) {
            return true;
        }else{
            return super.handleError(errorCode, js);
        }
    }
}
