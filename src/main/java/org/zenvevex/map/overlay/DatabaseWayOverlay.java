/*
 * Builds a way overlay from a database table as soon as it is constructed. Each row's GEOMETRY
 * blob is parsed as WKB, and only Polygon rows are kept: their point list becomes the single ring
 * of one OverlayWay, which is added to the overlay. Rows of any other geometry type are skipped.
 */
package org.zenvevex.map.overlay;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;

import java.util.ArrayList;

import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.map.utils.database.DatabaseAdapter;
import org.zenvevex.neshan.Factory;

public class DatabaseWayOverlay extends ArrayWayOverlay{

	protected String table;
	private final static String TAG = "xx";

	
	public DatabaseWayOverlay(Context context,String table,Paint defaultPaint, Paint defaultpaintOutline) throws Exception {
		super(defaultPaint, defaultpaintOutline);
		this.table=table;		
		// Loading happens inside the constructor, so the ways are in place before the constructor
		// returns, and any query or parse error is thrown to the caller.
		DatabaseAdapter db=Factory.getInstance(null).getDataBase(context);
		loadFormDB(db);
	}
	
	private void loadFormDB(DatabaseAdapter db) throws Exception{
		 Cursor data= db.query("select * from "+table);
		 
		 data.moveToFirst();
		    while(!data.isAfterLast()){
		    	WKBParser parser=new WKBParser(data.getBlob(data.getColumnIndex("GEOMETRY")));
		    	 if(parser.getType()==WKBParser.GeoType.Polygon)
		    	 {
		    		 // The outer array has one slot, so each polygon becomes one way with a single
		    		 // point array.
		    		 GeoPoint[][] pt = new GeoPoint[1][];
		    		 ArrayList<GeoPoint> points=parser.readLine();
		    		 pt[0] = new GeoPoint[points.size()];
	    			 for(int i=0;i<points.size();i++)
	    					 pt[0][i]=points.get(i);
	    			 OverlayWay way = new OverlayWay(pt);
						this.addWay(way);
	    		 }
		    	       // The cursor advances for every row, polygon or not, so the loop always
		    	       // reaches the end.
		    	       data.moveToNext();
		    }
		  
		
	}

}
