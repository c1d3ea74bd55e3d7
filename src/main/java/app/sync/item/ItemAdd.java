/*
 * Adds an item to an ItemStore using a record built from the JSON payload; other stores are
 * ignored and any parse or store exception is printed, not thrown.
 */
package app.sync.item;

import android.content.Context;

import app.points.db.ItemStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class ItemAdd extends JobHandler {

    public ItemAdd(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof ItemStore) {
                ((ItemStore) store).add(ItemStore.ItemRecord.fromJson(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
