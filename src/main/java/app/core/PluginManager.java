package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.map.FileUtils;
import app.map.StringUtils;
import app.network.HttpClient;

import org.zenvevex.neshan.tools.plugins.data.PluginItem;

/**
 * Manages the state of map plugins (e.g., Bus, Car, Navigator).
 *
 * <h3>Plugin Discovery</h3>
 * <ul>
 *   <li>Downloading the plugin list from the server (via {@link #downloadPluginList})</li>
 *   <li>Parsing plugin metadata from cached/local JSON files</li>
 *   <li>Filtering plugins by their {@code maxVersionCode}</li>
 * </ul>
 *
 * <h3>Plugin State Management</h3>
 * <ul>
 *   <li>Tracking which plugins are enabled ({@link #isPluginActive})</li>
 *   <li>Persisting plugin versions in {@link SharedPreferences}</li>
 *   <li>Storing a global cancellation flag</li>
 * </ul>
 *
 * <h3>Plugin Lookup</h3>
 * <ul>
 *   <li>{@link #isBusOrCarActive} — checks if Bus or Car plugin is active</li>
 *   <li>{@link #hasPlugin} — checks plugin existence in the plugin list</li>
 *   <li>{@link #findPlugin} — retrieves a plugin's full metadata</li>
 * </ul>
 *
 * <p>All methods are static.</p>
 *
 * @see PluginItem
 */
public class PluginManager {
    /** Shared preferences name for plugin state persistence. */
    public static String PREFS_NAME = "PLUGINS";

    /** Cached JSON filename for the plugin list. */
    public static String PLUGINS_FILE_NAME = "plugins.json";

    /** Tag identifier for the Bus plugin. */
    public static String BUS_TAG = "bus";

    /** Tag identifier for the Car plugin. */
    public static String CAR_TAG = "car";

    /** Tag identifier for the Navigator plugin. */
    public static String NAVIGATOR_TAG = "navigator";

    /**
     * Marks a plugin as active and stores its version in {@link SharedPreferences}.
     *
     * @param context application context.
     * @param tag     plugin tag identifier.
     * @param version version code to persist.
     */
    public static void savePluginVersion(Context context, String tag, int version){
        // Saving a version always marks the plugin active as well. The two values are written by
        // separate apply calls.
        setPluginActive(context, tag, true);

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The version is kept under tag + "_VERSION", for example "bus_VERSION", while the active
        // flag uses the bare tag.
        editor.putInt(tag + "_VERSION", version);
        editor.apply();
    }

    /**
     * Returns the persisted version of a plugin.
     *
     * @param context application context.
     * @param tag     plugin tag identifier.
     * @return the stored version code, or -1 if not found or tag is empty.
     */
    public static int getPluginVersion(Context context, String tag){
        // A null or empty tag returns -1, the same value as a version that was never saved.
        if (!StringUtils.isNotEmpty(tag)) return -1;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(tag + "_VERSION", -1);
    }

