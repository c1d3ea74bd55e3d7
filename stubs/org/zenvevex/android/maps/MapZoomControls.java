// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): the zoom limits.
package org.zenvevex.android.maps;

public class MapZoomControls {
    byte zoomLevelMin = 0;
    byte zoomLevelMax = 22;

    public void setZoomLevelMax(byte zoomLevelMax) {
        this.zoomLevelMax = zoomLevelMax;
    }

    public void setZoomLevelMin(byte zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
    }
}
