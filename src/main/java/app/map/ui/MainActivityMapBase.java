package app.map.ui;

import android.content.Intent;
import android.content.res.Configuration;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;

import app.bottomsheet.ui.MainActivityFragment;

/**
 * Generic fragment base class with useful methods for a {@link MainActivity2} derived context
 */
public abstract class MainActivityMapBase extends MainActivityFragment {

    /**
     * Fly to desired position with focused point placed offset from map center by half of
     * verticalOffset
     *
     * @param position       the desired position to be focused
     * @param verticalOffset the vertical amount that is focused point should be moved upward, By
     *                       (verticalOffset/2)
     */
    public void flyToPosition(MapPos position, int verticalOffset, boolean applyMinimumZoomLevel) {
        // Uses 16 as the minimum zoom, applied only when applyMinimumZoomLevel is true.
        flyToPositionWithOffset(position, verticalOffset, 16f, applyMinimumZoomLevel);
    }

    /**
     * Projects the target to screen space at the zoom it will be focused at, so the vertical
     * offset is measured in pixels at that zoom rather than at the current one.
     */
    public void flyToPositionWithOffset(MapPos position, int verticalOffset, float minimumZoom, boolean applyMinimumZoomLevel) {
        if (isMainActivityUnavailable()) {
            return;
        }

        MapView mapView = getMapView();
        float currentZoom = mapView.getZoom();

        float zoomFocusTarget = applyMinimumZoomLevel ? Math.max(minimumZoom, currentZoom) : currentZoom;
        // Zoom is applied with no animation only to make the projection below use the target
        // scale; it is put back before the animated move.
        mapView.setZoom(zoomFocusTarget, 0);

        // Adds half of verticalOffset to the screen Y, so a 200 px offset shifts the focus point
        // 100 px down and leaves the given position 100 px above the map center.
        int desiredY = (int) mapView.mapToScreen(position).getY() + (verticalOffset / 2);
        int desiredX = (int) mapView.mapToScreen(position).getX();

        MapPos desiredPos = mapView.screenToMap(new ScreenPos(desiredX, desiredY));;

        // Restores the original zoom so focusAndZoom animates from where the user was instead of
        // jumping.
        mapView.setZoom(currentZoom, 0);

        // Recomputed after the restore so the final zoom matches the one used for the projection
        // above.
        zoomFocusTarget = applyMinimumZoomLevel ? Math.max(minimumZoom, mapView.getZoom()) : mapView.getZoom();

        mapView.focusAndZoom(desiredPos, zoomFocusTarget, 0.5f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The broadcast goes out only when the host is a MainActivity2; otherwise the
        // configuration change is ignored here.
        if (isAttachedToMainActivity()) {
            Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
            intent.putExtra("index", 0);

            ((MainActivity2) getActivity()).dispatchIntentToTop(intent);
        }
    }

    /**
     * Retrieve the app's {@link MapView} object
     */
    public MapView getMapView() {
        // Returns null when detached, so callers must check isAttachedToMainActivity first.
        if (isAttachedToMainActivity()) {
            return ((MainActivity2) getActivity()).getMapView();
        }
        return null;
    }

    /**
     * Retrieve the app's {@link FloatMapFragment} object
     */
    public FloatMapFragment getFloatMapFragment() {
        if (isAttachedToMainActivity()) {
            return ((MainActivity2) getActivity()).getFloatMapFragment();
        }

        return null;
    }

    /**
     * returns true if not attached to MainActivity2, false otherwise
     */
    public boolean isMainActivityUnavailable() {
        return !isAttachedToMainActivity();
    }

    /**
     * Casts without checking attachment, so this throws when the host is not a MainActivity2.
     */
    public void lockMap() {
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("LOCK"));
    }

    public void unlockMap() {
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("UNLOCK"));
    }

    /**
     * Requires a non-null host that is a MainActivity2 and for which isAdded() is true.
     */
    public boolean isAttachedToMainActivity() {
        return getActivity() != null && isAdded() && getActivity() instanceof MainActivity2;
    }
}
