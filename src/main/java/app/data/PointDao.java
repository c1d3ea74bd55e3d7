/*
 * Reads map points from a SQL database through connections taken from ServiceFactory. One method
 * returns the group values stored for a point id. The other runs a spatial query that pairs each
 * point with its title, icontype and iconcolor metadata in layer 20000, builds MapPoint objects
 * from the rows, and returns them in descending id order. Each call opens its own connection, and
 * errors are printed rather than thrown, so callers get an empty or partial list.
 */
package app.data;

import android.content.Context;

import app.routing.model.MapPoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class PointDao {

    /**
     * Collects every group value stored for pointId; an unknown id gives an empty list, and an
     * SQLException returns whatever was gathered so far.
     */
    public static ArrayList<Integer> getPointGroups(Context application, int pointId){
        ArrayList<Integer> groups = new ArrayList<>();
        try {
            Connection conn = ServiceFactory.getConnection(application);
            PreparedStatement pointStatement = conn.prepareStatement("SELECT `group` FROM points WHERE id=?");
            pointStatement.setInt(1,pointId);
            ResultSet groupRs = pointStatement.executeQuery();
            while (groupRs.next()){
                groups.add(groupRs.getInt(1));
            }
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return groups;
    }

    public static List<MapPoint> getAllPoints(Context application) {
        TreeMap<Integer, MapPoint> pointMap = new TreeMap<>();
        List<MapPoint> points = new ArrayList<>();

        try {
            Connection conn = ServiceFactory.getConnection(application);

            Statement stmt = conn.createStatement();
            // Inner joins drop any point lacking a title, icontype or iconcolor entry in layer
            // 20000, or whose layer id has no LAYERS row; GROUP BY point_id keeps one value per
            // field per point.
            ResultSet rs = stmt.executeQuery("         SELECT POINTS.ID as point_id,\n" +
                    "        st_x(points.geometry) as x,\n" +
                    "        st_y(points.geometry) as y,\n" +
                    "        p1.title,\n" +
                    "        icontype,\n" +
                    "        iconcolor\n" +
                    " FROM POINTS\n" +
                    "     JOIN\n" +
                    "     ( SELECT point_id,\n" +
                    "               VALUE as title\n" +
                    "        FROM metadata\n" +
                    "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                    "        WHERE METADATA_DIC.FIELDNAME ='title' AND LAYER_ID = 20000\n" +
                    "        GROUP BY point_id\n" +
                    "      ) AS p1  ON POINTS.ID = p1.POINT_ID\n" +
                    "     JOIN\n" +
                    "     ( SELECT point_id,\n" +
                    "               VALUE as icontype\n" +
                    "        FROM metadata\n" +
                    "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                    "        WHERE METADATA_DIC.FIELDNAME ='icontype' AND LAYER_ID = 20000\n" +
                    "        GROUP BY point_id\n" +
                    "      ) AS p2  ON POINTS.ID = p2.POINT_ID\n" +
                    "     JOIN\n" +
                    "     ( SELECT point_id,\n" +
                    "               VALUE as iconcolor\n" +
                    "        FROM metadata\n" +
                    "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                    "        WHERE METADATA_DIC.FIELDNAME ='iconcolor' AND LAYER_ID = 20000\n" +
                    "        GROUP BY point_id\n" +
                    "      ) AS p3  ON POINTS.ID = p3.POINT_ID\n" +
                    "      JOIN LAYERS ON POINTS.LAYER_ID = LAYERS.ID");

            while (rs.next()) {

                try {
                    // A row that MapPoint cannot build from is printed and skipped, so one bad row
                    // does not stop the others.
                    MapPoint point = new MapPoint(rs);
                    // Keying by POINT_ID means a repeated id keeps only the last row read.
                    pointMap.put(rs.getInt("POINT_ID"), point);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            points.addAll(pointMap.values());
            // TreeMap yields ids in ascending order, so reversing gives descending order, e.g. ids
            // 3, 7, 12 come back as 12, 7, 3.
            Collections.reverse(points);
            rs.close();
            stmt.close();
            conn.close();
        } catch (Exception e2) {
            // A failure before the copy into points leaves the list empty, so callers cannot tell
            // an error from no data.
            e2.printStackTrace();
        }

        return points;
    }

}
