package org.zenvevex.map.utils.database;

import java.util.HashMap;

/**
 * Holds one row's string values with their column names, and maps each name back to its index for
 * lookup by name.
 */
public class DatabaseRow {
	
	private String[] data;
	private String[] keys;
	private HashMap<String, Integer> reverse;

	public DatabaseRow(String[] data_,String[] keys_) {
		reverse=new HashMap<String,Integer>();
		data=data_;
		keys=keys_;
		// With duplicate column names, the later index overwrites the earlier one.
		for (int i = 0; i < keys.length; i++) {
			reverse.put(keys[i], i);
		}
	}
	public String getValue(int n){
		// An index at or past the end yields "", while getValue(String) yields null for an unknown
		// name.
		return (n<data.length)?data[n]:"";
	}
	
	public String getValue(String key){
		Integer index=reverse.get(key);
		if (index==null) return null;
		return getValue(index);
			
	}
	
	public String getKey(int n){
		return (n<keys.length)?keys[n]:"";
	}
	
	public int getFieldCount() {
		return data.length;
	}
	
	@Override
	public String toString() {
		String s="{";
		for (int i = 0; i < keys.length; i++) {
			s+="["+keys[i]+"]="+data[i]+",";
		}
		s+="}";
		return s;
	}
		
}
