// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.ui;

public class MapEventListener {
    public void onMapClicked(MapClickInfo mapClickInfo) { }
    public void onMapMoved() { }
    public void onMapStable() { }
}
