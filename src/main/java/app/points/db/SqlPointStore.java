package app.points.db;

import android.content.Context;

import com.carto.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.search2.PointIndexer;

/**
 * Local game points: rows of {@code points} (geometry in EPSG:3857) with their {@code metadata}
 * values, kept in step with the search index. Local ids are the store's own; server ids are
 * stored in {@code server_id} (0 until the server accepts the point).
 */
public class SqlPointStore extends PointStore {

    public SqlPointStore(Context context) {
        super(context);
    }

    /**
     * Saves a point and its metadata and returns its local id. A point whose server id is already
     * stored is updated in place; any other point is inserted under a new local id.
     * {@code transparent} marks a point that still awaits validation (sync action AT and the
     * user's own new points).
     */
    public int savePoint(MapPos pos, int layerId, boolean transparent, int playerId, String playerName,
                         int serverId, int version, int editorId, String editorName, int groupId,
                         Map<Integer, String> metadata, boolean isTrap) throws SQLException {
        Connection conn = getConnection();
        int id;
        // The server-id lookup, the MAX+1 id and the insert must not interleave with another save,
        // or two saves could take the same local id or store one server point twice. Reindexing
        // stays outside the lock.
        synchronized (SqlPointStore.class) {
            // A server id of 0 or less always inserts, so unaccepted points never overwrite each
            // other.
            id = serverId > 0 ? findIdByServerId(serverId) : 0;
            PreparedStatement statement;
            if (id > 0) {
                statement = conn.prepareStatement("UPDATE points SET layer_id=?, GEOMETRY=ST_GeomFromText(?, 3857), " +
                        "is_trap=?, `group`=?, version=?, player_id=?, player_name=?, editor_id=?, editor_name=?, " +
                        "is_transparent=? WHERE id=?");
            } else {
                // One above the highest id, 1 for an empty table; deleting the top row frees its
                // id again (delete 7 of 1..7 and the next point gets 7).
                id = nextId(conn);
                statement = conn.prepareStatement("INSERT INTO points (layer_id, GEOMETRY, is_trap, `group`, version, " +
                        "player_id, player_name, editor_id, editor_name, is_transparent, id, server_id) " +
                        "VALUES (?, ST_GeomFromText(?, 3857), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // Only an insert sets server_id; an update keeps the stored one.
                statement.setInt(12, serverId);
            }
            statement.setInt(1, layerId);
            statement.setString(2, toWkt(pos));
            statement.setInt(3, isTrap ? 1 : 0);
            statement.setInt(4, groupId);
            statement.setInt(5, version);
            statement.setInt(6, playerId);
            statement.setString(7, playerName);
            statement.setInt(8, editorId);
            statement.setString(9, editorName);
            statement.setInt(10, transparent ? 1 : 0);
            // Placeholder 11 is the id in both statements (the WHERE of the update, the id column
            // of the insert), so both column lists must keep this order.
            statement.setInt(11, id);
            statement.executeUpdate();
            statement.close();

            // The old metadata is always dropped; a null or empty map leaves the point with none.
            replaceMetadata(conn, id, metadata);
        }
        reindex(conn, id);
        return id;
    }

    /**
     * Moves a point and, when metadata is given, replaces its metadata; returns the local id.
     */
    public int refreshPoint(int pointId, MapPos pos, Map<Integer, String> metadata) throws SQLException {
        Connection conn = getConnection();
        synchronized (SqlPointStore.class) {
            PreparedStatement statement = conn.prepareStatement("UPDATE points SET GEOMETRY=ST_GeomFromText(?, 3857) WHERE id=?");
            statement.setString(1, toWkt(pos));
            statement.setInt(2, pointId);
            statement.executeUpdate();
            statement.close();
            // Null keeps the stored metadata, while an empty map clears it.
            if (metadata != null) {
                replaceMetadata(conn, pointId, metadata);
            }
        }
        reindex(conn, pointId);
        return pointId;
    }

    /**
     * Sets is_validate: 1 validated, -1 not known.
     */
    public void setPointValidated(int pointId, int value) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("UPDATE points SET is_validate=? WHERE id=?");
        statement.setInt(1, value);
        statement.setInt(2, pointId);
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Metadata of a point keyed by dictionary id.
     */
    public Map<Integer, String> loadMetadata(int pointId) throws SQLException {
        Map<Integer, String> values = new HashMap<>();
        PreparedStatement statement = getConnection().prepareStatement("SELECT dic_id, value FROM metadata WHERE point_id=?");
        statement.setInt(1, pointId);
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            values.put(rs.getInt(1), rs.getString(2));
        }
        rs.close();
        statement.close();
        return values;
    }

