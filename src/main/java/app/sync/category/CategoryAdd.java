/*
 * Adds a category to any store implementing CategoryListener, passing id, title, order and isMain
 * from the payload; a missing or mistyped field throws inside the try, so nothing is added and the
 * error is only printed.
 */
package app.sync.category;

import android.content.Context;

import app.points.db.CategoryListener;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class CategoryAdd extends JobHandler {

    public CategoryAdd(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof CategoryListener) {
                ((CategoryListener) store).add(data.getInt("id"), data.getString("title"), data.getInt("order"), data.getBoolean("isMain"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
