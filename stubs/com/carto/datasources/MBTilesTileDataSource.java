// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.carto.core.StringMap;

public class MBTilesTileDataSource extends TileDataSource {
    private final String path;

    public MBTilesTileDataSource(String path) {
        // The zoom range is fixed at 0 to 14 here, while the SDK detects it from the file.
        super(0, 14);
        this.path = path;
    }

    // The file's "metadata" table (name/value); empty if it cannot be read.
    public StringMap getMetaData() {
        StringMap meta = new StringMap();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("SELECT name, value FROM metadata", null);
            while (c.moveToNext()) meta.set(c.getString(0), c.getString(1));
            c.close();
        } catch (Throwable t) {
            // unreadable file: no metadata
        } finally {
            if (db != null) db.close();
        }
        return meta;
    }
}
