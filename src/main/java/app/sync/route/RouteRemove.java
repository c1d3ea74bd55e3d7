/*
 * Removes a route by the payload's integer "id" when the store is a RouteStore; other stores are
 * ignored and errors are printed rather than thrown.
 */
package app.sync.route;

import android.content.Context;

import app.points.db.PointStore;
import app.points.db.RouteStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class RouteRemove extends JobHandler {

    public RouteRemove(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof RouteStore) {
                ((RouteStore) store).remove(data.getInt("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
