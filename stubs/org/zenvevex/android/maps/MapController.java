// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): moves the map.
package org.zenvevex.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoom(int zoomLevel) {
        mapView.setZoom(zoomLevel);
    }
}
