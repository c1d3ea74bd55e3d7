/*
 * Updates a category on a CategoryListener store from the same four fields CategoryAdd reads: id,
 * title, order and isMain. All four are read before the call, so one bad field aborts the whole
 * update and is only printed.
 */
package app.sync.category;

import android.content.Context;

import app.points.db.CategoryListener;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class CategoryUpdate extends JobHandler {

    public CategoryUpdate(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof CategoryListener) {
                ((CategoryListener) store).update(data.getInt("id"), data.getString("title"), data.getInt("order"), data.getBoolean("isMain"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
