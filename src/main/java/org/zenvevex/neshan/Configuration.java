/*
 * Supplies per-deployment settings: map bounds and center, which routing modes and layers are
 * enabled, request URLs, tile host and path, layer names, drawables, the GPS dialog and database
 * names.
 */
package org.zenvevex.neshan;

import org.zenvevex.core.BoundingBox;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.IMyOcationDialog;
import org.zenvevex.map.routing.RoutingType;

public interface Configuration {
	public BoundingBox getMapBoundingBox();
	public GeoPoint getCenter();
	
	public boolean hasBycicleRouting();
	public boolean hasBusRouting();
	public boolean hasCarRouting();
	public RoutingType defaultRoutType();
	public boolean hasTrafficLayer();
	public boolean hasCamera();
	public boolean hasSearch();
	public boolean hasZoomSetting();
	public IMyOcationDialog getGPSDialog();
	public String getRequestURl();
	public String getCarRequestURl();
	public String getBycicleRequestURl();
	public String getBusRequestURl();
	public String getTileHost();
	public String getTilePath();
	public String getTrafficLayerName();
	public String getCameraLayerName();
	public DrawableConfig getDrawableConfig();
	public String getDatabaseNameOnDevice();
	/**
	 * Factory passes this as the asset name of the bundled database, which DatabaseAdapter also
	 * uses as the database name on the device.
	 */
	public String getDatabaseName();
	public Object getCacheId();
}
