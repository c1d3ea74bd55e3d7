/*
 * Process-wide holder of the Configuration passed to the first getInstance call; later arguments
 * are ignored. It also lazily builds one shared DatabaseAdapter from the configuration's database
 * names.
 */
package org.zenvevex.neshan;

import android.content.Context;

import java.io.IOException;

import org.zenvevex.map.utils.database.DatabaseAdapter;

public class Factory {
	private static Factory instance=null;
	private Configuration config;
	private static DatabaseAdapter db=null;
	
	public static Factory getInstance(Configuration config){
		if(instance==null)
			instance=new Factory(config);
		return instance;
	}
	
	private Factory(Configuration conf) {
		config=conf;
	}
	
	public Configuration getConfig(){
		return config ;
	}
	
	public DrawableConfig getDrawableConfig(){
		return config.getDrawableConfig();
	}
	
	public DatabaseAdapter getDataBase(Context context) throws IOException{
		if(db==null){
			// Created once, with the first caller's context. The version passed here is what
			// DatabaseAdapter compares to decide on a forced upgrade.
			db=new DatabaseAdapter(context, config.getDatabaseNameOnDevice(), 34, config.getDatabaseName());
		}
		return db;
	}
}
