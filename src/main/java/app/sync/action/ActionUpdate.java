/*
 * Applies a synced action update: an ActionStore receives a record rebuilt from the whole JSON
 * payload, other stores are skipped, and exceptions such as a bad field are printed and swallowed.
 */
package app.sync.action;

import android.content.Context;

import app.points.db.ActionStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class ActionUpdate extends JobHandler {

    public ActionUpdate(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof ActionStore) {
                ((ActionStore) store).update(ActionStore.ActionRecord.fromJson(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
