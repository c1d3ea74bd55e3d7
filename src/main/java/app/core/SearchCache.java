package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import app.data.ServiceFactory;
import app.routing.model.PointCache;

import org.json.JSONException;

/**
 * Local cache for recent place searches.
 *
 * <p>Stores recent search entries in the {@code "SearchCache"}
 * SharedPreferences file. Each entry is a JSON representation of a
 * {@link PointCache} keyed by the time it was saved. On retrieval, the
 * cache performs database validation:</p>
 *
 * <ul>
 *   <li>Road entries ({@code isRoad()}) — checked against {@code roads} table</li>
 *   <li>Point entries ({@code !isRoad()}) — checked against {@code points} table</li>
 *   <li>Entries with a negative ID and bus line / station entries — always retained</li>
 * </ul>
 *
 * <p>Entries no longer found in the database are removed during load.
 * Sorted by timestamp descending; entries beyond the latest 20 are removed
 * from storage.</p>
 *
 * <p>Singleton accessed via {@link #getInstance(Context)}.</p>
 */
public class SearchCache {

    /**
     * The first context passed is kept for the life of the process; later getInstance calls ignore
     * their context.
     */
    public static SearchCache instance = null;
    public final Context appContext;

    /**
     * Get the SearchCache instance for the given context.
     * @param context the instance context (usually the Activity context)
     * @return the SearchCache instance
     */
    public static SearchCache getInstance(Context context) {
        if (instance == null) instance = new SearchCache(context);
        return instance;
    }

    /**
     * Clear all saved search entries.
     */
    public void clearCache(){
        SharedPreferences prefs = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Check if a road with the given elementId exists in the database.
     *
     * @param elementId ID of the searching item, also used as RoadId in database
     * @param connection open database connection
     * @return true if the road exists in the database, false otherwise
     */
    public final boolean roadExists(int elementId, Connection connection) throws SQLException {
        PreparedStatement roadStmt = connection.prepareStatement("SELECT id FROM roads WHERE id=?");
        roadStmt.setInt(1, elementId);
        ResultSet results = roadStmt.executeQuery();
        return results.next();
    }

    /**
     * Check if a point with the given elementId exists in the database.
     *
     * @param elementId ID of the searching item, also used as PointId in database
     * @param connection open database connection
     * @return true if the point exists in the database, false otherwise
     */
    public final boolean pointExists(int elementId, Connection connection) throws SQLException {
        PreparedStatement roadStmt = connection.prepareStatement("SELECT id FROM points WHERE id=?");
        roadStmt.setInt(1, elementId);
        ResultSet results = roadStmt.executeQuery();
        return results.next();
    }

    /**
     * Remove specified search/location entry from cache.
     *
     * @param storageId storage key of the item to remove, as a long
     */
    public final void removeSearch(long storageId) {
        SharedPreferences prefs = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keys are millisecond timestamps written as strings.
        editor.remove(String.valueOf(storageId));
        editor.apply();
    }

    /**
     * @param context the instance context (usually the Activity context)
     */
    public SearchCache(Context context) {
        appContext = context;
    }

    /**
     * Add the given item to the search history cache, removing the first
     * existing entry with the same item ID first.
     *
     * @param cacheItem the item to add
     * @throws JSONException if the item cannot be serialized to JSON
     */
    public void saveSearch(PointCache cacheItem) throws JSONException {
        SharedPreferences prefs = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        Map<String,?> keys = prefs.getAll();

        // Only the first entry with the same id is removed; any further duplicates stay. Entries
        // that fail to parse are skipped.
        for (Map.Entry<String,?> entry : keys.entrySet()) {
            try {
                PointCache p = new PointCache();
                int id = p.parseJson(entry.getValue().toString()).getId();
                if (id == cacheItem.getId()) {
                    // The removal is applied through its own editor before the new entry is
                    // written.
                    removeSearch(Long.parseLong(entry.getKey()));
                    break;
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        prefs = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The save time in milliseconds is both the key and the sort order. Two saves in the same
        // millisecond share a key, and the later one overwrites the earlier.
        String key = String.valueOf(Calendar.getInstance().getTimeInMillis());
        editor.putString(key, cacheItem.toJson());
        editor.apply();
    }

    /**
     * Load all cached search items from the cache, sorted by timestamp
     * (most recent first). Entries beyond the 20 most recent are removed
     * from storage. Invalid entries (missing from database) are removed.
     *
     * @return list of cached items sorted most-recent first
     */
    public ArrayList<PointCache> getCachedSearches(){
        ArrayList<PointCache> items = new ArrayList<>();
        SharedPreferences prefs = appContext.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        Map<String,?> keys = prefs.getAll();
        try {
            Connection connection = ServiceFactory.getConnection(appContext);
            for (Map.Entry<String,?> entry : keys.entrySet()) {
                try {
                    PointCache item = new PointCache().parseJson(entry.getValue().toString());
                    // storageId carries the key, so the entry can be removed later.
                    item.setStorageId(Long.parseLong(entry.getKey()));

                    // Negative ids and bus line or station entries are kept without a lookup.
                    // Other entries must still exist in roads or points, or they are deleted.
                    // Entries that fail to parse are skipped but left in storage.
                    if (item.getId() < 0 ||
                            (item.isRoad() && roadExists(item.getId(), connection)) ||
                            (!item.isRoad() && pointExists(item.getId(), connection)) ||
                            item.isBusLine() ||
                            item.isBusStation()) items.add(item);
                    else removeSearch(item.getStorageId());
                } catch (Exception e) { e.printStackTrace(); }
            }
            connection.close();
        } catch (Exception e) { e.printStackTrace(); }

        // Sort in descending order (newest first)
        Collections.sort(items, (object1, object2) -> (object1.getStorageId() > object2.getStorageId()) ? -1 : 1);
        // Remove older items if more than 20 items are stored
        for (int i = 20; i < items.size(); i++) {
            // Entries past the newest 20 are deleted from storage but still returned by this call.
            // For example, with 23 entries, indices 20 to 22 are deleted and all 23 are returned.
            removeSearch(items.get(i).getStorageId());
        }
        return items;
    }
}
