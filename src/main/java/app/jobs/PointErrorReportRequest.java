/*
 * Queued report of an error on a point. The constructor resolves the point's server id and keeps
 * the reason, the text and the image path; serialize and deserialize move them through the job
 * queue as JSON, and buildParams sends them to the pointErrorReport module. The image itself is
 * loaded and base64-encoded only in buildParams, so until the job is sent it holds just the path,
 * and the file must still exist at that point.
 */
package app.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

import app.map.ImageUtils;
import app.points.db.SqlPointStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what is wrong with a point (by its server id): the reason as the ordinal of
 * PointErrorsEntity.ErrorType, a text and an optional image.
 */
public class PointErrorReportRequest extends BaseRequest {
    public int pointId;
    public int errorType;
    public String description;
    public String imagePath;

    public PointErrorReportRequest(Context context, int jobId, int pointId, int errorType, String description, String imagePath) {
        super(context, jobId);
        this.errorType = errorType;
        this.description = description;
        this.imagePath = imagePath;
        try {
            // A failed lookup is only printed, and pointId then stays 0.
            this.pointId = new SqlPointStore(context).findServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("point_id", pointId);
        js.put("errorType", errorType);
        js.put("description", description);
        // The key is left out when there is no image, and deserialize maps its absence back to
        // null.
        if (imagePath != null) {
            js.put("imagePath", imagePath);
        }
        js.put("isOnline", online);
        return js.toString();
    }

    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject js = new JSONObject(value);
        pointId = js.getInt("point_id");
        errorType = js.getInt("errorType");
        // A description that was null at serialize time is absent from the JSON and restores as an
        // empty string.
        description = js.optString("description", "");
        imagePath = js.has("imagePath") ? js.getString("imagePath") : null;
        online = js.optInt("isOnline", -1);
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = moduleParams("pointErrorReport", jobId);
        params.put("pointId", String.valueOf(pointId));
        params.put("errorType", String.valueOf(errorType));
        params.put("description", description);
        if (imagePath != null) {
            // When imagePath is null or the file no longer loads, the report is still sent, only
            // without the image parameter.
            Bitmap bitmap = ImageUtils.loadBitmapFromUri(context, Uri.parse(imagePath));
            if (bitmap != null) {
                params.put("image", ImageUtils.encodeToBase64(bitmap));
            }
        }
        params.put("isOnline", String.valueOf(online));
        return params;
    }
}
