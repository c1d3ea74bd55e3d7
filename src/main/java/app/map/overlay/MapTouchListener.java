/*
 * Handles a touch event on a map view and returns a boolean result.
 */
package app.map.overlay;

import android.view.MotionEvent;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * 地图触摸事件监听
 */
public interface MapTouchListener {
    boolean onTouch(MotionEvent motionEvent, MapView mapView);
}
