package app.jobs;

import android.content.Context;

import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * Tells the server that the user opened the details of a point (the online point id, as shown).
 */
public class ViewPointRequest extends BaseRequest {
    public int pointId;

    public ViewPointRequest(Context context, int jobId, int pointId) {
        super(context, jobId);
        this.pointId = pointId;
    }

    @Override
    public String serialize() {
        // Saved as "id online", like the other point jobs.
        return String.format(Locale.US, "%d %d", pointId, online);
    }

    @Override
    public void deserialize(String value) {
        Scanner sc = new Scanner(value);
        pointId = sc.nextInt();
        // A saved text holding only the id leaves online at -1.
        this.online = sc.hasNext() ? sc.nextInt() : -1;
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = moduleParams("viewPoint", jobId);
        params.put("pointId", String.valueOf(pointId));
        // online goes out unchanged, so a text saved without it sends isOnline=-1.
        params.put("isOnline", String.valueOf(online));
        return params;
    }
}
