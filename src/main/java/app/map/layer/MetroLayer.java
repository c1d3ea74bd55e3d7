/*
 * Draws one metro line on the map: its stations as icon markers and its route as semi-transparent
 * lines, all added to this marker source. The constructor works out the line number from the layer
 * id and starts a background task that reads the local spatial database. That task reads the
 * METRO_STATIONS points first and then the metro_lines geometries with their stored colors, so
 * markers appear only after it has run.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.map.overlay.PointMarkerSource;

import app.data.ServiceFactory;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetroLayer extends PointMarkerSource {

    public final Context context;
    public final int lineNumber;

    public MetroLayer(Context context, int layerId) {
        super(MapView.PROJECTION);
        this.context = context;
        this.lineNumber = layerId - 15000;
        new MetroLoadTask().execute();
    }

    public class MetroLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Wrapping the connection lets results be unwrapped as a SpatialResultSet, which
                // reads the geometry column as a JTS Geometry.
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
                PreparedStatement ps = connection.prepareStatement("SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                ps.setInt(1, lineNumber);
                SpatialResultSet rs = ps.executeQuery().unwrap(SpatialResultSet.class);
                // One style is built once and shared by every station marker;
                // setHideIfOverlapped(false) keeps stations visible when they overlap.
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15.0f);
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_metro);
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(b));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                while (rs.next()) {
                    add(new Marker(new MapPos(rs.getDouble("x"), rs.getDouble("y")), markerStyle));
                }
                ps.close();

                // The second query reuses the same connection to read the line geometries for the
                // same line number.
                ps = connection.prepareStatement("SELECT geometry,color from metro_lines WHERE linenumber=?");
                ps.setInt(1, lineNumber);
                rs = ps.executeQuery().unwrap(SpatialResultSet.class);

                while (rs.next()) {
                    List<LineGeometry> geometryList;
                    Geometry linePolyLine = rs.getGeometry("geometry");
                    // A geometry that is neither a collection nor a line string, or a null one,
                    // gives an empty list, so nothing is drawn for that row.
                    if ((geometryList = toLineGeometries(linePolyLine)) != null) {
                        try {
                            LineStyleBuilder lineBuilder = new LineStyleBuilder();
                            lineBuilder.setWidth(5.6f);
                            lineBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
                            lineBuilder.setStretchFactor(10);
                            // keep the stored RGB and apply a fixed alpha
                            int color = Color.parseColor(rs.getString("color")) & 0x00FFFFFF | 0x90000000;
                            // For example, "#FF0000" parses to 0xFFFF0000, masks to 0x00FF0000 and
                            // becomes 0x90FF0000: the same red at about 56 percent opacity.
                            lineBuilder.setColor(new com.carto.graphics.Color(color));

                            for (LineGeometry geometry : geometryList) {
                                add(new Line(geometry, lineBuilder.buildStyle()));
                            }
                        } catch (Exception ex) {
                            // A color string that Color.parseColor cannot read skips only that
                            // row; later rows are still drawn.
                            ex.printStackTrace();
                        }
                    }
                }

            } catch (SQLException e) {
                // A database error stops loading; markers and lines already added stay on the map.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Flattens a geometry into carto line geometries. Collections, such as a multi line
         * string, are walked recursively and each part is converted; each line string becomes one
         * LineGeometry with its coordinates copied in order; any other kind is dropped. A multi
         * line string with two parts therefore yields two entries.
         */
        public List<LineGeometry> toLineGeometries(Geometry linePolyLine) {
            List<LineGeometry> list = new ArrayList<>();
            if (linePolyLine instanceof GeometryCollection) {
                int count = linePolyLine.getNumGeometries();
                for (int i = 0; i < count; i++) {
                    list.addAll(this.toLineGeometries(linePolyLine.getGeometryN(i)));
                }
            } else if (linePolyLine instanceof LineString) {
                Coordinate[] coordinates = ((LineString) linePolyLine).getCoordinates();
                MapPosVector mapPoints = new MapPosVector();
                for (Coordinate coordinate : coordinates) {
                    mapPoints.add(new MapPos(coordinate.x, coordinate.y));
                }
                list.add(new LineGeometry(mapPoints));
            }

            return list;
        }
    }
}
