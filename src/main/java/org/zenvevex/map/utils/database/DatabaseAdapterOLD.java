/*
 * Unzips a database from the app's assets onto external storage and opens that file directly with
 * SQLiteDatabase.openDatabase. The constructor prepares the target directory, then extracts the
 * asset, then opens the file; query and isOpen use that handle. The helper's onCreate and
 * onUpgrade only log. Because super gets a null name, they concern the helper's own in-memory
 * database, not the extracted file.
 */
package org.zenvevex.map.utils.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseAdapterOLD extends SQLiteOpenHelper{
	private SQLiteDatabase db;
	private static final String NESHAN_DIR = "/Android/data/org.zenvevex.neshan/";
	private static final String TAG = "xx";
	Context context;
	/**
	 * Creates the directory if needed, then throws IllegalArgumentException if it is still
	 * missing, is not a directory, or cannot be read or written.
	 */
	private static File createDirectory(String dir) {
	    File result = new File(dir);
	    if (!result.exists() && !result.mkdirs()) {
	        throw new IllegalArgumentException("could not create directory: " + result);
	    }
	    if (!result.isDirectory()) {
	        throw new IllegalArgumentException("not a directory: " + result);
	    }
	    if (!result.canRead()) {
	        throw new IllegalArgumentException("cannot read directory: " + result);
	    }
	    if (!result.canWrite()) {
	        throw new IllegalArgumentException("cannot write directory: " + result);
	    }
	    return result;
	}
	
	public DatabaseAdapterOLD(Context context ,
			String dbName,String assetsName) throws IOException {
		super(context, null,null,2);
		this.context=context;

		// The directory lies under the external storage root. If it cannot be prepared, the
		// process exits before any file is touched.
		String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath()+NESHAN_DIR;
		try {
		    //this path is always directory;
		    createDirectory(sdCardDir);
		  } catch (IllegalArgumentException e) {
			  e.printStackTrace();
			  Toast.makeText(context, "خطا: لطفا کارت حافظه را بررسی نمایید", Toast.LENGTH_LONG);	
			  System.exit(0);
			  return;
		  }
		String dbFile=sdCardDir+"/"+dbName;
		File file = new File(dbFile);
		// Extraction runs on every construction, so the file on storage is overwritten from the
		// asset each time.
		initDB(dbFile,assetsName);
	
		Log.d(TAG,"dbFile:"+dbFile);
		db=SQLiteDatabase.openDatabase(
				dbFile,
				null,0x00000020);
	}
	
	public boolean isOpen(){
		return db.isOpen();
	}
	private void initDB(String dbName,String assetsName) throws IOException{
		InputStream in = context.getAssets().open(assetsName);
		unpackZip(in,dbName);
	}

	public Cursor query(String query) throws Exception{
		return db.rawQuery(query, null);
	}
	

	private  boolean unpackZip(InputStream is,String dbName) throws FileNotFoundException, IOException
	{ 
		ZipInputStream zis;
		zis = new ZipInputStream(new BufferedInputStream(is)); 
		ZipEntry ze;

		while((ze = zis.getNextEntry()) != null) 
		{
	         ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	        
	         // Each read of up to 1024 bytes passes through baos, which is reset after every
	         // chunk, so it never holds more than one chunk.
	         byte[] buffer = new byte[1024]; 
	         int count=0; 
	         // Each entry opens a new FileOutputStream on the same dbName path, which truncates
	         // the file. With several entries, only the last entry's bytes remain.
	         FileOutputStream fout = new FileOutputStream(dbName);
	         while ((count = zis.read(buffer)) != -1) 
	         {	                
	             baos.write(buffer, 0, count); 
	             byte[] bytes = baos.toByteArray(); 
	             fout.write(bytes); 
	             baos.reset(); 
	         }
	         fout.close();
	         zis.closeEntry();
		}


		zis.close();

		return true;
	}
	@Override
	public void onCreate(SQLiteDatabase arg0) {
		Log.d("xx","dbOPEN");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		Log.d("xx","upgrade");
	}
	
	
}
