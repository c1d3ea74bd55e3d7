/*
 * showPointA and showPointB store the routing points, and each rebuilds the A and B markers.
 * getRoutingStep reads which points are set, and route sends both points to the server and wraps
 * the JSON answer as bus or car results. revese swaps the points, and clearRouting empties the
 * route overlays and can also drop both points. The three overlays are created once, and the route
 * views reach two of them through getPointOverlay and getWayOverlay.
 */
package org.zenvevex.neshan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.JSONParser;
import org.zenvevex.map.RISMapView;
import org.zenvevex.map.routing.BusRoutingResults;
import org.zenvevex.map.routing.CarRoutingResults;
import org.zenvevex.map.routing.IRouteView;
import org.zenvevex.map.routing.IRoutingResult;
import org.zenvevex.map.routing.RoutingStep;
import org.zenvevex.map.routing.RoutingType;
import org.zenvevex.map.utils.DeviceUuidFactory;

/**
 * The older traffic screen's map: a RISMapView that keeps the routing points A and B, asks the
 * routing server for a route between them and holds the overlays a route is drawn in.
 */
public class NeshanMapView extends RISMapView implements IRouteView {
    private GeoPoint pointA;
    private GeoPoint pointB;
    /**
     * Holds only the A and B markers; showMarkers clears and refills it on every change.
     */
    private final ArrayItemizedOverlay markerOverlay = new ArrayItemizedOverlay(null);
    /**
     * Handed out through getPointOverlay for route points; clearRouting empties it.
     */
    private final ArrayItemizedOverlay pointOverlay = new ArrayItemizedOverlay(null);
    private final ArrayWayOverlay wayOverlay;

    public NeshanMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One blue, anti-aliased, 6 pixel stroke paint is passed as both arguments of the way
        // overlay.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(6);
        wayOverlay = new ArrayWayOverlay(paint, paint);
        // The overlays are added in this order: route line, route points, then the A and B markers
        // last.
        getOverlays().add(wayOverlay);
        getOverlays().add(pointOverlay);
        getOverlays().add(markerOverlay);
    }

    @Override
    public void setZoomCentre(GeoPoint center, byte zoom) {
        getController().setZoom(zoom);
        setCenter(center);
    }

    /** firstPoint until A is set, then secondPoint until B is set, then readyToDirection. */
    @Override
    public RoutingStep getRoutingStep() {
        // For example, with A set and B null the result is secondPoint.
        if (pointA == null)
            return RoutingStep.firstPoint;
        if (pointB == null)
            return RoutingStep.secondPoint;
        return RoutingStep.readyToDirection;
    }

    /**
     * Asks the routing server for the routes from A to B (module Native, getBusRoute or
     * getCarRoute, the points in degrees); null when a point is missing or no answer came.
     */
    @Override
    public IRoutingResult route(RoutingType routingType) {
        // No request is built until both points exist.
        if (pointA == null || pointB == null)
            return null;
        Configuration config = Factory.getInstance(null).getConfig();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("module", "Native"));
        // Any type other than BUS is sent as getCarRoute, and the same test picks the URL and the
        // result class below.
        params.add(new BasicNameValuePair("method", routingType == RoutingType.BUS ? "getBusRoute" : "getCarRoute"));
        params.add(new BasicNameValuePair("resName", "res"));
        // The id comes from DeviceUuidFactory, which keeps it in preferences, so it stays the same
        // across runs.
        params.add(new BasicNameValuePair("uuid", DeviceUuidFactory.getInstance(getContext()).getDeviceUuid().toString()));
        // Longitude is sent before latitude for each point, as Java's plain double text, for
        // example "51.389".
        params.add(new BasicNameValuePair("p1[lng]", String.valueOf(pointA.getLongitude())));
        params.add(new BasicNameValuePair("p1[lat]", String.valueOf(pointA.getLatitude())));
        params.add(new BasicNameValuePair("p2[lng]", String.valueOf(pointB.getLongitude())));
        params.add(new BasicNameValuePair("p2[lat]", String.valueOf(pointB.getLatitude())));
        String url = routingType == RoutingType.BUS ? config.getBusRequestURl() : config.getCarRequestURl();
        JSONObject json = new JSONParser().getJSONFromUrl(url, params);
        // A missing answer also gives null, so the caller cannot tell it apart from a missing
        // point.
        if (json == null)
            return null;
        if (routingType == RoutingType.BUS)
            return new BusRoutingResults(json, getContext());
        return new CarRoutingResults(json, getContext());
    }

    /** Swaps A and B. */
    @Override
    public boolean revese() {
        // With a point missing, nothing changes and false is returned.
        if (pointA == null || pointB == null)
            return false;
        GeoPoint a = pointA;
        pointA = pointB;
        pointB = a;
        // The markers are rebuilt so that the A and B labels follow the swapped points.
        showMarkers();
        return true;
    }

    @Override
    public void showPointB(GeoPoint p) {
        // A null point clears B, and getRoutingStep falls back to secondPoint.
        pointB = p;
        showMarkers();
    }

    @Override
    public void showPointA(GeoPoint p) {
        pointA = p;
        showMarkers();
    }

    private void showMarkers() {
        DrawableConfig drawables = Factory.getInstance(null).getDrawableConfig();
        markerOverlay.clear();
        if (pointA != null)
            markerOverlay.addItem(new OverlayItem(pointA, "A", null, ArrayItemizedOverlay.boundCenter(drawables.getRoutingPointA())));
        if (pointB != null)
            markerOverlay.addItem(new OverlayItem(pointB, "B", null, ArrayItemizedOverlay.boundCenter(drawables.getRoutingPointB())));
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    public ArrayItemizedOverlay getPointOverlay() {
        return pointOverlay;
    }

    @Override
    public ArrayWayOverlay getWayOverlay() {
        return wayOverlay;
    }

    /** Removes the drawn route; with showLocation the routing ends: A and B go and my location shows again. */
    @Override
    public void clearRouting(boolean showLocation) {
        // Without showLocation, A and B stay set, so the same route can be asked for again.
        wayOverlay.clear();
        pointOverlay.clear();
        if (showLocation) {
            // Both points are cleared before showMarkers runs, so it only empties the marker
            // overlay.
            pointA = null;
            pointB = null;
            showMarkers();
            hideLocation();
            showLocation();
        }
        postInvalidate();
    }
}
