/*
 * Reads the polygons that belong to a named layer from the database and adds them to this source
 * as styled vector polygons. Loading runs synchronously in the constructor through loadPolygons,
 * which keeps only rows whose geometry is a single polygon. addPolygon copies each ring's
 * coordinates, and the fill and outline colors both come from getColor with a lowered alpha.
 */
package app.map.layer;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.datasources.LocalSpatialIndexType;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.map.overlay.PointMarkerSource;

import app.data.ServiceFactory;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;

/**
 * Layer that loads polygons from the database
 */
public class SpatialPolygonLayer extends PointMarkerSource {



    public final String table;

    public SpatialPolygonLayer(Context context, String table) {
        // Uses no spatial index unless the three-argument constructor is called.
        this(context,table, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);
    }


    /**
     * Base ARGB color for outline and fill; a subclass can override it to recolor the layer.
     */
    public int getColor() {
        return 0xff0000ff;
    }



    /**
     * Loads the polygons of a layer from the database
     * @param table table name of the layer
     */
    public final void loadPolygons(Context context, String table) throws SQLException {
        // A new connection is taken for each call and closed in the outer finally, whether the
        // query succeeds or throws.
        Connection connection= ServiceFactory.getConnection(context);
        try {
            // The connection is wrapped so the result can be unwrapped into a SpatialResultSet,
            // which decodes the GEOMETRY column.
            Connection wrap = SFSUtilities.wrapConnection(connection);
            PreparedStatement statement = wrap.prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
            try {
                statement.setString(1,table);
                ResultSet result= statement.executeQuery();

                SpatialResultSet spatialResult = result.unwrap(SpatialResultSet.class);
                while (spatialResult.next()){
                    Geometry geometry = spatialResult.getGeometry("GEOMETRY");
                    // Other geometry types, such as multipolygons, are skipped without notice.
                    if (geometry instanceof Polygon){
                        Polygon g = (Polygon)geometry;
                        addPolygon(g);
                    }
                }
                result.close();
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }

    }

    public final LineStyle buildLineStyle() {
        LineStyleBuilder builder=new LineStyleBuilder();
        // The mask keeps the color and caps alpha: 0xff0000ff becomes 0xa00000ff, a
        // semi-transparent blue outline.
        builder.setColor(new Color(getColor()&0xa0ffffff));
        builder.setWidth(1.2f);
        return builder.buildStyle();
    }


    public final PolygonStyle buildPolygonStyle(){
        PolygonStyleBuilder builder = new PolygonStyleBuilder();
        builder.setLineStyle(buildLineStyle());
        // A fill mask of 0x30 leaves much less alpha: 0xff0000ff becomes 0x300000ff.
        builder.setColor(new Color(getColor()&0x30ffffff));
        return builder.buildStyle();
    }


    public SpatialPolygonLayer(Context context,String table, LocalSpatialIndexType spatialIndex) {
        super(MapView.PROJECTION,spatialIndex);

        this.table = table;
        try {
            // A SQL error is printed and the layer keeps whatever polygons were added before it.
            loadPolygons(context,table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public final void addPolygon(Polygon value) {
        MapPosVector linePoses = new MapPosVector();
        // The exterior ring includes the closing point; interior rings are passed as holes.
        Coordinate[] coords = value.getExteriorRing().getCoordinates();
        for (int i = 0; i < coords.length; i++) {
            Coordinate coord =  coords[i];
            linePoses.add(new MapPos(coord.x,coord.y));
        }
        MapPosVectorVector holes = new MapPosVectorVector();
        // Each interior ring becomes one hole in the same polygon geometry.
        for (int h = 0; h < value.getNumInteriorRing(); h++) {
            MapPosVector holePoses = new MapPosVector();
            for (Coordinate coord : value.getInteriorRingN(h).getCoordinates()) {
                holePoses.add(new MapPos(coord.x,coord.y));
            }
            holes.add(holePoses);
        }
        PolygonGeometry polygonGeometry = new PolygonGeometry(linePoses, holes);
        // Each polygon gets its own style built from the current getColor value.
        com.carto.vectorelements.Polygon polygon = new com.carto.vectorelements.Polygon(polygonGeometry,buildPolygonStyle());
        add(polygon);
    }
}
