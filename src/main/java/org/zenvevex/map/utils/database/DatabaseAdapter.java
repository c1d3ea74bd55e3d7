package org.zenvevex.map.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseAdapter extends SQLiteAssetHelper{

	/**
	 * setForcedUpgrade makes the helper replace the database from assets whenever version rises.
	 * SQLiteAssetHelper copies the asset databases/NAME to the database NAME, so the asset's name
	 * names both.
	 */
	public DatabaseAdapter(Context context, String dbName, int version, String assetsName) {
		super(context, assetsName, null, null, version);
		setForcedUpgrade();
	}
	
	public Cursor query(String query){
		// Logs the full SQL text before running it.
		Log.d("xx","run:"+query);
		return getReadableDatabase().rawQuery(query, null);
	}
	
	public Cursor query(String query,String[] arg){
		return getReadableDatabase().rawQuery(query, arg);
	}
	
}
