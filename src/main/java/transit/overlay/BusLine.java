/*
 * Models a bus line drawn on the map as its route geometry plus a marker for each of its stations.
 * Adding it to the map first draws the route through the inherited line drawing. It then starts a
 * background task that reads the line's stations from the database and adds them to the same data
 * source, so stations can appear after the route.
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

public class BusLine extends LineOverlay{

	public String lineCode=null;
	
	public BusLine(
			int id ,
			Geometry point,
			Geometry geom ,
			String name ,
			String address ,
			String type ,
			String label,
			String lineCode) {

		super(id, geom, name, address, type, label);
		// An optional point geometry replaces the position the parent took from the route's
		// interior point; its centroid is used, so any geometry type works here.
		if(point!=null)
			setPosition(new MapPos(point.getCentroid().getX(), point.getCentroid().getY()));
		this.lineCode=lineCode;
	}
	
	public String getLineCode() {
		return lineCode;
	}
	
	/**
	 * Inner rather than static, so the query can call the enclosing line's getFullId. Expects
	 * params[0] to be a Context and params[1] the LocalVectorDataSource, or the casts fail.
	 */
	public class BusStationLoader extends AsyncTask<Object, Void, Void>{

		@Override
		public Void doInBackground(Object... params) {
			Context ctx=(Context) params[0];
			LocalVectorDataSource ds=(LocalVectorDataSource) params[1];
			PreparedStatement stat=null;
			ResultSet rs=null;
			try {
				stat=ServiceFactory.getConnection(ctx).
						prepareStatement("SELECT s.ID as bid, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM BUS_STATIONS "
								+ " s join STATION_LINE sl on (s.ID=sl.STATION_ID)"
								+ " WHERE sl.LINE_ID=?");
				// The full id joins the point id with any suffix, so a line built with a suffix
				// matches STATION_LINE rows under that combined id.
				stat.setLong(1, getFullId());
				
				rs=stat.executeQuery();
				MarkerStyleBuilder mb = new MarkerStyleBuilder();
				mb.setSize(7);
				mb.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
						BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_bus)));
				mb.setHideIfOverlapped(false);
				MarkerStyle ms = mb.buildStyle();
				while(rs.next()){
					VectorElement marker = new Marker(new MapPos(rs.getDouble("x"),rs.getDouble("y")),ms);
					// Same "busstations" tag that GamePoint.addToMap keeps for points of that
					// type, so both kinds of station marker carry matching metadata.
					marker.setMetaDataElement("type", new Variant("busstations"));	
					marker.setMetaDataElement("id", new Variant(rs.getInt("bid")+""));
					ds.add(marker);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					if(rs!=null) rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					if(stat!=null) stat.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
	}

	@Override
	public void addToMap(Context ctx, LocalVectorDataSource ds) {
		super.addToMap(ctx, ds);
		// Runs after the route is added; the loader adds its markers from a background thread.
		new BusStationLoader().execute(ctx, ds);
	}

	public BusLine(int id ,
			Geometry point,Geometry geom,
			String name ,
			String address ,
			String type ,
			String label,
			String lineCode , String suffix) {
		// Passes the suffix on so getFullId includes it.
		super(id, geom, name, address, type, label,suffix);
		if(point!=null)
			setPosition(new MapPos(point.getCentroid().getX(), point.getCentroid().getY()));
		this.lineCode=lineCode;
	}

}
