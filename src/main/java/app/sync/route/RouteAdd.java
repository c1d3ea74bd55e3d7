/*
 * Adds a route to a RouteStore using a record built from the JSON payload; other stores are
 * skipped and any parse or store exception is printed, not thrown.
 */
package app.sync.route;

import android.content.Context;

import app.points.db.PointStore;
import app.points.db.RouteStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class RouteAdd extends JobHandler {

    public RouteAdd(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof RouteStore) {
                ((RouteStore) store).add(RouteStore.RouteRecord.fromJson(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
