package org.zenvevex.map.routing;

import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.OnMapViewTapListener;

/**
 * View side of routing: point input, taps, drawing overlays and starting a route of a given type.
 */
public interface IRouteView {
    void setOnTapListener(OnMapViewTapListener mapViewTapListener);

    boolean removeOnTapListener(OnMapViewTapListener mapViewTapListener);

    void setZoomCentre(GeoPoint center, byte zoom);

    RoutingStep getRoutingStep();

    IRoutingResult route(RoutingType routingType);

    /**
     * Returns a boolean reporting whether the reversal took place.
     */
    public boolean revese();

    /**
     * Display Point B on the mapview
     * 
     * @param p GeoPoint
     */
    void showPointB(GeoPoint p);

    /**
     * Display Point A on the mapview
     * 
     * @param p GeoPoint
     */
    void showPointA(GeoPoint p);

    /**
     * Call this method to get routing point overlay
     * 
     * @return point overlay
     */
    ArrayItemizedOverlay getPointOverlay();

    /**
     * Call this method to get routing line overlay
     * 
     * @return line overlay
     */
    ArrayWayOverlay getWayOverlay();

    /**
     * Removes the drawn route; the flag says whether the current location should be shown
     * afterwards.
     */
    public abstract void clearRouting(boolean showLocation);
}
