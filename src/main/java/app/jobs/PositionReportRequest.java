/*
 * Reports a position sample of a given type to the map service: the GPS fix, its snapped position,
 * speed and heading. The job is saved as JSON and sent directly with saveUserEvent. Instead of a
 * timestamp it sends how long ago the sample was taken. The job is deleted from the queue only
 * when a reply arrives with a body; a failure leaves it queued without logging.
 */
package app.jobs;

import android.content.Context;

import com.carto.core.MapPos;

import app.core.AppUtils;
import app.data.ServiceFactory;
import app.network.api.MapApi;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionReportRequest  extends RestJob {

    public MapPos snappedPos;
    public MapPos gpsPos;
    public int speed;
    public float degree;
    public String type;
    /**
     * Milliseconds on the same clock as System.currentTimeMillis, which sendRequest compares it
     * against.
     */
    public long time;

    public PositionReportRequest(Context context, int jobId, String type, MapPos snappedLatLong, MapPos gpsPos,
                                 int speed, float degree, long time) {
        super(context, jobId);
        this.snappedPos = snappedLatLong;
        this.gpsPos = gpsPos;
        this.type = type;
        this.speed = speed;
        this.degree = degree;
        this.time = time;
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("snappedX", snappedPos.getX());
        jsonObject.put("snappedY", snappedPos.getY());
        jsonObject.put("gpsX", this.gpsPos.getX());
        jsonObject.put("gpsY", this.gpsPos.getY());
        jsonObject.put("speed", this.speed);
        jsonObject.put("degree", this.degree);
        jsonObject.put("currentTime", this.time);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String value) throws JSONException {
        JSONObject jsonObject = new JSONObject(value);
        // Each field is restored only if its keys are present; otherwise the field keeps its prior
        // value, and each position needs both coordinates.
        if(jsonObject.has("gpsX") && jsonObject.has("gpsY")) {
            this.gpsPos = new MapPos(jsonObject.getDouble("gpsX"), jsonObject.getDouble("gpsY"));
        }
        if(jsonObject.has("snappedX") && jsonObject.has("snappedY")) {
            this.snappedPos = new MapPos(jsonObject.getDouble("snappedX"), jsonObject.getDouble("snappedY"));
        }
        if(jsonObject.has("speed"))
            this.speed = jsonObject.getInt("speed");
        if(jsonObject.has("degree"))
            this.degree = (float)jsonObject.getDouble("degree");
        if(jsonObject.has("type"))
            this.type = jsonObject.getString("type");
        if(jsonObject.has("currentTime"))
            this.time = jsonObject.getLong("currentTime");
    }

    @Override
    public void sendRequest(final JobQueue queue) {

        MapApi api = ServiceFactory.getNeshanService();
        // difference between now and the stored time
        long delay = Math.abs(time - System.currentTimeMillis());
        api.saveUserEvent(AppUtils.getLoginToken(context), type, snappedPos.getX(), snappedPos.getY(),
                gpsPos.getX(), gpsPos.getY(), speed, degree, delay)
            .enqueue(new Callback<Boolean>() {
                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    // Only a non-null body removes the job; an empty response keeps it for another
                    // attempt.
                    if(null != response && null != response.body()) {
                        queue.deleteJob(getId());
                    }

                }
            });
   }
}
