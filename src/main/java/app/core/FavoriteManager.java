/*
 * Keeps favorite points in the "FAVORITE" SharedPreferences file. Each entry's key is the point id
 * as a string, and its value is "type/x/y". A point counts as a favorite when its key holds a
 * non-empty value. Adding and removing also switch the given button's top icon, tint it and show a
 * toast. getFavorites parses every entry back into a GamePoint.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.Toast;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.Map;

import transit.overlay.GamePoint;

import org.zenvevex.neshan.traffic.tehran.R;

public class FavoriteManager {

    /**
     * An existing entry for the same id is overwritten.
     */
    public static void addFavorite(Context context, GamePoint point, Button button) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).edit();
        // Stored under the point id as "type/x/y"
        editor.putString(point.getPointId() + "", point.getType() + "/" + point.getPosition().getX() + "/" + point.getPosition().getY());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isFavorite sees the change right away.
        editor.apply();

        button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
        // Index 1 of getCompoundDrawables is the top drawable set just above. mutate() keeps the
        // tint from spreading to other users of the same drawable resource.
        button.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.favored), Toast.LENGTH_SHORT).show();
    }

    public static void removeFavorite(Context context, GamePoint point, Button button) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).edit();
        editor.remove(point.getPointId() + "");
        editor.apply();

        button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_add_black_24dp), null, null);
        button.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(context, context.getString(R.string.unfavored), Toast.LENGTH_SHORT).show();
    }

    public static void toggleFavorite(Context context, GamePoint point, Button button) {
        SharedPreferences preferences = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        // A missing key reads as "", so an id that was never stored is added, and an id that is
        // stored is removed.
        if (!preferences.getString(point.getPointId() + "", "").equals(""))
            removeFavorite(context, point, button);
        else
            addFavorite(context, point, button);
    }

    public static boolean isFavorite(Context context, int pointId) {
        SharedPreferences preferences = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        return !preferences.getString(pointId + "", "").equals("");

    }

    public static ArrayList<GamePoint> getFavorites(Context context) {
        ArrayList<GamePoint> favorites = new ArrayList<>();

        SharedPreferences preferences = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
            // For example, the value "a/1.5/2.0" gives type "a", x 1.5 and y 2.0. Every entry in
            // this file must follow the format: a non-integer key or a value with fewer than three
            // parts throws.
            String[] content = item.getValue().toString().split("/");
            String type = content[0];
            double x = Double.parseDouble(content[1]), y = Double.parseDouble(content[2]);
            MapPos pos = new MapPos(x, y);

            // Only the id, position and type are restored; the other string fields are empty. The
            // list order follows getAll's map iteration.
            favorites.add(new GamePoint(Integer.parseInt(item.getKey()), pos, "", "", type, ""));
        }
        return favorites;
    }
}
