/*
 * Removes an action by the payload's integer "id" when the store is an ActionStore; other store
 * types are ignored and a missing or non-numeric id is only printed.
 */
package app.sync.action;

import android.content.Context;

import app.points.db.ActionStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class ActionRemove extends JobHandler {

    public ActionRemove(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof ActionStore) {
                ((ActionStore) store).remove(data.getInt("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
