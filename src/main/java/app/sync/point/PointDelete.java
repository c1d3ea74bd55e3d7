/*
 * Deletes a point whose server id arrives as "point_id", but only when the store is a
 * SqlPointStore. SQL errors are printed and swallowed, while JSON and IO exceptions propagate to
 * the caller.
 */
package app.sync.point;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import app.points.db.PointStore;
import app.points.db.SqlPointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PointDelete extends JobHandler {

    public PointDelete(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) throws IOException, JSONException {

        if (store instanceof SqlPointStore) {
            deletePoint(data, (SqlPointStore) store);
        }
    }

    public final void deletePoint(JSONObject data, SqlPointStore dbManager) throws IOException, JSONException {

        try {
            int id = data.getInt("point_id");
            // The id is matched against the server id, not the local row id.
            dbManager.deleteByServerId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
