/*
 * Draws a metro line in its own fixed colour, with markers for its stations loaded in the
 * background from the METRO_STATIONS table. It reuses BusLine's constructor without an id suffix
 * but replaces addToMap entirely, so it uses neither the bus station loader nor the default line
 * colour.
 */
package transit.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.data.ServiceFactory;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetroLine extends BusLine{
	
	/**
	 * Stations are matched by LINENUMBER against the plain point id, not getFullId. Expects a
	 * Context and the data source as its two parameters.
	 */
	public class MetroStationLoader extends AsyncTask<Object, Void, Void>{

		@Override
		public Void doInBackground(Object... params) {
			Context ctx=(Context) params[0];
			LocalVectorDataSource ds=(LocalVectorDataSource) params[1];
			try {
				PreparedStatement stat=ServiceFactory.getConnection(ctx).
			    		prepareStatement("SELECT ID, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS "
	    				+ " s WHERE s.LINENUMBER=?");
				try {
				stat.setInt(1, getPointId());
			    
				ResultSet rs=stat.executeQuery();
				MarkerStyleBuilder mb = new MarkerStyleBuilder();
				mb.setSize(15);
				mb.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
						BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_metro)));
				mb.setHideIfOverlapped(false);
				MarkerStyle ms = mb.buildStyle();
				while(rs.next()){
					VectorElement marker = new Marker(new MapPos(rs.getDouble("x"),rs.getDouble("y")),ms);
					// These markers get only an id tag and no type tag, unlike bus station
					// markers.
					marker.setMetaDataElement("id", new Variant(rs.getInt("ID")+""));
					ds.add(marker);
				}
				} finally {
					stat.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		
		
	}
	
	public MetroLine(int id ,Geometry point, Geometry geom,
			String name ,
			String address ,
			String type ,
			String label,
			int staticColor) {
			super(id,point ,geom,name,address,type,label,null);
			// Stored in lineColor; only its RGB bits are used when drawing.
			lineColor=staticColor;
	}

	@Override
	public void addToMap(Context ctx, LocalVectorDataSource ds) {
		// line colour with a fixed semi-transparent alpha
		int c=0x70000000 | (lineColor & 0xffffff);
		addLines(ds, c);
		// Stations are added after the lines, from the background task.
		new MetroStationLoader().execute(ctx,ds);
		}
	
	
}
