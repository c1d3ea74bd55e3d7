/*
 * Base for bottom sheets over the map. It casts j() to MainActivity2 to send lock, unlock and
 * peek-index intents and to reach the map view and the float fragment. It also moves the map so
 * that a position shows above the sheet. Every method that uses j() first checks
 * isMainActivityAttached, except lockMap and unlockMap.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.Intent;
import android.content.res.Configuration;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetFragment;
import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

public abstract class BaseBottomSheetFragment extends BottomSheetFragment {
    protected boolean isMainActivityAttached(){
        return j() != null && n() && j() instanceof MainActivity2;
    }

    protected boolean isNotMainActivityAttached(){
        return !isMainActivityAttached();
    }

    /**
     * There is no attach check here, so callers must confirm isMainActivityAttached first, or the
     * cast or the call fails.
     */
    protected void lockMap() {
        ((MainActivity2) j()).dispatchIntent(new Intent("LOCK"));
    }

    protected void unlockMap() {
        ((MainActivity2) j()).dispatchIntent(new Intent("UNLOCK"));
    }

    protected FloatMapFragment getFloatMapFragment(){
        return isMainActivityAttached() ?
                ((MainActivity2) j()).getFloatMapFragment() : null;
    }

    protected MapView getMapView(){
        return isMainActivityAttached() ?
                ((MainActivity2) j()).getMapView() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if(isMainActivityAttached()){
            Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
            intent.putExtra("index", 0);
            ((MainActivity2) j()).dispatchIntent(intent);
        }
    }

    /**
     * Centres focus in the area above a sheet of peekHeight pixels. The screen point half a peek
     * height below focus is converted back to a map position, and centring there leaves focus
     * peekHeight/2 pixels above centre; for focus at screen y 400 and a 300 px peek, the point at
     * y 550 becomes the new centre.
     */
    protected void focusPositionAboveSheet(MapPos focus, int peekHeight, float zoom, boolean setZoomIfNeeded){
        if(isNotMainActivityAttached()) return;
        MapView mapView = getMapView();
        //set zoom to zoomLevel for calculating latitude
        float beforeZoom = mapView.getZoom();
        // Projection depends on zoom, so the target zoom is applied before converting, then undone
        // below so the final call starts from the original view.
        mapView.setZoom(setZoomIfNeeded ? Math.max(zoom, beforeZoom) : beforeZoom, 0);

        //calculate latitude
        int pixelDeltaLat = (int) mapView.mapToScreen(focus).getY() + peekHeight/2;
        int pixelLon = (int) mapView.mapToScreen(focus).getX();

        MapPos screenPos = mapView.screenToMap(new ScreenPos(pixelLon, pixelDeltaLat));

        mapView.setZoom(beforeZoom, 0f);

        mapView.setFocusAndZoom(screenPos, setZoomIfNeeded ? Math.max(zoom, mapView.getZoom()) : mapView.getZoom(), 0.5f);
    }

    protected void focusPositionAboveSheet(MapPos focus, int peekHeight, boolean setZoomIfNeeded){
        focusPositionAboveSheet(focus, peekHeight, 16, setZoomIfNeeded);
    }
}
