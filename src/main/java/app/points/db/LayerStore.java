/*
 * Saves server-sent layers: a sync handler turns a job's JSON into a LayerRecord with fromJson,
 * insert writes it to the layers table by id, and bindCategory links the layer to a category in
 * layers_categories. Both writes merge on their key, so a repeated job overwrites rows rather than
 * adding them.
 */
package app.points.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layers sent by the server (sync actions ALC, DLC): table {@code layers} and the links of
 * {@code layers_categories} (layer_id, category_id).
 */
public class LayerStore extends PointStore {

    public LayerStore(Context context) {
        super(context);
    }

    /**
     * An existing id has every column overwritten, nulls included; isGamification is stored as 1
     * or 0, and table is quoted as an SQL keyword.
     */
    public void insert(LayerRecord layer) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO layers " +
                "(id, name, title, `table`, type, icon, alter_name, isgamification, flag) KEY(id) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        statement.setInt(1, layer.id);
        statement.setString(2, layer.name);
        statement.setString(3, layer.title);
        statement.setString(4, layer.table);
        statement.setString(5, layer.type);
        statement.setString(6, layer.icon);
        statement.setString(7, layer.alterName);
        statement.setInt(8, layer.isGamification ? 1 : 0);
        statement.setInt(9, layer.flag);
        statement.executeUpdate();
        statement.close();
    }

    /**
     * The key is the pair, so the same link sent twice stays one row, while one layer may link to
     * several categories.
     */
    public void bindCategory(int layerId, int categoryId) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO layers_categories (layer_id, category_id) " +
                "KEY(layer_id, category_id) VALUES (?, ?)");
        statement.setInt(1, layerId);
        statement.setInt(2, categoryId);
        statement.executeUpdate();
        statement.close();
    }

    public static class LayerRecord {
        public int id;
        public String name;
        public String title;
        public String table;
        public String type;
        public String icon;
        public String alterName;
        public boolean isGamification;
        public int flag;

        /**
         * Job data with the layer's columns; only id is required.
         */
        public static LayerRecord fromJson(JSONObject data) throws JSONException {
            LayerRecord layer = new LayerRecord();
            layer.id = data.getInt("id");
            layer.name = data.optString("name", null);
            // A missing title takes the name, so {"id":3,"name":"a"} gives title "a"; a missing
            // name leaves both null.
            layer.title = data.optString("title", layer.name);
            layer.table = data.optString("table", null);
            layer.type = data.optString("type", null);
            layer.icon = data.optString("icon", null);
            layer.alterName = data.optString("alter_name", null);
            // Only the number 1 counts as true, so 0, 2 or a missing key give false; a missing
            // flag becomes -1.
            layer.isGamification = data.optInt("isGamification", 0) == 1;
            layer.flag = data.optInt("flag", -1);
            return layer;
        }
    }
}
