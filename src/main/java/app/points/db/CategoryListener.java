/*
 * Writes layer categories to the category table of the shared connection by id: add inserts or
 * overwrites, update changes an existing row, and remove deletes it.
 */
package app.points.db;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Store of the layer categories (sync actions AC, EC, DC): table {@code category}
 * (id, name, `order`, is_main).
 */
public class CategoryListener extends PointStore {

    public CategoryListener(Context context) {
        super(context);
    }

    /**
     * MERGE keyed on id makes a repeated add replace the earlier row; order is quoted because it
     * is an SQL keyword, and isMain is stored as 1 or 0.
     */
    public void add(int id, String title, int order, boolean isMain) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("MERGE INTO category (id, name, `order`, is_main) KEY(id) VALUES (?, ?, ?, ?)");
        statement.setInt(1, id);
        statement.setString(2, title);
        statement.setInt(3, order);
        statement.setInt(4, isMain ? 1 : 0);
        statement.executeUpdate();
        statement.close();
    }

    /**
     * An id without a row is left as is; nothing is inserted.
     */
    public void update(int id, String title, int order, boolean isMain) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("UPDATE category SET name=?, `order`=?, is_main=? WHERE id=?");
        statement.setString(1, title);
        statement.setInt(2, order);
        statement.setInt(3, isMain ? 1 : 0);
        statement.setInt(4, id);
        statement.executeUpdate();
        statement.close();
    }

    public void remove(int id) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("DELETE FROM category WHERE id=?");
        statement.setInt(1, id);
        statement.executeUpdate();
        statement.close();
    }
}
