package org.zenvevex.map.utils.database;

import android.database.Cursor;
import android.util.Log;

/**
 * Walks a Cursor one row at a time, copying every column as a string into a DatabaseRow keyed by
 * the cursor's column names.
 */
public class DatabaseResult {
	private Cursor resultCursor;
	private static final String TAG = "xx";
	public DatabaseResult(Cursor c){
		resultCursor=c;
	}
	public DatabaseRow fetch(){
		DatabaseRow row=null;
		String[] r= new String[resultCursor.getColumnCount()];
		try{
		// Each call advances the cursor. Past the last row it returns null, and any exception is
		// logged and also yields null.
		resultCursor.moveToNext();
		if(resultCursor.isAfterLast())
			return null;
		for (int i = 0; i < resultCursor.getColumnCount(); i++) {
			r[i]=resultCursor.getString(i);
		}
		row =new DatabaseRow(r, resultCursor.getColumnNames());
		}
		catch(Exception e)
		{	
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
			
		}
		return row;
	}
}
