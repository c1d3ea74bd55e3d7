/*
 * Stores one JSON object per user id in the "WhereIs" preferences file, keyed by the id as a
 * decimal string. It also reads send timestamps kept in that same file. saveWhereIs removes any
 * existing entry for the id before writing the new one. getWhereIs returns null when nothing is
 * stored.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import app.map.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WhereIsCache {
    public final Context context;
    public static WhereIsCache instance;

    /**
     * Created on the first call only; the context passed on later calls is ignored.
     */
    public static WhereIsCache getInstance(Context context) {
        if (instance == null) {
            instance = new WhereIsCache(context);
        }
        return instance;
    }

    public WhereIsCache(Context context) {
        this.context = context;
    }

    public JSONObject getWhereIs(int userId) throws JSONException {
        SharedPreferences sp = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        String json = sp.getString(String.valueOf(userId), null);
        // Null and empty strings both give null; text that is stored but malformed raises
        // JSONException to the caller.
        if (StringUtils.isNotEmpty(json)) {
            return new JSONObject(json);
        }
        return null;
    }

    public final void removeWhereIs(int userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit();
        editor.remove(String.valueOf(userId));
        editor.apply();
    }

    public void saveWhereIs(int userId, JSONObject data) {
        Map<String, ?> allItems = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : allItems.entrySet()) {
            try {
                // Keys such as "send_all" are not integers, so Integer.valueOf throws; the
                // exception is logged and the key is skipped.
                if (Integer.valueOf(entry.getKey()) == userId) {
                    removeWhereIs(userId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        SharedPreferences.Editor editor = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit();
        editor.putString(String.valueOf(userId), data.toString());
        editor.apply();
    }

    public long getSendAllTime() {
        SharedPreferences sp = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        // Returns 0 when no time was ever recorded; this class only reads these timestamp keys and
        // never writes them.
        return sp.getLong("send_all", 0);
    }

    public long getSendTime(int userId) {
        SharedPreferences sp = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        return sp.getLong("send_" + userId, 0);
    }
}
