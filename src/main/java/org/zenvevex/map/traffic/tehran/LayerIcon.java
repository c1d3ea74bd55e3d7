/*
 * Maps a layer key such as "benzin" or "bus_station" to its drawable icon and to a display name.
 * Both tables are filled once in a static initializer. They hold the same fifteen keys, so a key
 * found in one is found in the other. makeName joins a layer's display name with a bold title as
 * HTML for use in text views.
 */
package org.zenvevex.map.traffic.tehran;

import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;

import org.zenvevex.neshan.traffic.tehran.R;

public class LayerIcon {
	private static final HashMap<String, Integer> layer_icon = new HashMap<String, Integer>();
	private static final HashMap<String, String> layer_name = new HashMap<String, String>();

	static {
		layer_icon.put("benzin", R.drawable.benzin);
		layer_icon.put("gaz", R.drawable.gaz);
		layer_icon.put("parking", R.drawable.parking);
		layer_icon.put("bridge", R.drawable.bridge);
		layer_icon.put("darookhaneh", R.drawable.darookhaneh);
		layer_icon.put("darmongah", R.drawable.darmongah);
		layer_icon.put("hospital", R.drawable.hospital);
		layer_icon.put("kalantari", R.drawable.kalantari);
		layer_icon.put("supermarket", R.drawable.supermarket);
		layer_icon.put("university", R.drawable.university);
		layer_icon.put("tamirgah", R.drawable.tamirgah);
		layer_icon.put("tiket", R.drawable.tiket);
		layer_icon.put("tarebar", R.drawable.tarebar);
		layer_icon.put("metro_station", R.drawable.metro_station);
		layer_icon.put("bus_station", R.drawable.bus_station);
		layer_name.put("benzin","\u067e\u0645\u067e \u0628\u0646\u0632\u06cc\u0646");
		layer_name.put("gaz","\u067e\u0645\u067e \u06af\u0627\u0632");
		layer_name.put("parking","\u067e\u0627\u0631\u06a9\u06cc\u0646\u06af");
		layer_name.put("bridge","\u067e\u0644 \u0639\u0627\u0628\u0631 \u067e\u06cc\u0627\u062f\u0647");
		layer_name.put("darookhaneh","\u062f\u0627\u0631\u0648\u062e\u0627\u0646\u0647");
		layer_name.put("darmongah","\u062f\u0631\u0645\u0627\u0646\u06af\u0627\u0647");
		layer_name.put("hospital","\u0628\u06cc\u0645\u0627\u0631\u0633\u062a\u0627\u0646");
		layer_name.put("kalantari","\u06a9\u0644\u0627\u0646\u062a\u0631\u06cc");
		layer_name.put("supermarket","\u0633\u0648\u067e\u0631 \u0645\u0627\u0631\u06a9\u062a");
		layer_name.put("university","\u062f\u0627\u0646\u0634\u06af\u0627\u0647");
		layer_name.put("tamirgah","\u062a\u0639\u0645\u06cc\u0631\u200c\u06af\u0627\u0647");
		layer_name.put("tiket","\u0628\u0644\u06cc\u0637 \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9");
		layer_name.put("tarebar","\u0645\u06cc\u062f\u0627\u0646 \u062a\u0631\u0647 \u0628\u0627\u0631");
		
		layer_name.put("metro_station","\u0627\u06cc\u0633\u062a\u06af\u0627\u0647 \u0645\u062a\u0631\u0648");
		layer_name.put("bus_station","\u0627\u06cc\u0633\u062a\u06af\u0627\u0647 \u0627\u062a\u0648\u0628\u0648\u0633");
		

	}

	/**
	 * The stored Integer is unboxed on return, so the name must be one of the keys put above; an
	 * absent key yields null, which cannot become an int.
	 */
	public static int get(String name) {
		return layer_icon.get(name);
	}
	/**
	 * Returns null for a key that is not in the table.
	 */
	public static String getName(String name) {
		return layer_name.get(name);
	}

	/**
	 * A null title, or the literal text "null", becomes empty. For layer "parking" and title " X
	 * ", the result is the parking display name, then " - ", then X trimmed inside bold and font
	 * tags. An unknown layer puts the word null in front, because the missing name is concatenated
	 * as text.
	 */
	public static Spanned makeName(String title, String layer) {
		
			
		title=title==null||title.compareTo("null")==0?"":title;
		
		return	Html.fromHtml(getName(layer)+" - <b><font size='18pt'>"+title.trim()+"</font></b>");
		
	}
}
