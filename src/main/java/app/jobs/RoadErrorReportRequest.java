/*
 * Queued error report about a road, wrapping a RoadEntity. serialize flattens the report into JSON
 * for the job queue, deserialize builds a fresh RoadEntity from that JSON, and buildParams turns
 * it into the form fields of the roadErrorReport module. Unlike the point requests, no id lookup
 * is done, and roadId is stored exactly as given.
 */
package app.jobs;

import android.content.Context;

import java.util.Map;

import org.zenvevex.neshan.zurich.request.RoadEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what is wrong with a road: every field of the RoadEntity report, the two enums as their
 * ordinals and the flags as 1/0.
 */
public class RoadErrorReportRequest extends BaseRequest {
    /**
     * Must be non-null before serialize or buildParams, both of which read its fields directly;
     * restore passes null, and deserialize then replaces it.
     */
    public RoadEntity report;

    public RoadErrorReportRequest(Context context, int jobId, RoadEntity report) {
        super(context, jobId);
        this.report = report;
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("roadId", report.roadId);
        js.put("invalidName", report.invalidName);
        js.put("newName", report.newName);
        js.put("shapeError", report.shapeError);
        // Enums are stored as ordinals, so reordering the constants of DirectionError or
        // LimitAccessError makes already queued jobs restore with different values.
        js.put("directionError", report.directionError.ordinal());
        js.put("roadPublic", report.roadPublic);
        js.put("closed", report.closed);
        js.put("limitAccessError", report.limitAccessError.ordinal());
        js.put("uturn", report.uturn);
        js.put("description", report.description);
        js.put("x", report.x);
        js.put("y", report.y);
        js.put("isOnline", online);
        return js.toString();
    }

    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject js = new JSONObject(value);
        report = new RoadEntity();
        report.roadId = js.getInt("roadId");
        report.invalidName = js.getBoolean("invalidName");
        // org.json drops a key put with a null value, so a null newName restores as null here and
        // a null description restores as an empty string.
        report.newName = js.has("newName") ? js.getString("newName") : null;
        report.shapeError = js.getBoolean("shapeError");
        // An ordinal beyond the enum's constants throws ArrayIndexOutOfBoundsException;
        // processJobs catches it like any other failure and keeps the job.
        report.directionError = RoadEntity.DirectionError.values()[js.getInt("directionError")];
        report.roadPublic = js.getBoolean("roadPublic");
        report.closed = js.getBoolean("closed");
        report.limitAccessError = RoadEntity.LimitAccessError.values()[js.getInt("limitAccessError")];
        report.uturn = js.getBoolean("uturn");
        report.description = js.optString("description", "");
        report.x = js.getDouble("x");
        report.y = js.getDouble("y");
        online = js.optInt("isOnline", -1);
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = moduleParams("roadErrorReport", jobId);
        params.put("roadId", String.valueOf(report.roadId));
        // Booleans go out as 1 or 0, while the stored JSON keeps them as true or false.
        params.put("invalidName", report.invalidName ? "1" : "0");
        if (report.newName != null) {
            params.put("newName", report.newName);
        }
        params.put("shapeError", report.shapeError ? "1" : "0");
        params.put("directionError", String.valueOf(report.directionError.ordinal()));
        params.put("roadPublic", report.roadPublic ? "1" : "0");
        params.put("closed", report.closed ? "1" : "0");
        params.put("limitAccessError", String.valueOf(report.limitAccessError.ordinal()));
        params.put("uturn", report.uturn ? "1" : "0");
        // description is always sent, as an empty string if need be, while newName is sent only
        // when set.
        params.put("description", report.description);
        params.put("x", String.valueOf(report.x));
        params.put("y", String.valueOf(report.y));
        params.put("isOnline", String.valueOf(online));
        return params;
    }
}
