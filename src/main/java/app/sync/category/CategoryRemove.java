/*
 * Removes a category by the payload's integer "id" when the store implements CategoryListener;
 * other stores are left untouched and a bad id is caught and printed.
 */
package app.sync.category;

import android.content.Context;

import app.points.db.CategoryListener;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class CategoryRemove extends JobHandler {

    public CategoryRemove(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof CategoryListener) {
                ((CategoryListener) store).remove(data.getInt("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
