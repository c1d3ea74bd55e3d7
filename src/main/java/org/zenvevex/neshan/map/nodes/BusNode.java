/*
 * A map node for a bus line: it places its own markers through the inherited code and then, on a
 * background task, loads each station joined to this line and adds one marker per station to the
 * same data source. The constructor passes the centroid geometry to the superclass and, when a
 * full geometry is also given, resets the location to that geometry's centroid. The station query
 * uses this node's id as the line id.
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

public class BusNode extends TaxiNode {

    private boolean loaded = false;

    public BusNode(int id, Geometry g, Geometry centroidG, String name, String image, String title, String color) {
        super(id, centroidG, name, image, title, color);

        // When g is null, the location stays whatever the superclass constructor left it as.
        if (g != null)
            setLocation(new MapPos(g.getCentroid().getX(), g.getCentroid().getY()));
    }

    @Override
    public void addMarkerToSource(Context context, LocalVectorDataSource dataSource) {
        super.addMarkerToSource(context, dataSource);
        // Station markers are added later on a background thread, so this method returns before
        // any station appears on the map.
        new BusStationsTask().execute(context, dataSource);
    }

    private class BusStationsTask extends AsyncTask<Object, String, Void> {

        @Override
        protected Void doInBackground(Object... strings) {


            // Arguments are positional and must match the execute call: the context first, then
            // the data source.
            Context context = (Context) strings[0];
            LocalVectorDataSource dataSource = (LocalVectorDataSource) strings[1];

            try {

                // Stations are linked to the line through STATION_LINE; x and y come from the
                // station geometry, and the bid alias is read back below.
                String query = "SELECT s.ID as bid, ST_X(GEOMETRY) as" +
                        " x, ST_Y(GEOMETRY) as y FROM BUS_STATIONS  s " +
                        "join STATION_LINE sl on (s.ID=sl.STATION_ID) WHERE sl.LINE_ID=?";


                PreparedStatement statement = DatabaseHelper.getConnection(context).prepareStatement(query);
                statement.setInt(1, getId());
                ResultSet busResultSet = statement.executeQuery();


                // One style is built once and shared by every station marker of this line.
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15);
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_bus)));
                markerStyleBuilder.setHideIfOverlapped(false);

                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                while (busResultSet.next()) {
                    Marker marker = new Marker(new MapPos(busResultSet.getDouble("x"), busResultSet.getDouble("y")), markerStyle);
                    // The type and id metadata let marker handlers tell bus stations apart from
                    // ordinary points; the id is stored as text.
                    marker.setMetaDataElement("type", "busstations");
                    marker.setMetaDataElement("id", busResultSet.getInt("bid") + "");
                    dataSource.add(marker);
                }
            } catch (SQLException e1) {
                // On a query failure, markers added before the error stay in the data source and
                // nothing is retried.
                e1.printStackTrace();
            }

            return null;
        }
    }


}
