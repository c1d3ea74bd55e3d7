/*
 * Queued upload of one image of a point. The constructor resolves the server point id, serialize
 * and deserialize keep that id and the image's path as JSON in the job queue, and buildParams
 * loads the image from the path and base64-encodes it for the pointImage module.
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
 * Uploads one image of a point (by its server id) as base64; the image is read when the job is
 * sent, so the file must still exist then.
 */
public class PointImageRequest extends BaseRequest {
    public int pointId;
    public String imagePath;

    public PointImageRequest(Context context, int jobId, int pointId, String imagePath) {
        super(context, jobId);
        this.imagePath = imagePath;
        try {
            // If the lookup throws, the exception is printed and the job keeps pointId 0.
            this.pointId = new SqlPointStore(context).findServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("point_id", pointId);
        js.put("imagePath", imagePath);
        js.put("isOnline", online);
        return js.toString();
    }

    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject js = new JSONObject(value);
        pointId = js.getInt("point_id");
        // getString throws when imagePath is absent, which is the case when the path was null at
        // serialize time, because org.json drops null values; restore then fails for that job.
        imagePath = js.getString("imagePath");
        online = js.optInt("isOnline", -1);
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = moduleParams("pointImage", jobId);
        params.put("pointId", String.valueOf(pointId));
        Bitmap bitmap = ImageUtils.loadBitmapFromUri(context, Uri.parse(imagePath));
        // An image that no longer loads leaves the image parameter out instead of throwing, and
        // the rest of the request is still sent.
        if (bitmap != null) {
            params.put("image", ImageUtils.encodeToBase64(bitmap));
        }
        params.put("isOnline", String.valueOf(online));
        return params;
    }
}
