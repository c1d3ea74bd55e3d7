/*
 * Holds one map point read from a JDBC row: its x and y coordinates, title, and icon type and
 * colour, with plain getters and setters.
 */
package app.routing.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MapPoint {
    public String iconColor;
    public String title;
    public String iconType;
    public double x;
    public double y;


    /**
     * Reads columns by name, so a renamed column throws SQLException. An SQL NULL in x or y reads
     * as 0 through getDouble.
     */
    public MapPoint(ResultSet rs) throws SQLException {
        setX(rs.getDouble("x"));
        setY(rs.getDouble("y"));
        setIconType(rs.getString("icontype"));
        setIconColor(rs.getString("iconcolor"));
        setTitle(rs.getString("title"));
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
