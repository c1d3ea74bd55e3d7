/*
 * Shows the points of one stored layer as markers, loading them from the local spatial database on
 * a background task that the constructor starts. Each point's icon and tint come from metadata
 * rows joined in by field name, and points with no icon are skipped. Each marker carries its point
 * id and a class tag. Tapping one posts the point's detail view to the UI thread.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.map.overlay.PointMarkerSource;
import app.data.ServiceFactory;
import org.zenvevex.map.utils.DrawableConverter;
import app.map.overlay.ElementClickListener;
import app.maptiles.LayerHelper;
import app.map.StringUtils;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class PersonalLayer extends PointMarkerSource implements ElementClickListener {
    private final Context context;
    /**
     * Chooses which row of layers is loaded and is bound to the query's only parameter.
     */
    private final int layerId;
    public PersonalLayer(Context context, int layerId) {
        super(MapView.PROJECTION);
        this.context = context;
        this.layerId = layerId;
        // Loading starts at once but runs asynchronously, so the source stays empty for a while
        // after construction.
        new PersonalLayer.PersonalLoadTask().execute();
    }

    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        // Only Marker elements tagged personalLayer are handled, and any other element falls
        // through untouched.
        if(vectorElement instanceof Marker &&
                ("personalLayer".equals(vectorElement.getMetaDataElement("__class_name").getString())
                )){
            // Only the cast and the posting happen inside this try. The id is parsed later, inside
            // the posted lambda on the UI thread.
            try {
                ((MainActivity2) context).runOnUiThread(() -> ((MainActivity2) context).showPointDetail(
                        Integer.parseInt(vectorElement.getMetaDataElement("id").getString()), false));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns false in every case, including after the detail view has been posted.
        return false;
    }

    private class PersonalLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds only the most recently built marker, and each row overwrites it.
         */
        private Marker currentMarker;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Wrapping with SFSUtilities lets the result set be unwrapped as a
                // SpatialResultSet below.
                final Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
                // The left joins keep points that lack icontype or iconcolor metadata, giving them
                // a null point_icon or point_icon_color. The join to layers plus the WHERE clause
                // keeps only points of this layerId, bound as parameter 1 through ?1.
                PreparedStatement statement = connection.prepareStatement("SELECT points.*,\n" +
                        "ST_X(GEOMETRY) as x,\n" +
                        "ST_Y(GEOMETRY) as y,\n" +
                        "icon.point_icon,\n" +
                        "color.point_icon_color\n" +
                        "from points join layers\n" +
                        "on (points.layer_id=layers.id)\n" +
                        "left join \n" +
                        "(select point_id,\n" +
                        "value as point_icon\n" +
                        "from metadata join metadata_dic \n" +
                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                        "on(icon.point_id=points.id)\n" +
                        "left join\n" +
                        "(select point_id,\n" +
                        "value as point_icon_color\n" +
                        "from metadata join metadata_dic \n" +
                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                        "on(color.point_id=points.id)\n" +
                        "WHERE layers.id=?1");
                statement.setInt(1, layerId);
                final ResultSet resultSet = statement.executeQuery();
                final SpatialResultSet spatialResultSet = resultSet.unwrap(SpatialResultSet.class);
                while (spatialResultSet.next()) {
                    final String icon = spatialResultSet.getString("point_icon");
                    // Rows with an empty or missing icon value are skipped, so those points never
                    // get a marker.
                    if(!StringUtils.isNotEmpty(icon)){
                        continue;
                    }
                    // Errors are caught per row, so one bad icon or coordinate does not stop the
                    // remaining points.
                    try {

                        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                        markerStyleBuilder.setBitmap(
                                BitmapUtils.createBitmapFromAndroidBitmap(
                                        DrawableConverter.toBitmap(
                                                LayerHelper.getLayerDrawable(
                                                        context,
                                                        icon
                                                )
                                        )
                                )
                        );
                        // This fallback tint is kept when Color.parseColor throws on the stored
                        // colour, including when none is stored.
                        int color = 0xffff00ff;
                        try {
                            color = Color.parseColor(spatialResultSet.getString("point_icon_color"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        markerStyleBuilder.setColor(new com.carto.graphics.Color(color));
                        // Overlap hiding is turned off, so stacked point markers all stay drawn.
                        markerStyleBuilder.setHideIfOverlapped(false);
                        markerStyleBuilder.setSize(15);

                        // A new style is built for every row, and nothing is cached between
                        // points.
                        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                        currentMarker = new Marker(
                                new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")),

                                markerStyle
                        );

                        // The id column is stored as a string and parsed back to an int in
                        // onElementClick.
                        currentMarker.setMetaDataElement("id", new Variant(spatialResultSet.getString("id")));
                        currentMarker.setMetaDataElement("__class_name", new Variant("personalLayer"));
                        add(currentMarker);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                statement.close();
            } catch (SQLException throwables) {
                // An SQLException while preparing or running the query ends the load. Markers
                // added before it remain.
                throwables.printStackTrace();
            }
            return null;
        }
    }
}
