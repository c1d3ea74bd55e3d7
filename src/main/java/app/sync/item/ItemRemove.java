/*
 * Removes an item by the payload's integer "id" when the store is an ItemStore; any other store is
 * skipped and errors are printed rather than thrown.
 */
package app.sync.item;

import android.content.Context;

import app.points.db.ItemStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class ItemRemove extends JobHandler {

    public ItemRemove(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof ItemStore) {
                ((ItemStore) store).remove(data.getInt("id"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
