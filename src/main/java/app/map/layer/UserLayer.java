/*
 * Loads the points whose editor or player id matches a given id from the local database and shows
 * them as markers, opening a point's detail on tap. A background task started by the constructor
 * runs the query. It picks a marker style for each row from a small cache keyed by transparency
 * flag and layer table name. Then it adds all markers to the source in one call. Markers are
 * tagged with a class name and point id, which the click handler reads back.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalSpatialIndexType;
import com.carto.graphics.Color;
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

import app.map.overlay.PointMarkerSource;
import app.data.ServiceFactory;
import org.zenvevex.map.utils.DrawableConverter;
import app.map.overlay.ElementClickListener;
import app.maptiles.LayerHelper;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class UserLayer extends PointMarkerSource implements ElementClickListener {
    private final Context context;
    private final int layerId;

    public UserLayer(Context context, int layerId) {
        super(MapView.PROJECTION, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        this.context = context;
        this.layerId = layerId;
        // Loading is asynchronous, so the source stays empty until the task adds its markers.
        new UserLoadTask().execute();
    }

    @Override
    public boolean onElementClick(VectorElement element) {
        // Handles only markers tagged UserLayer and returns true for them after posting the detail
        // view to the UI thread. The id is parsed inside the posted lambda.
        if ("UserLayer".equals(element.getMetaDataElement("__class_name").getString())) {
            ((MainActivity2) context).runOnUiThread(
                    () -> ((MainActivity2) context).showPointDetail(
                            Integer.parseInt(element.getMetaDataElement("id").getString()), false)
            );

        } else {
            return false;
        }

        return true;
    }

    private class UserLoadTask extends AsyncTask<Void, Void, Void> {

        // Key is the is_transparent flag ("true"/"false") followed by the icon name.
        private final LruCache<String, MarkerStyle> markerStyleCache = new LruCache<String, MarkerStyle>(20) {
            // LruCache calls create on a miss, so each key's style is built once while it stays
            // cached. Up to 20 entries are kept, and evicted ones are rebuilt when needed.
            @Override
            protected MarkerStyle create(String name) {
                // For example, key falsepark gives isTransparent false and iconName park by
                // skipping five characters, while truepark skips four. A key shorter than four
                // characters makes substring throw.
                final boolean isTransparent = name.substring(0, 4).equals("true");
                final String iconName = name.substring(isTransparent ? 4 : 5);
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15);
                Drawable drawable = LayerHelper.getLayerDrawable(
                        context,
                        iconName
                );
                // An unknown icon name falls back to the drawable named empty, so the row still
                // gets a marker.
                if (drawable == null) {
                    name = "" + iconName;
                    drawable = LayerHelper.getLayerDrawable(
                            context,
                            "empty"
                    );
                }
                markerStyleBuilder.setBitmap(
                        BitmapUtils.createBitmapFromAndroidBitmap(DrawableConverter.toBitmap(drawable))
                );
                // Transparent rows get white at alpha 100 out of 255, and other rows get opaque
                // white.
                if (isTransparent) {
                    markerStyleBuilder.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
                } else {
                    markerStyleBuilder.setColor(new Color(0xffffffff));
                }
                return markerStyleBuilder.buildStyle();
            }
        };

        @Override
        protected Void doInBackground(Void... params) {
            // try-with-resources closes the statement and the connection when the block ends,
            // including on error.
            try (final Connection connection = ServiceFactory.getConnection(context);
                 PreparedStatement statement = connection.prepareStatement(
                        "select points.id, ST_X(geometry) as x, ST_Y(geometry) as y ,layers.`table` as type,is_transparent " +
                                "from points join layers " +
                                "on(layers.id=points.layer_id) " +
                                "WHERE editor_id=?1 or player_id=?1"
                 )) {
                statement.setInt(1, layerId);
                Marker marker;
                MapPos mappos;
                String discriminator;
                ResultSet cursor = statement.executeQuery();
                VectorElementVector vector = new VectorElementVector();

                while (cursor.next()) {
                    discriminator = cursor.getString("type");
                    // Prefixing the boolean gives keys like truepark or falsepark, the format that
                    // create expects.
                    discriminator = cursor.getBoolean("is_transparent") + discriminator;
                    // The query labels are x and y, and reading them as X and Y works because JDBC
                    // label lookup ignores case.
                    mappos = new MapPos(cursor.getDouble("X"), cursor.getDouble("Y"));
                    int id = cursor.getInt("id");
                    marker = new Marker(mappos, markerStyleCache.get(discriminator));
                    marker.setMetaDataElement("__class_name", new Variant("UserLayer"));
                    marker.setMetaDataElement("id", new Variant(id + ""));
                    vector.add(marker);
                }
                cursor.close();
                // All markers go in through one addAll after the loop rather than one add per row.
                addAll(vector);
            } catch (SQLException e) {
                // An SQLException ends the task before addAll, so no markers from this run are
                // added.
                e.printStackTrace();
            }

            return null;
        }
    }
}