    /**
     * Loads the plugin list from cache (or local fallback) and filters it
     * by the app version code.
     *
     * <h3>Load Order</h3>
     * <ol>
     *   <li>Cached file (downloaded from server)</li>
     *   <li>Local {@code plugins.json}</li>
     * </ol>
     *
     * <h3>Version Filter</h3>
     * Plugins with {@code maxVersionCode} set to something other than {@code -1}
     * are only included if the app version code (12009) is less than or equal
     * to the {@code maxVersionCode}.
     *
     * @param context application context.
     * @return filtered list of {@link PluginItem}, or {@code null} if no data
     *         is available.
     */
    public static List<PluginItem> getPluginList(Context context){
        // The cache written by downloadPluginList takes precedence. The bundled asset is read only
        // when the cache is missing or empty.
        String jsonString = FileUtils.readCacheFile(context, PLUGINS_FILE_NAME);
        if (!StringUtils.isNotEmpty(jsonString)) {
            // read plugins from local plugins.json
            jsonString = StringUtils.readAssetText(context, PLUGINS_FILE_NAME);
        }

        List<PluginItem> copyList = null;
        ArrayList<PluginItem> originalList = null;

        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                // Any parse failure, including a JSON null that makes the loop throw, is caught
                // and leaves the list null.
                originalList = new Gson().fromJson(jsonString, new TypeToken<ArrayList<PluginItem>>(){}.getType());
                // set plugin-status [active] if have
                for (PluginItem item : originalList) {
                    // Active status comes from SharedPreferences, not from the JSON.
                    if (isPluginActive(context, item.tag)) item.status = PluginItem.PluginStatus.Active;
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        if (originalList != null) {
            copyList = new ArrayList<>();
            for (PluginItem item : originalList) {
                // 12009 is the app version code. For example, maxVersionCode 12000 is excluded,
                // 12009 is kept, and -1 means no limit.
                if (item.maxVersionCode == -1 || 12009 <= item.maxVersionCode)
                    copyList.add(item);
            }
        }

        // Returns null when neither source yields a list; the result can also be an empty list.
        return copyList;
    }


    /**
     * Checks whether the given plugin is currently enabled.
     *
     * @param context   application context.
     * @param tagPlugin plugin tag identifier.
     * @return {@code true} if the plugin boolean flag is {@code true} in SharedPreferences.
     */
    public static boolean isPluginActive(Context context, String tagPlugin){
        if (!StringUtils.isNotEmpty(tagPlugin)){
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An unknown tag reads as inactive.
        return prefs.getBoolean(tagPlugin, false);
    }

    /**
     * Checks whether a plugin with the given tag exists in the plugin list.
     *
     * <p>Performs a case-insensitive comparison of {@code tag} fields.</p>
     *
     * @param context   application context.
     * @param tagPlugin plugin tag to search for.
     * @return {@code true} if the plugin is present in the list.
     */
    public static boolean hasPlugin(Context context, String tagPlugin){
        List<PluginItem> list = getPluginList(context);
        if (list == null) return false;
        for (PluginItem item : list) {
            // Every listed item must have a non-null tag here, unlike findPlugin, which skips
            // empty tags.
            if (item.tag.equalsIgnoreCase(tagPlugin)) { return true; } // this plugin is exist in list
        }

        return false;
    }

    /**
     * Determines whether the Bus or Car plugin is active.
     *
     * @param context application context.
     * @return {@code true} if either the Bus or Car plugin is active.
     */
    public static boolean isBusOrCarActive(Context context){
        // The bus flag is checked first; the car flag is read only if bus is inactive.
        return isPluginActive(context, BUS_TAG) || isPluginActive(context, CAR_TAG);
    }

    /**
     * Resets the global plugin cancellation flag.
     *
     * @param context application context.
     */
    public static void clearCancelFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cancel", false);
        editor.apply();
    }

    /**
     * Deactivates a plugin and resets its version to -1.
     *
     * @param context   application context.
     * @param tagPlugin plugin tag to reset.
     */
    public static void resetPluginVersion(Context context, String tagPlugin){
        setPluginActive(context, tagPlugin, false);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // -1 matches the not-found value of getPluginVersion.
        editor.putInt(tagPlugin + "_VERSION", -1);
        editor.apply();
    }


    /**
     * Checks whether the global plugin cancellation flag is set.
     *
     * @param context application context.
     * @return {@code true} if the cancellation flag is set.
     */
    public static boolean isCancelled(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("cancel", false);
    }

    /**
     * Sets the active state of a plugin (enable/disable).
     *
     * @param context   application context.
     * @param tagPlugin plugin tag identifier.
     * @param activeStatus {@code true} to enable, {@code false} to disable.
     */
    public static void setPluginActive(Context context, String tagPlugin, boolean activeStatus){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tagPlugin, activeStatus);
        editor.apply();
    }

    /**
     * Sets the global plugin cancellation flag.
     *
     * @param context application context.
     */
    public static void setCancelFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cancel", true);
        editor.apply();
    }

    /**
     * Asynchronously downloads the plugin list from the server and writes it
     * to a local JSON cache file.
     *
     * <p>On success, posts {@code getPluginListSucceeded} (if not null).
     * Errors while writing the file are swallowed; no error callback is passed.</p>
     *
     * @param context                  application context.
     * @param getPluginListSucceeded   optional callback invoked on success. Can be null.
     */
    public static void downloadPluginList(Context context, Runnable getPluginListSucceeded) {
        // The request is started from a new thread, so this method returns at once.
        Thread requestThread = new Thread(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("module", "ZurichMobileV10");
            params.put("method", "getPlugin");

            HttpClient.requestStream(HttpClient.HttpMethod.GET, "https://api.service-host.example/", params, (InputStream inStream) -> {
                try {
                    File myPath = new File(context.getCacheDir(), PLUGINS_FILE_NAME);
                    // The old cache is deleted so the new download replaces it entirely.
                    if (myPath.exists()) myPath.delete();

                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myPath), "UTF-8"));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "utf8"), 8192);

                    String inputLine;
                    // readLine drops line breaks, so lines are joined without them; JSON stays
                    // valid because newlines there are only whitespace.
                    while ((inputLine = reader.readLine()) != null) {
                        bw.write(inputLine);
                    }
                    bw.close();

                    if (getPluginListSucceeded != null) {
                        // The Handler is bound to the main Looper, so the callback runs on the
                        // main thread.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(getPluginListSucceeded);
                    }

                } catch (Exception ex) { String dd = " Download error ==> " + ex.toString();
                }
            }, null);
        });
        requestThread.start();
    }

    /**
     * Searches the plugin list for a plugin matching the given tag and returns
     * its full metadata.
     *
     * @param context   application context.
     * @param tagPlugin plugin tag identifier to search for.
     * @return the matching {@link PluginItem}, or {@code null} if not found
     *         or the list is unavailable.
     */
    public static PluginItem findPlugin(Context context, String tagPlugin){
        // An empty tag returns null without loading the list.
        if (!StringUtils.isNotEmpty(tagPlugin)) return null;

        List<PluginItem> list = getPluginList(context);
        if (list == null) return null;
        for (PluginItem item : list) {
            // List entries with an empty tag are skipped.
            if (StringUtils.isNotEmpty(item.tag) && StringUtils.isNotEmpty(tagPlugin)) {
                if (item.tag.equalsIgnoreCase(tagPlugin)) return item; // this plugin is exist in list
            }
        }
        return null;
    }

}
