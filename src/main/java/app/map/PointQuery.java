/*
 * Finds the groups of nearby points on the map. It runs one spatial SQL query for up to 100 points
 * whose geometry meets a 750-unit buffer around the given position in SRID 3857. Each row is
 * copied into a GamePoint, storing player_id as kind, editor_id as level, is_transparent as
 * emphasized, is_validate as active and is_trap as clickable. A point's group is kept only when
 * neither its kind nor its level matches the current player and it is emphasized, not active and
 * not clickable. Groups keep the query order, and duplicates are kept.
 */
package app.map;

import android.content.Context;

import com.carto.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.ServiceFactory;
import transit.overlay.GamePoint;
import app.profile.UserProfile;

public class PointQuery {
    public static ArrayList<Integer> findNearbyPointIds(Context context, MapPos mapPos) {
        ArrayList<Integer> pointGroups = new ArrayList<>();
        try {
            Connection connection = ServiceFactory.getConnection(context);
            PreparedStatement preparedStatement = connection.prepareStatement
                    (" SELECT id, player_id, editor_id, is_transparent, is_validate, `group`, is_trap FROM points WHERE " +
                            "GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), 750) ORDER BY `IS_TRANSPARENT` DESC, `group` ASC LIMIT 100");

            // Locale.US makes the WKT always use '.' as the decimal separator, and %f writes six
            // decimals, so x=5712345.5 becomes "5712345.500000".
            preparedStatement.setString(1, String.format(Locale.US, "POINT (%f %f)", mapPos.getX(), mapPos.getY()));

            ResultSet resultSet = preparedStatement.executeQuery();
            List<GamePoint> points = new ArrayList<>();
            while (resultSet.next()) {
                GamePoint point = new GamePoint(resultSet.getInt("id"), null, null, null, null, null);
                point.setKind(resultSet.getInt("player_id"));
                point.setLevel(resultSet.getInt("editor_id"));
                point.setEmphasized(resultSet.getBoolean("is_transparent"));
                // is_validate values of 1 and -1 both count as active; any other value is
                // inactive.
                point.setActive(resultSet.getInt("is_validate") == 1 || resultSet.getInt("is_validate") == -1);
                point.setGroup(resultSet.getInt("group"));
                point.setClickable(resultSet.getInt("is_trap") == 1);
                points.add(point);
            }

            // All rows are read into memory before the results are closed, and the filter below
            // runs without a connection.
            resultSet.close();
            preparedStatement.close();
            connection.close();

            int currentId = UserProfile.getInstance(context).getPlayerId();
            for (GamePoint p : points) {
                // A point is dropped if either its player_id or its editor_id equals the current
                // player's id.
                if (p.getKind() != currentId && p.getLevel() != currentId) {
                    if (p.isEmphasized() && !p.isActive() && !p.isClickable())
                        pointGroups.add(p.getGroup());
                }
            }
        } catch (Exception ex) {
            // Any exception is printed, and whatever groups were collected up to that point are
            // returned, which is an empty list if the query itself failed.
            ex.printStackTrace();
        }
        return pointGroups;
    }
}
