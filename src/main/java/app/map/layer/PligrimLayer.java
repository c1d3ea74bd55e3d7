/*
 * Draws one line of a configurable line-and-station data set: station points as icon markers and
 * line geometries as semi-transparent lines, all added to this marker source. The constructor
 * receives the table names, the column that holds the line number and the icon, and the line
 * number is taken from the layer name. The constructor also starts a background task that runs the
 * two queries in order, stations first, so markers appear only after it has run.
 */
package app.map.layer;

import android.content.Context;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.map.overlay.PointMarkerSource;

import app.data.ServiceFactory;
import map.place.GeoLayerRequest;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;

@Deprecated
public class PligrimLayer extends PointMarkerSource {

    public final Context context;
    public final int lineNumber;
    /**
     * Table and column names are spliced into the SQL text, so they must be valid identifiers;
     * only the line number is bound as a parameter.
     */
    public final String lineTable;
    public final String stationTable;
    public final String columnName;
    public final String iconFile;

    public PligrimLayer(Context context, GeoLayerRequest request, String lineTable, String stationTable, String columnName, String iconFile) {
        super(MapView.PROJECTION);
        this.context = context;
        this.lineNumber = parseLineNumber(request);
        this.lineTable = lineTable;
        this.stationTable = stationTable;
        this.columnName = columnName;
        this.iconFile = iconFile;
        new PligrimLoadTask().execute();

    }

    // the line number is the trailing digits of the layer name
    public final int parseLineNumber(GeoLayerRequest request) {
        // For "__pligrim_12" the greedy \w+ backtracks to "pligrim" and group 1 is "12", giving
        // 12; "__a_b_3" yields 3. A name without a trailing "_digits" part, such as "__pligrim"
        // itself, gives 0.
        Pattern p = Pattern.compile("__\\w+_(\\d+)");
        Matcher m = p.matcher(request.getName());
        int ret = 0;
        try {
            if (m.find()) {
                ret = Integer.parseInt(m.group(1));
            }
        } catch (Exception ex) {
            // Digits too long for an int make parseInt throw; the error is printed and the line
            // number stays 0.
            ex.printStackTrace();
        }
        return ret;
    }

    public class PligrimLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... unused) {

            // Rows whose columnName value equals lineNumber are selected; the station table must
            // have a GEOMETRY column whose X and Y become marker positions.
            final String sql = "SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM " + stationTable + "  s WHERE s." + columnName + "=?";
            try {
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setInt(1, lineNumber);
                SpatialResultSet rs = ps.executeQuery().unwrap(SpatialResultSet.class);

                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15.0f);
                // The icon is read from the app's assets under icons/, e.g. "mookeb.png" loads
                // "icons/mookeb.png".
                markerStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("icons/" + iconFile));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                while (rs.next()) {
                    add(new Marker(new MapPos(rs.getDouble("x"), rs.getDouble("y")), markerStyle));
                }
                ps.close();

                // The line table must have geometry and color columns, and color is read as a
                // string for Color.parseColor.
                ps = connection.prepareStatement("SELECT geometry,color from " + lineTable + " WHERE " + columnName + "=?");
                ps.setInt(1, lineNumber);
                rs = ps.executeQuery().unwrap(SpatialResultSet.class);

                while (rs.next()) {
                    List<LineGeometry> geometryList;
                    Geometry linePolyLine = rs.getGeometry("geometry");
                    if ((geometryList = toLineGeometries(linePolyLine)) != null) {
                        try {
                            LineStyleBuilder lineBuilder = new LineStyleBuilder();
                            lineBuilder.setWidth(4);
                            lineBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
                            lineBuilder.setStretchFactor(10);
                            // keep the stored RGB and apply a fixed alpha
                            int color = Color.parseColor(rs.getString("color")) & 0x00FFFFFF | 0x90000000;
                            // A stored "#00FF00" becomes 0x9000FF00: the RGB is kept and the alpha
                            // is fixed at 0x90.
                            lineBuilder.setColor(new com.carto.graphics.Color(color));

                            for (LineGeometry geometry : geometryList) {
                                add(new Line(geometry, lineBuilder.buildStyle()));
                            }
                        } catch (Exception ex) {
                            // An unreadable color string skips only that row's lines.
                            ex.printStackTrace();
                        }
                    }
                }

            } catch (SQLException e) {
                // A database error ends the load; whatever was added before it stays.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Collections are walked recursively, each line string becomes one LineGeometry in
         * coordinate order, and any other geometry, or null, adds nothing.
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
