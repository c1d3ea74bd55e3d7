/*
 * Inserts a layer into a LayerStore from a record built from the JSON payload; non-layer stores
 * are skipped and failures are printed and swallowed.
 */
package app.sync.layer;

import android.content.Context;

import app.points.db.LayerStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class LayerInsert extends JobHandler {

    public LayerInsert(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof LayerStore) {
                ((LayerStore) store).insert(LayerStore.LayerRecord.fromJson(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
