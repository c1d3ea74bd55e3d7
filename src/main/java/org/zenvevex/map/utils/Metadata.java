/*
 * Wraps a JSONObject so key lookups return defaults instead of throwing JSONException: a missing
 * or mistyped key yields "" from getString and 0 from getInt.
 */
package org.zenvevex.map.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Metadata{
	JSONObject json;
	public Metadata(JSONObject str){
		json=str;
	}
	public String getString(String index){
		String s="";
		try {
			s=json.getString(index);
		} catch (JSONException e) {
			
		}
		return s;
	}
	public int getInt(String index){
		int i=0;
		try {
			i=json.getInt(index);
		} catch (JSONException e) {
			
		}
		return i;
	}
}
