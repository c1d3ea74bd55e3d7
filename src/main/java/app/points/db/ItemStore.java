/*
 * Stores server-sent item records in the items table by id, each built from a job's JSON with
 * fromJson and written or deleted with one statement on the shared connection.
 */
package app.points.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records sent by the server (sync actions AML, DML): table {@code items} (id, data), data being the
 * job's JSON as sent.
 */
public class ItemStore extends PointStore {

    public ItemStore(Context context) {
        super(context);
    }

    /**
     * MERGE keyed on id inserts, or replaces the data of an id already stored.
     */
    public void add(ItemRecord record) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO items (id, data) KEY(id) VALUES (?, ?)");
        statement.setInt(1, record.id);
        statement.setString(2, record.data);
        statement.executeUpdate();
        statement.close();
    }

    public void remove(int id) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("DELETE FROM items WHERE id=?");
        statement.setInt(1, id);
        statement.executeUpdate();
        statement.close();
    }

    public static class ItemRecord {
        public final int id;
        public final String data;

        public ItemRecord(int id, String data) {
            this.id = id;
            this.data = data;
        }

        /**
         * getInt throws when id is missing or not a number; data is the full JSON text, id
         * included.
         */
        public static ItemRecord fromJson(JSONObject data) throws JSONException {
            return new ItemRecord(data.getInt("id"), data.toString());
        }
    }
}
