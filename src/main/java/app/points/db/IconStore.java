package app.points.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Icons sent by the server (sync actions AL, EL, DL): table {@code icons} (id, name, url). The
 * image itself is saved as cacheDir/icons/&lt;name&gt;.png by the sync handlers; layers name their
 * icon in {@code layers.icon}.
 */
public class IconStore extends PointStore {

    public IconStore(Context context) {
        super(context);
    }

    public void insert(IconRecord icon) throws SQLException {
        // Upsert by id, so a repeated AL job overwrites name and url.
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO icons (id, name, url) KEY(id) VALUES (?, ?, ?)");
        statement.setInt(1, icon.getId());
        statement.setString(2, icon.getName());
        statement.setString(3, icon.getUrl());
        statement.executeUpdate();
        statement.close();
    }

    public void update(IconRecord icon) throws SQLException {
        // Matches no row when the id is unknown, and nothing is inserted then.
        PreparedStatement statement = getConnection().prepareStatement("UPDATE icons SET name=?, url=? WHERE id=?");
        statement.setString(1, icon.getName());
        statement.setString(2, icon.getUrl());
        statement.setInt(3, icon.getId());
        statement.executeUpdate();
        statement.close();
    }

    public void delete(int id) throws SQLException {
        // Only the icons row is removed; layers that name this icon are not touched here.
        PreparedStatement statement = getConnection().prepareStatement("DELETE FROM icons WHERE id=?");
        statement.setInt(1, id);
        statement.executeUpdate();
        statement.close();
    }

    public static class IconRecord {
        public final int id;
        public final String name;
        public final String url;

        public IconRecord(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }

        /**
         * Job data {id, name, url}; a missing or null url gives null.
         */
        public static IconRecord fromJson(JSONObject data) throws JSONException {
            // A missing id or name throws JSONException.
            return new IconRecord(data.getInt("id"), data.getString("name"),
                    data.isNull("url") ? null : data.getString("url"));
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
