/*
 * Shows points of interest from a local database table as tappable map markers, filtered by type,
 * by id, or both. Each setFilter builds a SELECT on `table` and passes it to loadFormDB, which
 * replaces the overlay's items with one marker per row whose geometry blob parses as a point,
 * taking its icon from LayerIcon by type. Tapping a marker runs onTap, which queries that row
 * again by id and type to fill one InfoDialog shared by all instances. It then wires the dialog's
 * four buttons to RouteTo handlers that route to or from the point, centre the map on it, or open
 * a nearby search.
 */
package org.zenvevex.map.traffic.tehran;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;

import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.map.utils.database.DatabaseAdapter;
import org.zenvevex.neshan.Factory;
import org.zenvevex.neshan.NeshanMapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class NearbyOverlay extends ArrayItemizedOverlay 
{
	private static final String TAG="xx";
	
	
	/**
	 * Static, so a tap on any NearbyOverlay replaces the dialog opened by another one.
	 */
	private static InfoDialog dialog;
	/**
	 * Static monitor guarding the shared dialog across all instances, since the synchronized
	 * method only locks the current instance.
	 */
	private static Object lock=new Object();
	
	protected Context context;
	/**
	 * Column read for the item id; when null, loadFormDB falls back to the first column.
	 */
	private String idName=null;
	protected String table="nearby";
	protected NeshanMapView map;
	
	public NearbyOverlay(Context context,NeshanMapView map)
	{
		super(null);
		this.context=context;
		idName="id";
		this.map=map;
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	public boolean setFilter(String type)
	{

		// Any exception while loading is caught and reported as false, and the overlay may then
		// hold no items because loadFormDB clears them first.
		String sql="SELECT * FROM "+table+" where type='"+escapeSql(type)+"'";
		boolean result=false;
		try{
			loadFormDB(sql);
			result=true;
		}catch(Exception e)
		{
			e.printStackTrace();
			result=false;
		}

		return result;
	}

	public boolean setFilter(int id,String type)
	{
		String sql="SELECT * FROM "+table+" where type='"+escapeSql(type)+"' and id='"+id+"'";
		boolean result=false;
		try{
			loadFormDB(sql);
			result=true;
		}catch(Exception e)
		{
			e.printStackTrace();
			result=false;
		}

		return result;
	}

	public boolean setFilter(int id)
	{
		String sql="SELECT * FROM "+table+" where id='"+id+"'";
		boolean result=false;
		try{
			loadFormDB(sql);
			result=true;
		}catch(Exception e)
		{
			e.printStackTrace();
			result=false;
		}

		return result;
	}
	protected void loadFormDB(String sql) throws Exception
	{
		// Clearing first makes each filter call replace the markers instead of adding to them.
		clear();
		DatabaseAdapter db = Factory.getInstance(null).getDataBase(context);
	
		Cursor data=db.query(sql);
		data.moveToFirst();
		while ( !data.isAfterLast()) 
		{
			WKBParser parser=new WKBParser(data.getBlob(data.getColumnIndex("GEOMETRY")));
			// Rows whose geometry is not a point are skipped, so the number of markers can be
			// lower than the number of rows.
			if(parser.getType() == WKBParser.GeoType.Point)
			{
				int id;
				if(idName == null)
					id =data.getInt(0);
				else
					id= data.getInt(data.getColumnIndex(idName));
				String type=data.getString(data.getColumnIndex("type"));
				OverlayItem it = new NearByOverlayItem(id,type,parser.readPoint(),String.valueOf(id), null,
						ArrayItemizedOverlay.boundCenter(getMarker(type)));
				addItem(it);
			}
			data.moveToNext();
		}
		// populate runs once after all rows are added, so the overlay picks up the new item list
		// in a single step.
		populate();
	}
	protected Drawable getMarker(String type)
	{
		// Types with no LayerIcon entry fall back to the routing marker drawable.
		Integer id=LayerIcon.get(type);
		if(id ==null)
			id=R.drawable.marker_routing_a;
		return context.getResources().getDrawable(id);
	}
	@Override
	protected synchronized boolean onTap(int index) 
	{
		synchronized (lock) 
		{
			NearByOverlayItem x = (NearByOverlayItem) createItem(index);
			
			// Only one dialog is kept open: a still-visible previous one is dismissed before the
			// new one is shown.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			dialog = new InfoDialog(context);
			dialog.show();
			
			try 
			{
				DatabaseAdapter db = Factory.getInstance(null).getDataBase(context);
				// The row is looked up by both id and type, matching how items were created in
				// loadFormDB. If the lookup throws, the dialog stays open with no data and no
				// button handlers.
				Cursor res = db.query("SELECT * from "+table+" where id=" + String.valueOf(x.getID()) + " and type='"+escapeSql(x.getType())+"'");
				res.moveToFirst();
				
				dialog.setData(res.getString(res.getColumnIndex("name")),res.getString(res.getColumnIndex("desc")),res.getString(res.getColumnIndex("type")));
				dialog.findViewById(R.id.RoutToHere).setOnClickListener(new RouteTo(x.getPoint(), dialog, 0));
				dialog.findViewById(R.id.RoutFromHere).setOnClickListener(new RouteTo(x.getPoint(), dialog, 1));
				dialog.findViewById(R.id.FocusOnHere).setOnClickListener(new RouteTo(x.getPoint(), dialog, 2));
				dialog.findViewById(R.id.NearBy).setOnClickListener(new RouteTo(x.getPoint(),dialog,3));
				db.close();
			}
			catch (IOException ex) 
			{
				ex.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
	
			return super.onTap(index);
		}
	}

	private class RouteTo implements android.view.View.OnClickListener
	{

		private GeoPoint p;
		private int clickValue;
		/**
		 * value chooses the action: 0 routes to the point, 1 routes from it, 2 centres the map on
		 * it, 3 opens a nearby search.
		 */
		RouteTo(GeoPoint pt,Dialog d,int value)
		{
			p=pt;
			di=d;
			clickValue=value;
		}
		private Dialog di;
		@Override
		public void onClick(View v) 
		{
			// The dialog is dismissed before the action runs. Codes 0, 1 and 3 cast context to
			// MainActivity, so the overlay must be created with that activity.
			di.dismiss();
			switch (clickValue) 
			{
				case 0:
					((MainActivity) context).routeTo(p);
					break;
				case 1:
					((MainActivity) context).routeFrom(p);
					break;
				case 2:
					// Centres the map on the point at zoom level 16.
					map.setZoomCentre(p,(byte)16);
					break;
				case 3:
					((MainActivity)context).NearByInDialog(p);
					break;
				default:
					break;
			}
			
		}
		
	}
}
