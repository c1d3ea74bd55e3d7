/*
 * Queued rating and comment on a point. The constructor turns the local point id into a server id,
 * serialize and deserialize carry the fields through the job queue as JSON, and buildParams turns
 * them into the form fields of the pointComment module.
 */
package app.jobs;

import android.content.Context;

import java.util.Map;

import app.points.db.SqlPointStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a player's rating and comment on a point (by its server id).
 */
public class PointCommentRequest extends BaseRequest {
    public int pointId;
    public String comment;
    public int rating;

    public PointCommentRequest(Context context, int jobId, int pointId, String comment, int rating) {
        super(context, jobId);
        this.comment = comment;
        this.rating = rating;
        try {
            // If the server id lookup throws, the exception is printed and pointId stays 0, which
            // is then what gets stored and sent.
            this.pointId = new SqlPointStore(context).findServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("point_id", pointId);
        js.put("comment", comment);
        js.put("rating", rating);
        js.put("isOnline", online);
        return js.toString();
    }

    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject js = new JSONObject(value);
        pointId = js.getInt("point_id");
        // org.json drops a key put with a null value, so a null comment comes back as an empty
        // string; a missing rating throws JSONException instead.
        comment = js.optString("comment", "");
        rating = js.getInt("rating");
        // online is inherited from BaseRequest; a job stored without isOnline restores it as -1.
        online = js.optInt("isOnline", -1);
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = moduleParams("pointComment", jobId);
        params.put("pointId", String.valueOf(pointId));
        params.put("comment", comment);
        params.put("rate", String.valueOf(rating));
        params.put("isOnline", String.valueOf(online));
        return params;
    }
}
