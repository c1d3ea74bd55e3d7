/*
 * Looks up layer metadata and map points in the app's SQL database through ServiceFactory
 * connections. It also turns layer icons and drawable resources into Android drawables and Carto
 * marker styles. An icon is chosen from the layer group name, copied once from assets into the
 * cache directory and afterwards decoded from there, with an in-memory LRU cache keyed by group in
 * front. Layer names found in the database are kept in a static map. The point queries by local id
 * and by server id both hand their result to readPoint, which maps one VIEW_POINTS_DATA row onto a
 * GamePoint.
 */
package app.maptiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import app.data.ServiceFactory;
import app.map.ImageUtils;
import transit.overlay.GamePoint;
import org.zenvevex.map.utils.DrawableConverter;

public class LayerHelper {
    /**
     * When true, readPoint appends the server id to each point's description.
     */
    public static boolean showIds = false;
    /**
     * LruCache counts entries by default, so it holds at most 50 icons and evicts the least
     * recently used one.
     */
    public static final LruCache<String, BitmapDrawable> iconCache = new LruCache<>(50);
    /**
     * Has no size limit; only names read from the database are stored here, never the fixed labels
     * or empty results.
     */
    public static final HashMap<String, String> layerNameCache = new HashMap<>();

    /**
     * Returns the icon column of the first layers row whose table column equals the trimmed group.
     * getLayerDrawable catches anything this throws and returns null.
     */
    public static String getLayerIconName(Context context, String layerGroup) throws SQLException {
        Connection m_conn = ServiceFactory.getConnection(context);
        String sql = "SELECT * from layers WHERE `table` = ?";
        PreparedStatement st = m_conn.prepareStatement(sql);
        st.setString(1, layerGroup.trim());
        ResultSet rst = st.executeQuery();
        rst.next();
        String res = rst.getString("icon");
        rst.close();
        return res;
    }

