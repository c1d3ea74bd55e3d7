/*
 * Applies a synced action add: when the store is an ActionStore, a record is built from the JSON
 * payload and added, and any failure is printed and swallowed, never rethrown.
 */
package app.sync.action;

import android.content.Context;

import app.points.db.ActionStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class ActionAdd extends JobHandler {

    public ActionAdd(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof ActionStore) {
                ((ActionStore) store).add(ActionStore.ActionRecord.fromJson(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "exec: " + data;
        }
    }
}
