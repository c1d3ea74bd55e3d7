/*
 * Asks the server to delete a point, identified by its server id. The id is looked up from the
 * local id when the job is created. The job is saved as plain text "serverId online", and any
 * reply with data counts as done, with nothing changed locally.
 */
package app.jobs;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import app.points.db.SqlPointStore;

import org.json.JSONObject;

public class DeletePointRequest extends BaseRequest {
    public int pointId;

    public DeletePointRequest(Context context, int jobId, int pointId) {
        super(context, jobId);
        try {
            SqlPointStore store = new SqlPointStore(context);
            // The field holds the server id, not the local id passed in; if the lookup throws, the
            // field stays 0 and the request is still built.
            this.pointId = store.findServerId(pointId);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public String serialize() {
        return String.format(Locale.US, "%d %d", pointId, online);
    }

    @Override
    public void deserialize(String value) {
        // For example, "42 1" gives pointId 42 and online 1, while "42" alone gives online -1. A
        // non-numeric first token makes Scanner throw InputMismatchException.
        Scanner sc = new Scanner (value);
        pointId = sc.nextInt();
        if(sc.hasNext()) {
            this.online = sc.nextInt();
        }else {
            this.online= -1;
        }
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = new HashMap<>();

        params.put("module", "ZurichMobileV10");
        params.put("method", "DeletePoint");
        params.put("pointId", String.valueOf(pointId));
        params.put("isOnline", String.valueOf(online));
        addCommonParams(params, jobId);

        return params;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject js){
            return super.handleError(errorCode, js);
    }

    @Override
    public boolean handleData(JSONObject js) {

        return true;

    }
}
