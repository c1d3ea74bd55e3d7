/*
 * Deletes an icon row by the payload's integer "id" when the store is an IconStore; only the store
 * is touched, not the cached image, and failures are printed rather than thrown.
 */
package app.sync.icon;

import android.content.Context;

import app.points.db.IconStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class IconDelete extends JobHandler {

    public IconDelete(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {


        try {
            if (store instanceof IconStore) {
                ((IconStore) store).delete(data.getInt("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
