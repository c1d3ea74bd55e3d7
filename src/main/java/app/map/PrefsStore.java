/*
 * Stores small typed values in the app's default SharedPreferences under keys derived from a scope
 * and a name. getInstance creates the instance on first use, and the constructor assigns the
 * static preferences field, so all instances read and write one store. Each put commits
 * synchronously. Every key passes through buildKey, so values are reachable through these methods,
 * not by their plain names.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.location.CacheScope;

@SuppressLint("ApplySharedPref")
public class PrefsStore {

    public static SharedPreferences preferences;
    public static PrefsStore instance;

    /**
     * The application context is taken from whatever context is passed, so the preferences are not
     * tied to an activity.
     */
    public PrefsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public void putBoolean2(CacheScope cacheScope, String key,
                            boolean value) {
        preferences.edit()
                .putBoolean(buildKey(cacheScope, key), value).commit();
    }

    public void putInt2(CacheScope cacheScope, String key, int value) {
        preferences.edit().putInt(buildKey(cacheScope, key), value).commit();
    }

    public void putString2(CacheScope cacheScope, String key,
                           String value) {
        preferences.edit()
                .putString(buildKey(cacheScope, key), value).commit();
    }

    /**
     * Joins the scope's enum name and the key with an underscore, then hashes, so scope Map and
     * key k give hash("Map_k").
     */
    public final String buildKey(CacheScope cacheScope, String key) {
        return StringUtils.hash(cacheScope.name() + "_" + key);
    }

    public void putLong2(CacheScope cacheScope, String key, Long value) {
        preferences.edit()
                .putLong(buildKey(cacheScope, key), value).commit();
    }

    public boolean getBoolean(CacheScope cacheScope, String key, boolean defaultValue) {
        return preferences.getBoolean(buildKey(cacheScope, key),
                defaultValue);
    }

    public int getInt(CacheScope cacheScope, String key, int defaultValue) {
        return preferences.getInt(buildKey(cacheScope, key), defaultValue);
    }

    public String getString(CacheScope cacheScope, String key, String defaultValue) {
        return preferences.getString(buildKey(cacheScope, key),
                defaultValue);
    }

    public Long getLong(CacheScope cacheScope, String key, Long defaultValue) {
        return preferences.getLong(buildKey(cacheScope, key), defaultValue);
    }

    /**
     * Clears every entry in the default preferences, including ones not written through this
     * class.
     */
    public void clearAll() {
        preferences.edit().clear().commit();
    }
}
