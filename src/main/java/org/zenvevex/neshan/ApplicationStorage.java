/*
 * Process-wide map from names to arbitrary objects, created lazily by getInstance. shutdown drops
 * the instance, so the next getInstance starts with an empty map.
 */
package org.zenvevex.neshan;

import java.util.HashMap;

public class ApplicationStorage {
	private static ApplicationStorage instance=null;	
	private HashMap<String,Object> storage=new HashMap<String,Object>();
	
	private  ApplicationStorage() {

	}
	
	public static ApplicationStorage getInstance(){
		if(instance==null)
		  instance=new ApplicationStorage();
		
		return instance;
	}
	
	public Object get(String name){
		return storage.get(name);
	}
	
	public void set(String name,Object o){
		storage.put(name, o);
	}
	public static void shutdown(){
		instance=null;
	}
}
