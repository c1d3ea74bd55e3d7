/*
 * Shows the points of one layer from the local SQL database as markers, then recolours them from
 * server data. A background task deletes the layer's online metadata rows. It then reads the
 * layer's points and builds grey markers, or markers coloured from the last cached server response
 * in SharedPreferences. Finally it requests fresh data over HTTP. The response is cached, markers
 * are restyled in place, and their metadata rows are inserted back into the database. Server point
 * ids are mapped to local ids through points.server_id. Styles come from two LRU caches, and the
 * "airpollution" layer uses the one that also prints an AQI number on the icon.
 */
package app.map.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Pair;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.map.overlay.ElementClickListener;
import app.map.overlay.PointMarkerSource;
import org.zenvevex.map.utils.DrawableConverter;
import app.core.AppUtils;
import app.data.ServiceFactory;
import app.maptiles.LayerHelper;
import app.map.ImageUtils;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class ServerMarkerLayer extends PointMarkerSource implements ElementClickListener {

    public final int layerId;
    public final String layerName, className;
    public final Context context;
    public final Drawable icon;
    /**
     * On a cache miss, create recolours the icon's black pixels to the key colour. The key must be
     * a string Color.parseColor accepts. At most 5 styles are kept, and an evicted colour is
     * rebuilt on its next lookup.
     */
    public final LruCache<String, MarkerStyle> colorStyles = new LruCache<String, MarkerStyle>(5) {
        @Override
        public MarkerStyle create(String key) {
            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(15);
            int fromColor = Color.parseColor("#000000");
            int toColor = Color.parseColor(key);
            Bitmap bitmap = DrawableConverter.toBitmap(icon);
            Bitmap swapBitmap = ImageUtils.replacePixelColor(bitmap, fromColor, toColor);
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(swapBitmap));
            return builder.buildStyle();
        }
    };
    /**
     * The key pairs a colour with a label: first recolours the icon, second is drawn as text on
     * it. Equal pairs reuse one cached style.
     */
    public final LruCache<Pair<String, String>, MarkerStyle> aqiStyles = new LruCache<Pair<String, String>, MarkerStyle>(5) {
        @Override
        public MarkerStyle create(Pair<String, String> key) {
            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(15);
            int fromColor = Color.parseColor("#000000");
            int toColor = Color.parseColor(key.first);
            Bitmap bitmap = DrawableConverter.toBitmap(icon);
            Bitmap swapBitmap = ImageUtils.replacePixelColor(bitmap, fromColor, toColor);
            Bitmap largeBitmap = Bitmap.createBitmap(swapBitmap);
            Canvas c = new Canvas(largeBitmap);
            Paint paint = new Paint();
            // A SRC_IN filter with black makes the drawn text black, whatever the paint colour.
            paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            paint.setAntiAlias(true);
            paint.setTypeface(TypefaceHelper.getInstance(context).getBoldTypeface());
            paint.setTextSize(32);
            paint.setTextAlign(Paint.Align.CENTER);
            String txt = key.second;
            // Only the whole-number part is shown, so "57.8" becomes "57". An empty label draws
            // nothing.
            if (txt.contains("."))
                txt = txt.substring(0, txt.indexOf("."));
            // The text is centred horizontally, with its baseline at height/1.45. On a 100 px tall
            // icon that is about 69 px from the top.
            c.drawText(txt, swapBitmap.getWidth() / 2f, swapBitmap.getHeight() / 1.45f, paint);
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(largeBitmap));
            return builder.buildStyle();
        }
    };

    public ServerMarkerLayer(Context context, int id, String layerName) {
        super(MapView.PROJECTION);
        this.context = context;
        this.layerId = id;
        this.layerName = layerName;
        // className tags every marker of this layer, so onElementClick only handles its own
        // markers.
        className = "LAYER_" + layerName;
        // The icon is set before the loader starts, which draws the markers from it.
        icon = LayerHelper.getLayerDrawable(context, layerName);
        // The icon is already set when the task starts, because the style caches draw from it.
        new LoadMarkersTask().execute();
    }

    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        // Matching markers open the point detail on the UI thread, using the local point id stored
        // on the marker.
        if (className.equals(vectorElement.getMetaDataElement("__class_name").getString())) {
            ((MainActivity2) context).runOnUiThread(() -> ((MainActivity2) context).onlinePointDetail(Integer.parseInt(vectorElement.getMetaDataElement("id").getString())));
            return true;
        }
        return false;
    }

    /**
     * doInBackground runs in this order: delete this layer's online metadata, build markers from
     * local points with cached colours, add them, then request fresh server data.
     */
    public class LoadMarkersTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            // Old online metadata is cleared first so cacheResponse can insert new rows without
            // leaving stale values.
            deleteMetadata();
            try {
                Connection connection = ServiceFactory.getConnection(context);
                // X and Y of the stored geometry are used as marker positions without any
                // projection.
                PreparedStatement ps = connection.prepareStatement("select points.id, ST_X(geometry) as x, ST_Y(geometry) as y  " +
                        "from points WHERE layer_id=?");
                ps.setInt(1, layerId);
                ResultSet rs = ps.executeQuery();
                VectorElementVector elements = new VectorElementVector();
                HashMap<Integer, JSONObject> payloads = new HashMap<>();

                // Colours from the last cached server response, keyed by local point id
                String jsonString = sharedPreferences.getString("online_layer_" + layerId, null);
                // A missing or unparsable cache is logged, and every marker keeps the default grey
                // style.
                if (StringUtils.isNotEmpty(jsonString)) {
                    try {
                        JSONObject data = new JSONObject(jsonString);
                        JSONArray jArray = data.getJSONArray("data");
                        Map<Integer, Integer> pointIds = loadPointIds();
                        for (int j = 0; j < jArray.length(); j++) {
                            JSONObject jObject = jArray.getJSONObject(j);
                            // Server points with no local row are dropped.
                            Integer localId = pointIds.get(jObject.getInt("point_id"));
                            if (localId != null) {
                                payloads.put(localId, jObject);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                while (rs.next()) {
                    MapPos position = new MapPos(rs.getDouble("X"), rs.getDouble("Y"));
                    int id = rs.getInt("id");
                    MarkerStyle markerStyle;
                    // Grey is the default. The airpollution layer gets it with an empty label.
                    if (!layerName.equals("airpollution"))
                        markerStyle = colorStyles.get("#898989");
                    else
                        markerStyle = aqiStyles.get(new Pair<>("#898989", ""));
                    try {
                        // A malformed payload entry is logged, and that marker stays grey.
                        JSONObject jObject = payloads.get(id);
                        if (jObject != null) {
                            if (!layerName.equals("airpollution"))
                                markerStyle = colorStyles.get(jObject.getString("color"));
                            else
                                markerStyle = aqiStyles.get(new Pair<>(jObject.getString("color"), jObject.getString("aqi")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    VectorElement element = new Marker(position, markerStyle);
                    element.setMetaDataElement("__class_name", new com.carto.core.Variant(className));
                    element.setMetaDataElement("id", new com.carto.core.Variant("" + id));
                    elements.add(element);
                }
                // All markers are added in one call once the result set is read.
                addAll(elements);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The request is sent even when reading the local points failed.
            fetchFromServer();
            return null;
        }

        public final void deleteMetadata() {
            try {
                Connection connection = ServiceFactory.getConnection(context);
                PreparedStatement ps = connection.prepareStatement("DELETE FROM metadata\n" +
                        "WHERE dic_id in(SELECT id from METADATA_DIC as mtd WHERE (LAYER_ID=?1 and mtd.type='online') or id=645) ");
                ps.setInt(1, layerId);
                ps.execute();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        public final Map<String, String> buildRequestParams() {
            Map<String, String> params = new HashMap<>();
            params.put("module", "NativeV6");
            params.put("method", "getOnlineLayer");
            params.put("id", "" + layerId);
            // The login token is sent as the uuid parameter.
            params.put("uuid", AppUtils.getLoginToken(context));
            params.put("resName", "res");
            return params;
        }

        public final void fetchFromServer() {
            // The response arrives in the callback, and a JSONException while caching it is
            // logged.
            HttpClient.requestV4Json(buildRequestParams(), jsonObject -> {
                try {
                    cacheResponse(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, null);
        }

        // Stores the response, recolours the markers and saves their metadata
        public final void cacheResponse(JSONObject json) throws JSONException {
            SharedPreferences.Editor editor = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            // Only the "res" object is stored, the same shape doInBackground reads back with its
            // "data" array. The request time is stored under a separate key.
            editor.putString("online_layer_" + layerId, json.getJSONObject("res").toString());
            editor.putLong("online_layer_last_request_" + layerId, System.currentTimeMillis());
            editor.apply();
            JSONArray jArray = json.getJSONObject("res").getJSONArray("data");
            HashMap<Integer, JSONObject> payloads = new HashMap<>();
            Map<Integer, Integer> pointIds = loadPointIds();
            for (int j = 0; j < jArray.length(); j++) {
                JSONObject jObject = jArray.getJSONObject(j);
                Integer localId = pointIds.get(jObject.getInt("point_id"));
                if (localId != null) {
                    payloads.put(localId, jObject);
                }
            }
            StringBuilder query = new StringBuilder("insert into metadata (point_id,dic_id,value) values\n");
            // Walks the markers now in the source. Each marker's "id" metadata holds its local
            // point id.
            VectorElementVector orig = getAll();
            for (int i = 0; i < orig.size(); i++) {
                int id = Integer.parseInt(orig.get(i).getMetaDataElement("id").getString());
                JSONObject jObject = payloads.get(id);
                if (jObject != null) {
                    if (!layerName.equals("airpollution"))
                        ((Marker) orig.get(i)).setStyle(colorStyles.get(jObject.getString("color")));
                    else
                        ((Marker) orig.get(i)).setStyle(aqiStyles.get(new Pair<>(jObject.getString("color"), jObject.getString("aqi"))));
                    // Each metadata row is written as a "(...),\n" tuple after the insert header.
                    appendMetadata(query, id, jObject.getJSONObject("metadata"));
                }
            }
            String finalQuery = query.toString().trim();
            // Trimming drops the final newline, and the substring drops the trailing comma. For
            // example, "...(3,12,'x'),\n" ends as "...(3,12,'x')".
            finalQuery = finalQuery.substring(0, finalQuery.length() - 1);
            try {
                Connection connection = ServiceFactory.getConnection(context);
                Statement s = connection.createStatement();
                s.execute(finalQuery);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Listeners are notified once, after all styles have changed.
            notifyElementsChanged();
        }

        // Maps server point ids to local point ids
        public final Map<Integer, Integer> loadPointIds() {
            Map<Integer, Integer> result = new HashMap<>();
            try {
                Connection connection = ServiceFactory.getConnection(context);
                PreparedStatement ps = connection.prepareStatement("SELECT id,server_id from points WHERE layer_id=?");
                ps.setInt(1, layerId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // A repeated server_id keeps the last local id read. On any SQL error an empty
                    // map is returned, so no server point matches.
                    result.put(rs.getInt("server_id"), rs.getInt("id"));
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return new HashMap<>();
            }
            return result;
        }

        /**
         * Each key is a numeric dictionary id. A null value becomes NULL, and single quotes in
         * values are doubled. For example, point 3 with {"12":"it's"} appends "(3,12,'it''s'),\n".
         * Locale.US keeps the digits ASCII.
         */
        public final void appendMetadata(StringBuilder sb, int id, JSONObject data) throws JSONException {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (data.isNull(key)) {
                    sb.append(String.format(Locale.US, "(%d,%d,NULL),\n", id, Integer.parseInt(key)));
                } else {
                    sb.append(String.format(Locale.US, "(%d,%d,'%s'),\n", id, Integer.parseInt(key), data.getString(key).replace("'", "''")));
                }
            }
        }

    }


}
