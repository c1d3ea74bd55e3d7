/*
 * Keeps a short history of routes in a private SharedPreferences file. Each route is stored as
 * JSON under a key that is the time it was saved, in milliseconds. addRoute first deletes an
 * earlier entry that isSameRoute matches, so saving a repeated route moves it to the newest key.
 * getRoutes parses every entry, copies each key into storeId, sorts newest first and deletes from
 * storage everything past the first twenty. getRoute and removeRoute address a single entry by
 * that same key.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RouteCache {
    public final Context context;
    /**
     * Set by getInstance on its first call only; later calls return this object and ignore the
     * context they pass.
     */
    public static RouteCache instance;

    public static RouteCache getInstance(Context context) {
        if (instance == null) {
            instance = new RouteCache(context);
        }
        return instance;
    }

    public RouteCache(Context context) {
        this.context = context;
    }

    /**
     * Name of the preferences file that every method reads and writes, so all of them see the same
     * entries.
     */
    public String prefsName = "RouteCache";

    public boolean hasRoutes() {
        Map<String, ?> allItems = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        try {
            // Returns true as soon as a first entry exists, so any key counts, even one whose JSON
            // would fail to parse.
            for (Map.Entry<String, ?> entry : allItems.entrySet()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearRoutes() {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void addRoute(app.routing.model.RouteCache routeCache) {
        Map<String, ?> allItems = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : allItems.entrySet()) {
            try {
                // An entry that fails to parse is logged and skipped, so it is never treated as a
                // duplicate.
                app.routing.model.RouteCache routeCache0 = new app.routing.model.RouteCache().fromJson(entry.getValue().toString());
                if (routeCache.isSameRoute(routeCache0)) {
                    removeRoute(Long.parseLong(entry.getKey()));
                    // Stops after the first match, so only one earlier copy of the route is
                    // removed.
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // The key serves as both the storeId and the sort order that getRoutes uses.
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), routeCache.toJson().toString());
        editor.apply();
    }

    public void removeRoute(long storeId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.remove(String.valueOf(storeId));
        editor.apply();
    }

    public app.routing.model.RouteCache getRoute(long storeId) {
        Map<String, ?> allItems = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : allItems.entrySet()) {
            try {
                // A key that is not a number throws here; it is logged and the loop moves on to
                // the next entry.
                if (Long.parseLong(entry.getKey()) == storeId) {
                    return new app.routing.model.RouteCache().fromJson(entry.getValue().toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returned when no key equals storeId.
        return null;
    }

    public List<app.routing.model.RouteCache> getRoutes() {
        List<app.routing.model.RouteCache> routes = new ArrayList<>();
        Map<String, ?> allItems = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        try {
            for (Map.Entry<String, ?> entry : allItems.entrySet()) {
                try {
                    app.routing.model.RouteCache routeCache = new app.routing.model.RouteCache().fromJson(entry.getValue().toString());
                    // storeId is taken from the preferences key, not from the JSON, so removeRoute
                    // can later delete this exact entry.
                    routeCache.storeId = Long.parseLong(entry.getKey());
                    routes.add(routeCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Larger keys sort first, so newer saves lead; for keys 1500 and 1700, 1700 comes first.
        // The comparator never returns 0.
        Collections.sort(routes, (lhs, rhs) -> lhs.storeId > rhs.storeId ? -1 : 1);
        // Only the 20 newest routes are kept in storage
        for (int i = 20; i < routes.size(); i++) {
            // With 23 routes, the entries at indexes 20, 21 and 22 are deleted from storage, but
            // the returned list still holds all 23.
            removeRoute(routes.get(i).storeId);
        }
        return routes;
    }
}