    public static Drawable getLayerDrawable(Context context, String layerGroup) {
        if (layerGroup == null) return null;
        // Keyed by group rather than icon name, so two groups that share an icon get separate
        // cache entries.
        BitmapDrawable iconDrawable = iconCache.get(layerGroup);
        if (iconDrawable != null) {
            return iconDrawable;
        }
        try {
            String layerIcon;
            // "empty" maps to the marker icon, the listed built-in groups use their own name as
            // the icon, and every other group is looked up in the database.
            switch (layerGroup) {
                case "empty":
                    layerIcon = "marker";
                    break;
                case "bus":
                case "busstations":
                case "square":// rotary
                case "highway":
                case "boulevard":
                case "street":
                case "alley":
                case "area":// محلات
                case "home":
                case "work":
                case "other":
                    layerIcon = layerGroup;
                    break;
                default:
                    layerIcon = getLayerIconName(context, layerGroup);
            }

            File cacheDir = context.getCacheDir();
            String cacheDirPath = context.getCacheDir() + "/icons/";
            // The cached copy lives at <cacheDir>/icons/<icon>.png.
            File iconFile = new File(cacheDirPath + layerIcon + ".png");
            if (!iconFile.exists()) {
                InputStream ims;
                try {
                    ims = context.getAssets().open("icons/" + layerIcon + ".png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the asset is missing, the marker icon is used instead. It is still saved
                    // under the requested icon name, so later loads of that name decode the marker
                    // from the cache.
                    ims = context.getAssets().open("icons/marker.png");
                }
                Bitmap iconBitmap = BitmapFactory.decodeStream(ims);
                // Writing the file means that, once the in-memory cache is empty, as after a
                // restart, the else branch decodes this file instead of reopening the asset.
                ImageUtils.saveBitmap(iconBitmap, cacheDirPath, layerIcon);

                iconDrawable = new BitmapDrawable(context.getResources(), iconBitmap);
                iconCache.put(layerGroup, iconDrawable);
                return iconDrawable;
            } else {
                iconDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(cacheDirPath + layerIcon + ".png"));
                iconCache.put(layerGroup, iconDrawable);
                return iconDrawable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any failure while resolving, opening or decoding the icon.
        return null;
    }

    public static String getLayerName(Context context, String layerGroup) {
        // Only names from the database are ever found here; the fixed labels below are returned
        // without being cached.
        String layerName = layerNameCache.get(layerGroup);
        if (layerName != null) {
            return layerName;
        }

        // These groups get fixed labels without any database query.
        if (layerGroup.equals("street") || layerGroup.equals("highway")) {
            return "معابر";
        } else if (layerGroup.equals("alley")) {
            return "\u0645\u062d\u062f\u0648\u062f\u0647\u0627";
        } else {
            try {
                Connection m_conn = ServiceFactory.getConnection(context);
                String sql = "SELECT * from layers WHERE `table` = ?";
                PreparedStatement st = m_conn.prepareStatement(sql);
                st.setString(1, layerGroup.trim());
                ResultSet rst = st.executeQuery();
                rst.next();
                if (rst.isAfterLast()) {
                    return "";
                } else {
                    layerName = rst.getString(rst.findColumn("name"));
                    // Cached under the untrimmed group, which is the same key checked at the top.
                    layerNameCache.put(layerGroup, layerName);
                    return layerName;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Returned after a logged SQLException.
        return "";
    }

    public static MarkerStyle createMarkerStyle(Resources res, int resId, float size) {
        // The drawable is converted to an Android bitmap and then into a Carto bitmap for the
        // style.
        Drawable drawable = res.getDrawable(resId);
        Bitmap markerBitmap = DrawableConverter.toBitmap(drawable);
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerBitmap));
        markerStyleBuilder.setSize(size);
        markerStyleBuilder.setHideIfOverlapped(false);// برای این که هیچ مارکری زیر مارکر دیگری نره مخفی نشه
        // The style uses the given size, placement priority 2 and an opaque white color.
        markerStyleBuilder.setPlacementPriority(2);
        markerStyleBuilder.setColor(new com.carto.graphics.Color(0xffffffff));
        return markerStyleBuilder.buildStyle();
    }

    public static GamePoint getPointById(Context context, int local_id) {
        try {
            Connection con = ServiceFactory.getConnection(context);

            // getPointByServerId selects the same columns; only the WHERE clause differs.
            // readPoint depends on the X and Y aliases.
            PreparedStatement statement = con.prepareStatement("" +
                    "         SELECT ID," +
                    "         ST_X(GEOMETRY) as X," +
                    "        ST_Y(GEOMETRY) as Y," +
                    "        TYPE," +
                    "        NAME," +
                    "        TITLE," +
                    "        DESCRIPTION," +
                    "        PLAYER_ID," +
                    "        PLAYER_NAME," +
                    "        EDITOR_ID," +
                    "        EDITOR_NAME," +
                    "        IS_TRANSPARENT," +
                    "        SERVER_ID," +
                    "        `GROUP`," +
                    "        is_validate," +
                    "        layer_id " +
                    " FROM VIEW_POINTS_DATA " +
                    "  WHERE id=?");


            statement.setInt(1, local_id);
            ResultSet rst = statement.executeQuery();
            // Only the first row is read; no match gives null.
            return readPoint(rst);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static GamePoint getPointByServerId(Context context, int server_id) {
        try {
            Connection con = ServiceFactory.getConnection(context);

            PreparedStatement statement = con.prepareStatement("" +
                    "         SELECT ID," +
                    "         ST_X(GEOMETRY) as X," +
                    "        ST_Y(GEOMETRY) as Y," +
                    "        TYPE," +
                    "        NAME," +
                    "        TITLE," +
                    "        DESCRIPTION," +
                    "        PLAYER_ID," +
                    "        PLAYER_NAME," +
                    "        EDITOR_ID," +
                    "        EDITOR_NAME," +
                    "        IS_TRANSPARENT," +
                    "        SERVER_ID," +
                    "        `GROUP`," +
                    "        is_validate," +
                    "        layer_id " +
                    " FROM VIEW_POINTS_DATA " +
                    "  WHERE server_id=?");


            statement.setInt(1, server_id);
            ResultSet rst = statement.executeQuery();
            // If several rows share server_id, whichever the database returns first is used.
            return readPoint(rst);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Advances the cursor once and returns null when there is no row. player_id goes to setKind,
     * player_name to setSubtitle, editor_id to setLevel, editor_name to setIconPath,
     * is_transparent to setEmphasized and server_id to setPriority.
     */
    public static GamePoint readPoint(ResultSet rst) throws SQLException {
        if (rst.next()) {
            final MapPos mapPos = new MapPos(rst.getDouble("X"), rst.getDouble("Y"));
            String layerType = rst.getString("TYPE");
            String layerName = rst.getString("NAME");
            String title = rst.getString("TITLE");
            String description = rst.getString("DESCRIPTION");
            int player_id = rst.getInt("player_id");
            String player_name = rst.getString("player_name");
            int editor_id = rst.getInt("editor_id");
            String editor_name = rst.getString("editor_name");
            boolean is_tranparent = rst.getBoolean("is_transparent");
            int server_id = rst.getInt("server_id");
            int group = rst.getInt("group");
            int layerId = rst.getInt("layer_id");
            // Only the integer 1 counts as validated; any other value gives false.
            boolean isValidate = rst.getInt("is_validate") == 1;
            if (showIds) {
                if (description == null) {
                    description = "";
                }
                // With a null description and server_id 57, the description becomes a newline, a
                // fixed label and 57.
                description += "\n" + "شناسه:" + server_id;
            }

            // The id column becomes the point's local id, and null is passed as the last
            // constructor argument.
            GamePoint gamePoint = new GamePoint(rst.getInt("id"), mapPos, title, description, layerType, null);
            gamePoint.setKind(player_id);
            gamePoint.setSubtitle(player_name);
            gamePoint.setLevel(editor_id);
            gamePoint.setIconPath(editor_name);
            gamePoint.setEmphasized(is_tranparent);
            gamePoint.setActive(isValidate);
            gamePoint.setPriority(server_id);
            gamePoint.setGroup(group);
            gamePoint.setLayerName(layerName);
            gamePoint.setLayerId(layerId);
            return gamePoint;
        }
        return null;
    }

    /**
     * Returns the title of the layer with this id, or "" when no row matches or anything is
     * thrown. A null layerId fails when it is unboxed and also ends in "".
     */
    public static String getLayerTitle(Context context, Integer layerId) {
        try {
            Connection con = ServiceFactory.getConnection(context);
            PreparedStatement pst = con.prepareStatement("SELECT title FROM layers WHERE id=?");
            pst.setInt(1, layerId);
            ResultSet rst = pst.executeQuery();
            if (rst.next()) {
                return rst.getString(1);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";
    }
}
