/*
 * Links a layer to a category in a LayerStore using the payload's layer_id and category_id; both
 * must be integers, otherwise the bind is skipped and the exception printed.
 */
package app.sync.layer;

import android.content.Context;

import app.points.db.LayerStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class LayerCategoryBind extends JobHandler {

    public LayerCategoryBind(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof LayerStore) {
                ((LayerStore) store).bindCategory(data.getInt("layer_id"), data.getInt("category_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
