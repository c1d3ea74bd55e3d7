/*
 * Saves a synced point exactly as PointSync does but with fromSync false, which the store receives
 * and which skips the validation counter.
 */
package app.sync.point;

import android.content.Context;

import java.io.IOException;

import app.points.db.PointStore;
import app.points.db.SqlPointStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PointSyncSilent extends PointSync {

    public PointSyncSilent(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) throws IOException, JSONException {

        if (store instanceof SqlPointStore) {
            savePoint(data, false, (SqlPointStore) store);
        }
    }

}
