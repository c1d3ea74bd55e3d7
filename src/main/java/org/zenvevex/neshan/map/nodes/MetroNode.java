/*
 * A map node for a metro line that draws the line and its stations but, because addMarkerToSource
 * does not call super, adds neither the markers nor the bus stations of its parent classes. The
 * line is drawn through addLines with a colour derived from ownerId. A background task then adds
 * one marker for each METRO_STATIONS row whose LINENUMBER equals this node's id.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;

public class MetroNode extends BusNode {


    public MetroNode(int id, Geometry g, Geometry centroidG, String name, String image, String title, String color, int ownerId) {
        super(id, g, centroidG, name, image, title, color);
        // ownerId is the protected field declared on POINode, so it is also written to and
        // restored from a parcel.
        this.ownerId = ownerId;

    }

    @Override
    public void addMarkerToSource(Context context, LocalVectorDataSource dataSource) {

        // & binds tighter than |, so the low 24 bits of ownerId are kept as RGB and the alpha is
        // forced to 0x70; for example, ownerId 0x00FF8800 gives 0x70FF8800, and any higher bits of
        // ownerId are dropped.
        addLines(dataSource, 0x70000000 | ownerId & 0xFFFFFF);
        // Runs after the lines are added and returns at once; station markers appear when the task
        // finishes.
        new MetroStationsTask().execute(context, dataSource);


    }


    private class MetroStationsTask extends AsyncTask<Object, String, Void> {

        @Override
        protected Void doInBackground(Object... strings) {


            Context context = (Context) strings[0];
            LocalVectorDataSource dataSource = (LocalVectorDataSource) strings[1];

            try {

                // The line is matched by LINENUMBER against this node's id, not through a join
                // table as for bus lines.
                String query = "SELECT ID, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?";


                PreparedStatement statement = DatabaseHelper.getConnection(context).prepareStatement(query);
                statement.setInt(1, getId());
                ResultSet metroResultSet = statement.executeQuery();


                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15);
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_metro)));
                markerStyleBuilder.setHideIfOverlapped(false);

                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                while (metroResultSet.next()) {
                    Marker marker = new Marker(new MapPos(metroResultSet.getDouble("x"), metroResultSet.getDouble("y")), markerStyle);
                    // Only the id is stored here; unlike bus station markers, these carry no type
                    // metadata.
                    marker.setMetaDataElement("id", String.valueOf(metroResultSet.getInt("ID")));
                    dataSource.add(marker);
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            return null;
        }
    }
}
