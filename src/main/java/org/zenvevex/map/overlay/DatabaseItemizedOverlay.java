package org.zenvevex.map.overlay;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.map.utils.database.DatabaseAdapter;
import org.zenvevex.neshan.Factory;

/**
 * This ItemizedOverlay loads items from the database
 * 
 */
public class DatabaseItemizedOverlay extends ArrayItemizedOverlay {
	protected String table;
	protected Context context;
	private final static String TAG = "xx";
	private String idName=null;

	/**
	 * load points from table, uses the first column to get id of point
	 * @param context
	 * @param table
	 * @param defaultMarker
	 *            drawable marker for points
	 * @throws Exception 
	 */
	public DatabaseItemizedOverlay(Context context, String table,
			Drawable defaultMarker) throws Exception {
		this(context, table, defaultMarker, null);
		Log.d("xx", "65746354841575");
	}

	/**
	 * load points from table, uses "idName" field to get id of point
	 * @param context
	 * @param table
	 * @param defaultMarker
	 *            drawable marker for points
	 * @param idName
	 * @throws Exception 
	 */
	public DatabaseItemizedOverlay(Context context, String table,
			Drawable defaultMarker, String idName) throws Exception {
		super(defaultMarker);
		Log.d("xx", "asdajshdkasdjasdasdasd");		
		this.table = table;
		this.context = context;
		this.idName=idName;
		DatabaseAdapter db=Factory.getInstance(null).getDataBase(context);
		loadFormDB(db);
		
	}
	
	protected void loadFormDB(DatabaseAdapter db) throws Exception{
		// Every column of the table is read; the table name is concatenated into the SQL text, so
		// it must be a valid identifier from a known source.
		Cursor data = db.query("select * from " + table);		
		Log.d(TAG,"sql:"+"select * from " + table);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and no items are added.
		data.moveToFirst();
		int id;
		while (!data.isAfterLast()) {
			// The table needs a column named GEOMETRY holding WKB; rows whose geometry is not a
			// Point are skipped.
			WKBParser parser = new WKBParser(data.getBlob(data.getColumnIndex("GEOMETRY")));
			Log.v("mm", "g type in neshan" + parser.getType());
			if (parser.getType() == WKBParser.GeoType.Point) {
				// With no idName, column 0 supplies the id, so the first column must be the
				// integer key.
				if (idName == null)
					id = data.getInt(0);
				else
					id = data.getInt(data.getColumnIndex(idName));
				Log.d(TAG,"id:"+String.valueOf(id));
				// The id doubles as the item title, so a row with id 42 gets the title "42" and no
				// snippet.
				OverlayItem item = new OverlayItemDb(id, parser.readPoint(),
						String.valueOf(id), null);
				this.addItem(item);
			}
			data.moveToNext();
		}

	}

}
