/*
 * Holds paths read from JSON as ways in one overlay. Each entry's metadata is stored in a list in
 * the same order as the ways. Both paints are black, semi-transparent, 6-pixel strokes.
 */
package org.zenvevex.map.overlay;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.android.maps.overlay.Overlay;
import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.utils.Metadata;

public class PathList extends OverlayList {
	ArrayWayOverlay overlay;
	ArrayList<Metadata> metadata = new ArrayList<Metadata>();

	public PathList() {
		Paint wayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wayPaint.setStyle(Paint.Style.STROKE);
		wayPaint.setColor(Color.BLACK);
		// An alpha of 192 out of 255 keeps the lines about 75% opaque.
		wayPaint.setAlpha(192);
		wayPaint.setStrokeWidth(6);
		// The same Paint object serves as both the fill and the outline paint.
		overlay = new ArrayWayOverlay(wayPaint, wayPaint);		
	}

	/**
	 * The input is read as {"list": [{"metadata": {...}, "path": [{"lat": .., "lng": ..}]}]}. Each
	 * call appends to what earlier calls added. If an error occurs partway, the entries read
	 * before it stay.
	 */
	public void fromJSON(JSONObject pathlist) throws JSONException {
		JSONArray list = pathlist.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			// Metadata is added before the path is parsed, so an error in the path leaves one more
			// metadata entry than ways.
			metadata.add(new Metadata(list.getJSONObject(i).getJSONObject(
					"metadata")));
			GeoPoint[][] pt = new GeoPoint[1][];
			JSONArray path = list.getJSONObject(i).getJSONArray("path");
			pt[0] = new GeoPoint[path.length()];
			for (int j = 0; j < path.length(); j++) {
				pt[0][j] = new GeoPoint(path.getJSONObject(j).getDouble("lat"),
						path.getJSONObject(j).getDouble("lng"));
			}
			OverlayWay way = new OverlayWay(pt);
			this.overlay.addWay(way);

		}
	}

	@Override
	public Overlay getOverlay() {
		return overlay;
	}
}
