/*
 * Keeps server-sent action records in the actions table of the shared connection. A sync handler
 * builds an ActionRecord from a job's JSON with fromJson, then add, update or remove writes it by
 * id, each with its own prepared statement.
 */
package app.points.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records sent by the server (sync actions AM, EM, DM): table {@code actions} (id, data), data being the
 * job's JSON as sent.
 */
public class ActionStore extends PointStore {

    public ActionStore(Context context) {
        super(context);
    }

    /**
     * MERGE with KEY(id) inserts a new row or overwrites the row of the same id, so a job sent
     * twice leaves one row.
     */
    public void add(ActionRecord record) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO actions (id, data) KEY(id) VALUES (?, ?)");
        statement.setInt(1, record.id);
        statement.setString(2, record.data);
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Unlike add, an id with no row changes nothing.
     */
    public void update(ActionRecord record) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("UPDATE actions SET data=? WHERE id=?");
        statement.setString(1, record.data);
        statement.setInt(2, record.id);
        statement.executeUpdate();
        statement.close();
    }

    public void remove(int id) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("DELETE FROM actions WHERE id=?");
        statement.setInt(1, id);
        statement.executeUpdate();
        statement.close();
    }

    public static class ActionRecord {
        public final int id;
        public final String data;

        public ActionRecord(int id, String data) {
            this.id = id;
            this.data = data;
        }

        /**
         * The id must be an int key or getInt throws; data keeps the whole object's text, id
         * included, so {"id":5,"x":1} gives id 5 and that same JSON.
         */
        public static ActionRecord fromJson(JSONObject data) throws JSONException {
            return new ActionRecord(data.getInt("id"), data.toString());
        }
    }
}
