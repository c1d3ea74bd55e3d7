/*
 * Loads point rows from a database into a marker source on a background task and hands clicks on
 * those markers to subclasses. The constructor builds two marker styles from a drawable and then
 * starts LoadTask, which runs queryRows and loadElements off the UI thread. queryRows first reads
 * the named table directly and, if that statement fails, falls back to the points table filtered
 * by layer name. Each row becomes a DbMarkerItem styled by getStyle, and a click on such a marker
 * goes to acceptItem.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.carto.core.MapPos;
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
import app.map.overlay.DbMarkerItem;
import app.map.overlay.ElementClickListener;
import org.zenvevex.map.utils.DrawableConverter;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * base class for setting markers from database.
 */
public abstract class DbMarkerLayer extends PointMarkerSource implements ElementClickListener {


    public final String table;
    public final Context context;
    /**
     * Column read as each marker's id; the constructor that takes a query mode always passes "id".
     */
    public final String idColumn;
    public int queryMode=0;// above 1 the fallback query also loads transparent points

    public DbMarkerLayer(Context context,String table, Drawable drawable, Connection connection, int queryMode) {
        this(context,table, drawable, connection, "id");
		this.queryMode = queryMode;

    }

    /**
     * Shared by every opaque row: getStyle sets a new placement priority on it before each build,
     * and after initStyles its color is opaque white.
     */
    public  MarkerStyleBuilder styleBuilder;
    /**
     * Built once with a white tint at alpha 100 of 255 and reused for every row flagged
     * transparent.
     */
    public MarkerStyle transparentStyle;



    public DbMarkerLayer(Context context,String table, Drawable drawable, Connection connection,String idColumn) {
        super(MapView.PROJECTION,LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);

        this.table = table;
        this.context=context;
        this.idColumn = idColumn;
        // A null drawable leaves both styles unset and skips loading, so the source stays empty.
        if (drawable!=null){
            initStyles(drawable);
            // Markers appear only after the AsyncTask finishes, some time after the constructor
            // returns.
            new LoadTask().execute(connection);
        }
    }

    public void initStyles(Drawable drawable){
        Bitmap bitmap = DrawableConverter.toBitmap(drawable);
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        builder.setSize(15);
        builder.setHideIfOverlapped(false);
        builder.setColor(new Color((short)0xff, (short)0xff, (short)0xff, (short)100));
        transparentStyle = builder.buildStyle(); //cache this style
        // The same builder then serves opaque markers, so the translucent color must be built into
        // transparentStyle before this line.
        builder.setColor(new Color(0xffffffff));
        styleBuilder=builder;
    }


    public ResultSet queryRows(Connection connection) {
        //try to load selected table
		ResultSet resultSet = null;
        try {
            // The table must have a GEOMETRY column; its coordinates are aliased as x and y for
            // loadElements.
            resultSet = connection.createStatement().executeQuery("SELECT *,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from "+table);

        } catch (SQLException ex){
            //fall back to the points of the layer
            String sql;
            try {
                // Traps are always excluded; transparent points are kept only when queryMode is
                // above 1.
                if (queryMode>1)
                    sql = "SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points join layers on(points.layer_id=layers.id) where layers.`table`=? and points.is_trap = 0";
                else
                    sql = "SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points join layers on(points.layer_id=layers.id) where layers.`table`=? and points.is_transparent = 0 and points.is_trap = 0";
                PreparedStatement statement = connection.prepareStatement(sql);
                statement.setString(1, table);
                resultSet = statement.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Null when both queries fail, which loadElements treats the same as an empty result.
        return resultSet;
    }

    public void loadElements(Connection connection) throws SQLException {
        ResultSet resultSet = queryRows(connection);
        // This next call both rejects an empty result and moves to the first row, which is why the
        // loop below is a do-while.
        if(resultSet == null || !resultSet.next())
            return;
        // Stays -1 when the result has no is_transparent column, as with a table read directly;
        // getStyle then treats every row as opaque.
        int columnIndexTransparent=-1;
        try{
            columnIndexTransparent=resultSet.findColumn("is_transparent");
        }catch(SQLException e){

        }
        // Markers are collected here and passed to addAll in one batch after the last row.
        VectorElementVector elements=new VectorElementVector();
        do {
            int id=resultSet.getInt(idColumn);
            MapPos pos = new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y"));
            DbMarkerItem item = new DbMarkerItem(id, pos,getStyle(resultSet,id,columnIndexTransparent));
            elements.add(item.getMarker());
        }while (resultSet.next());
        addAll(elements);

    }

    public MarkerStyle getStyle(ResultSet resultSet, int id,int columnIndexTransparent) throws SQLException {
        if (columnIndexTransparent!=-1){
            boolean transparent=resultSet.getInt(columnIndexTransparent)!=0;
            if (transparent) {
                return transparentStyle;
            }
        }
        // Example: id 3 gets priority -3 and id 10 gets -10, so the marker with id 3 wins when
        // they overlap.
        styleBuilder.setPlacementPriority(-id);//lower ids get a higher placement priority
        return styleBuilder.buildStyle();
    }



    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        // Only markers whose __class_name metadata is "OverlayItemDb" reach the subclass; anything
        // else is reported as not handled.
        if (vectorElement instanceof Marker && "OverlayItemDb".equals(vectorElement.getMetaDataElement("__class_name").getString())){
            return acceptItem(new DbMarkerItem((Marker)vectorElement));
        }
        return false;
    }

    /**
     * Subclasses decide what a click does; the return value tells the caller whether the click was
     * handled.
     */
    public abstract boolean acceptItem(DbMarkerItem item);

    public class LoadTask extends AsyncTask<Connection, Void, Void> {

        @Override
        public Void doInBackground(Connection... connections) {
            try {
                // Only the first connection given to execute is used; a SQL error is printed and
                // the source keeps no new markers.
                loadElements(connections[0]);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
