/*
 * Stores server-sent route records in the routes table by id: fromJson builds a record from a
 * job's JSON, add writes it and remove deletes it, each with its own statement on the shared
 * connection.
 */
package app.points.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records sent by the server (sync actions AMS, DMS): table {@code routes} (id, data), data being the
 * job's JSON as sent.
 */
public class RouteStore extends PointStore {

    public RouteStore(Context context) {
        super(context);
    }

    /**
     * MERGE keyed on id inserts a new row or replaces the data of the same id, so a resent job
     * keeps one row.
     */
    public void add(RouteRecord record) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO routes (id, data) KEY(id) VALUES (?, ?)");
        statement.setInt(1, record.id);
        statement.setString(2, record.data);
        statement.executeUpdate();
        statement.close();
    }

    public void remove(int id) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("DELETE FROM routes WHERE id=?");
        statement.setInt(1, id);
        statement.executeUpdate();
        statement.close();
    }

    public static class RouteRecord {
        public final int id;
        public final String data;

        public RouteRecord(int id, String data) {
            this.id = id;
            this.data = data;
        }

        /**
         * getInt throws when id is missing; data keeps the whole JSON text, id included.
         */
        public static RouteRecord fromJson(JSONObject data) throws JSONException {
            return new RouteRecord(data.getInt("id"), data.toString());
        }
    }
}