    public void deletePoint(int pointId) throws SQLException {
        Connection conn = getConnection();
        PreparedStatement statement = conn.prepareStatement("DELETE FROM metadata WHERE point_id=?");
        statement.setInt(1, pointId);
        statement.executeUpdate();
        statement.close();
        statement = conn.prepareStatement("DELETE FROM points WHERE id=?");
        statement.setInt(1, pointId);
        statement.executeUpdate();
        statement.close();
        // The rows are gone before the index is touched; an index failure is only printed.
        try {
            new PointIndexer(context, conn).deleteFromIndex(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteByServerId(int serverId) throws SQLException {
        int id = findIdByServerId(serverId);
        if (id > 0) {
            deletePoint(id);
        }
    }

    /**
     * Server id of a local point; 0 when the point is unknown or not yet accepted by the server.
     */
    public int findServerId(int pointId) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("SELECT server_id FROM points WHERE id=?");
        statement.setInt(1, pointId);
        return readInt(statement);
    }

    /**
     * Local id of the point with this server id; 0 when there is none.
     */
    public int findIdByServerId(int serverId) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement("SELECT id FROM points WHERE server_id=?");
        statement.setInt(1, serverId);
        return readInt(statement);
    }

    /**
     * Closes the statement; no row, or an SQL NULL, gives 0.
     */
    private static int readInt(PreparedStatement statement) throws SQLException {
        ResultSet rs = statement.executeQuery();
        int value = rs.next() ? rs.getInt(1) : 0;
        rs.close();
        statement.close();
        return value;
    }

    private static int nextId(Connection conn) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("SELECT COALESCE(MAX(id), 0) + 1 FROM points");
        return readInt(statement);
    }

    private static void replaceMetadata(Connection conn, int pointId, Map<Integer, String> metadata) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("DELETE FROM metadata WHERE point_id=?");
        statement.setInt(1, pointId);
        statement.executeUpdate();
        statement.close();
        if (metadata == null || metadata.isEmpty()) {
            return;
        }
        // One statement is reused for every entry.
        statement = conn.prepareStatement("INSERT INTO metadata (point_id, dic_id, value) VALUES (?, ?, ?)");
        for (Map.Entry<Integer, String> entry : metadata.entrySet()) {
            statement.setInt(1, pointId);
            statement.setInt(2, entry.getKey());
            statement.setString(3, entry.getValue());
            statement.executeUpdate();
        }
        statement.close();
    }

    /**
     * The search index follows the table; an indexing failure (e.g. a trap point, which is never
     * indexed) leaves the saved row as it is.
     */
    private void reindex(Connection conn, int pointId) {
        try {
            PointIndexer indexer = new PointIndexer(context, conn);
            // Deleting first keeps a point from being indexed twice; if indexPoint fails, the
            // point stays out of the index.
            indexer.deleteFromIndex(pointId);
            indexer.indexPoint(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String toWkt(MapPos pos) {
        // Locale.US keeps the decimal point WKT needs where other locales would write a comma; %f
        // gives six decimals, e.g. POINT(5712345.123456 4234567.500000).
        return String.format(Locale.US, "POINT(%f %f)", pos.getX(), pos.getY());
    }
}
