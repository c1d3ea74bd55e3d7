/*
 * Supplies the fixed settings of the Tehran map through the Configuration interface: which routing
 * modes and layers are enabled, the request endpoints, the database names, the map bounds and the
 * center point. One shared instance is created lazily by getInstance. The activity passed on that
 * first call is kept so that the MapDrawable can be built later. Bus and car routing are on, and
 * bus is the default mode. Bicycle routing, traffic, search, camera and the zoom setting are off,
 * and their related names and URLs return null or an empty string.
 */
package org.zenvevex.map.traffic.tehran;

import org.zenvevex.core.BoundingBox;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.IMyOcationDialog;
import org.zenvevex.map.routing.RoutingType;
import org.zenvevex.neshan.Configuration;
import org.zenvevex.neshan.DrawableConfig;

public class Config implements Configuration {
	/**
	 * Shared instance; it stays null until the first getInstance call.
	 */
	public static Config instance;
	private MapDrawable mapdrawable;

	/**
	 * getMapBoundingBox returns this very object, so every caller shares it.
	 */
	private BoundingBox bonudBox = new BoundingBox(35366535, 51122709, 35819856, 51655303);
	GeoPoint point;
	private MainActivity activity;

	private Config(MainActivity mainActivity) {
		point = new GeoPoint(35.7006593, 51.4277108);
		activity = mainActivity;
	}

	/**
	 * Only the first call uses its argument. Later calls return the existing instance, so any
	 * later activity, including the null passed from Layers, is ignored.
	 */
	public static Config getInstance(MainActivity mainActivity) {
		if (instance == null)
			instance = new Config(mainActivity);
		return instance;
	}

	@Override
	public String getDatabaseName() {
		return "BZar";
	}

	@Override
	public boolean hasBusRouting() {
		return true;
	}

	@Override
	public boolean hasCarRouting() {
		return true;
	}

	@Override
	public boolean hasBycicleRouting() {
		return false;
	}

	@Override
	public boolean hasTrafficLayer() {
		return false;
	}

	@Override
	public boolean hasSearch() {
		return false;
	}

	@Override
	public boolean hasCamera() {
		return false;
	}

	@Override
	public String getCameraLayerName() {
		return "";
	}

	@Override
	public String getTrafficLayerName() {
		return null;
	}

	@Override
	public String getBusRequestURl() {
		return "http://routes.example/controller.php?";
	}

	@Override
	public String getCarRequestURl() {
		return "http://routes.example/controller.php?";
	}

	@Override
	public String getBycicleRequestURl() {
		return null;
	}

	@Override
	public DrawableConfig getDrawableConfig() {
		// Built on the first request from the activity saved at construction, then reused for
		// every later call.
		if (mapdrawable == null)
			mapdrawable = new MapDrawable(activity);
		return mapdrawable;
	}

	@Override
	public String getDatabaseNameOnDevice() {
		return "tehran";
	}

	@Override
	public RoutingType defaultRoutType() {
		return RoutingType.BUS;
	}

	@Override
	public BoundingBox getMapBoundingBox() {
		return bonudBox;
	}

	@Override
	public GeoPoint getCenter() {
		return point;
	}

	@Override
	public String getRequestURl() {
		return "http://routes.example/controller.php?";
	}

	@Override
	public boolean hasZoomSetting() {
		return false;
	}

	@Override
	public String getTileHost() {
		return null;
	}

	@Override
	public String getTilePath() {
		return null;
	}

	@Override
	public IMyOcationDialog getGPSDialog() {
		return null;
	}

	@Override
	public Object getCacheId() {
		return null;
	}
}
