/*
 * Supplies the marker drawables and icon resource ids the map uses for routing endpoints,
 * stations, the user's location and the legs of a route. Each Drawable is looked up from the
 * context's resources on every call; no field caches it.
 */
package org.zenvevex.map.traffic.tehran;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.zenvevex.neshan.DrawableConfig;
import org.zenvevex.neshan.traffic.tehran.R;

public class MapDrawable implements DrawableConfig {
	Context context;

	public MapDrawable(Context activity) {
		this.context = activity;
	}

	@Override
	public Drawable getRoutingPointA() {
		return context.getResources().getDrawable(R.drawable.marker_routing_a);
	}

	@Override
	public Drawable getRoutingPointB() {
		return context.getResources().getDrawable(R.drawable.marker_routing_b);
	}

	@Override
	public Drawable getStation() {
		return context.getResources().getDrawable(R.drawable.station);
	}

	@Override
	public Drawable getMyLocationMarker() {
		return context.getResources().getDrawable(R.drawable.my_location);
	}

	@Override
	public int[] getBusIconsId() {
		// A new array of six bus icon ids, at indexes 0 to 5, is built on each call.
		return new int[] { R.drawable.routing_icon_bus_color_1,
				R.drawable.routing_icon_bus_color_2,
				R.drawable.routing_icon_bus_color_3,
				R.drawable.routing_icon_bus_color_4,
				R.drawable.routing_icon_bus_color_5,
				R.drawable.routing_icon_bus_color_6 };
	}

	@Override
	public int[] getMetroIconsId() {
		// Only indexes 1 to 5 are assigned, so index 0 keeps the int default and a lookup there
		// yields 0 rather than a resource id.
		int[] metroImage = new int[6];
		metroImage[1] = R.drawable.routing_icon_bus_metro_1;
		metroImage[2] = R.drawable.routing_icon_bus_metro_2;
		metroImage[3] = R.drawable.routing_icon_bus_color_3;
		metroImage[4] = R.drawable.routing_icon_bus_metro_4;
		metroImage[5] = R.drawable.routing_icon_bus_metro_5;
		return metroImage;
	}

	@Override
	public int getBusStationId() {
		return R.drawable.bus1;
	}

	@Override
	public int getMetroStationId() {
		return R.drawable.metro;
	}

	@Override
	public int getWalkIconId() {
		return R.drawable.routing_icon_bus_walk;
	}

}
