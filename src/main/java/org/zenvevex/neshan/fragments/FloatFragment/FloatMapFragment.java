/*
 * Runs the main map screen. It inflates the map view and its overlay buttons, and wires map
 * gestures, sensor readings and location fixes to camera moves and to detail screens on the
 * hosting MainActivity2. Taps are matched against local bus, metro and point tables with spatial
 * SQL, and element clicks are routed through handlers on vectorLayer and the lazily built
 * poiLayer. The orientation sensor and the location tracker run between onResume and onPause,
 * feeding heading and position into markerOverlay and, when rotation or following is on, into the
 * camera. Overlays live in separate named layers of a shared LayerManager (such as "__PIN",
 * "__POI", "__RESULT", "__POLYGON", "__ACCURACY" and "__LINE"), each replaced or cleared on its
 * own.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.constants.MapConfig;
import app.base.BaseFragment;
import app.map.MapLayers;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.maptiles.LayerHelper;
import app.map.layer.LayerController;
import app.map.layer.LayerManager;
import app.map.layer.MapBaseLayer;
import app.map.layer.MarkerOverlay;
import app.map.layer.UserLayer;
import transit.overlay.BusLine;
import transit.overlay.GamePoint;
import transit.overlay.LineOverlay;
import transit.overlay.MetroLine;
import map.place.GeoLayerRequest;
import app.location.GeoParser;
import app.location.LocationTracker;
import app.data.ServiceFactory;
import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.NavigatorServiceUtils;
import org.zenvevex.map.utils.DrawableConverter;
import app.map.overlay.DbMarkerItem;
import app.map.overlay.PointMarkerSource;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.PublicTransportStation;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Serves as the click listener for the compass, GPS, connection-status and zoom buttons, and as
 * the listener for orientation sensor events.
 */
public class FloatMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener {

    public ImageButton compassButton;
    public ImageButton gpsButton;
    public ImageButton connectionStatusButton;
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    public View zoomLayout;
    public SeekBar tiltSeekBar;
    public TextView copyrightText;

    public View mapActionLayout;

    public VectorLayer vectorLayer;
    public MapBaseLayer poiLayer;
    public MapView mapView;

    public SensorManager sensorManager;

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    /**
     * Set by startLocationTracking on every resume and null before that, so the GPS branch of
     * onClick depends on onResume having run.
     */
    public LocationTracker locationTracker;
    /**
     * Holds rounded heading readings that are waiting to be averaged; onSensorChanged clears it
     * whenever it reaches two entries, so it never holds more than two.
     */
    public ArrayList<Float> sensorValues;
    /**
     * Source for the "__PIN" layer, created by initPinLayer and deleted and nulled by
     * clearPinLayers; it also holds the route line built by addRoutePoint.
     */
    public PointMarkerSource pinSource;
    public MarkerStyle pinStyle;
    public MapBaseLayer clickablePinLayer;
    /**
     * Vertices of the route line; each addRoutePoint call appends one and rebuilds routeLine from
     * all of them.
     */
    public MapPosVector pinPositions;
    public Line routeLine;
    public LineStyle routeLineStyle;
    /**
     * Latest position reported by the location tracker, in map projection coordinates; null until
     * the first fix.
     */
    public MapPos lastPosition = null;

    /**
     * Last rotation given to the map or compass; onSensorChanged compares new headings with it to
     * decide whether to animate.
     */
    public float lastHeading;
    public float mapRotation = 0;
    /**
     * Set by toggleCompass 650 ms after it starts tilting; while true, onSensorChanged turns the
     * map with the device heading.
     */
    public boolean rotationEnabled = false;

    public LayerManager layerManager;
    /**
     * Layer names queued by addPendingLayer and removed all together by flushPendingLayers.
     */
    public List<String> pendingLayers;
    /**
     * Becomes true on the first fix that arrives while the fragment is ready, so
     * searchNearbyPoints runs once for each fragment instance.
     */
    public boolean located = false;

    public MarkerOverlay markerOverlay;

    /**
     * True until the first location fix. That fix centres the camera and then clears the flag;
     * openIntent also clears it.
     */
    public boolean followUser = true;
    /**
     * Set by the GPS button and cleared by any map touch; while it is true, every fix recentres
     * the camera.
     */
    public boolean stayOnLocation = false;
    /**
     * The last tilt shown on the seek bar; the -1 start value makes the first touch sync it.
     */
    public float lastTilt = -1;

    /**
     * Bus, metro and taxi lines shown by the sheets; kept apart from the POI layer so showing a
     * line leaves the selected point in place.
     */
    public PointMarkerSource lineLayer;
    public RoutingPanel routingPanel;

    public MapPos getLastPosition() {
        return lastPosition;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * registerPoiListener runs first, so the returned layer is never null and is registered under
     * "__POI".
     */
    public MapBaseLayer getPoiLayer() {
        registerPoiListener();
        return poiLayer;
    }

    @Override
    public View inflateView(LayoutInflater inflater) {

        // The layout is inflated with no parent; BaseFragment is what attaches the returned view.
        View view = inflater.inflate(R.layout.float_map_fragment, null);

        ((MainActivity2) getActivity()).setFloatMapFragment(this);

        mapView = view.findViewById(R.id.mvMain);
        compassButton = view.findViewById(R.id.ibCompass);
        tiltSeekBar = view.findViewById(R.id.tiltSeekBar);
        gpsButton = view.findViewById(R.id.ibGPS);
        connectionStatusButton = view.findViewById(R.id.ibConnectionStatus);
        zoomLayout = view.findViewById(R.id.vZoom);
        mapActionLayout = view.findViewById(R.id.vMapAction);
        zoomInButton = view.findViewById(R.id.ibZoomIn);
        zoomOutButton = view.findViewById(R.id.ibZoomOut);
        copyrightText = view.findViewById(R.id.tvCopyright);

        tiltSeekBar.setMax(0);
        tiltSeekBar.setMax(50);
        // Seek bar progress is the tilt above 40: a tilt of 65 shows 25, and any tilt of 40 or
        // less shows 0. The max of 50 covers tilts up to 90.
        tiltSeekBar.setProgress((int) (mapView.getTilt() > 40 ? mapView.getTilt() - 40 : 0));

        // Kept for onResume and onPause, which register and unregister this fragment for
        // orientation readings.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorValues = new ArrayList<>();

        // Clicks on Point elements are consumed and open road detail at the point's centre, but
        // only when the host's isTopFragmentBusy() returns true. Any other element kind returns
        // false and is not consumed.
        vectorLayer = new VectorLayer(new MapBaseLayer() {
            @Override
            public boolean onElementClick(VectorElement clickInfo) {

                if (clickInfo instanceof Point) {
                    getActivity().runOnUiThread(() -> {
                        if (((MainActivity2) getActivity()).isTopFragmentBusy())
                            ((MainActivity2) getActivity()).showRoadDetailByPos(clickInfo.getGeometry().getCenterPos());
                    });
                    return true;
                }
                return false;
            }
        });

        // Receives position, accuracy, zoom and heading updates from the location listener, the
        // map-moved listener and onSensorChanged, and draws into vectorLayer.
        markerOverlay = new MarkerOverlay(getActivity(), vectorLayer);

        // Taken from LayerController.getInstance and pointed at this map view; initListeners
        // points it at the map again after adding vectorLayer.
        layerManager = LayerController.getInstance((MainActivity2) getActivity()).getLayerManager();
        layerManager.setMapView(mapView);

        pendingLayers = new ArrayList<>();

        return view;
    }

    public void resetStayOnLocation() {
        stayOnLocation = false;
    }

    /**
     * Runs on every touch of the map, also from the touch listeners the host and other screens
     * put on the map view: syncs the tilt seek bar and stops keeping the camera on the user.
     */
    public void onMapTouched() {
        // Uses the same mapping as the seek bar, so a tilt of 70 gives progress 30. Comparing with
        // lastTilt skips setProgress when the value has not changed.
        float tilt = mapView.getTilt();

        tilt = tilt > 40 ? tilt - 40 : 0;

        if (tilt != lastTilt) {
            tiltSeekBar.setProgress((int) tilt);
            lastTilt = tilt;
        }

        // Any touch ends stayOnLocation, so later fixes stop recentring the camera until the GPS
        // button is pressed again.
        resetStayOnLocation();
    }

    @Override
    public void initViews() {

        // A long press opens road detail at the pressed position when isTopFragmentBusy() is true,
        // and always reports the press as handled.
        mapView.setOnLongPressListener((mapPos, screenPos) -> {
            getActivity().runOnUiThread(() -> {
                if (((MainActivity2) getActivity()).isTopFragmentBusy())
                    ((MainActivity2) getActivity()).showRoadDetailByPos(mapPos);
            });
            return true;
        });

        // Stations are only looked up at zoom 16 and above. The zoom is truncated to an int for
        // stationRadius, so at zoom 16.8 the radius is 12. findStationAt never returns null, so
        // the only null case here is a zoom below 16. A miss comes back with type none, which
        // neither case of the switch handles.
        mapView.setOnTapListener((mapPos, screenPos) -> {
            final PublicTransportStation station = mapView.getZoom() >= 16 ?
                    findStationAt(mapPos, (int) mapView.getZoom()) :
                    null;

            if (station != null) {
                getActivity().runOnUiThread(() -> {
                    // Uses the same gate as the long-press and element-click handlers: detail
                    // screens open only while isTopFragmentBusy() is true.
                    if (!((MainActivity2) getActivity()).isTopFragmentBusy()) return;
                    final int stationId = station.id;
                    switch (station.type) {
                        case bus:
                            ((MainActivity2) getActivity()).showBusStationDetail(stationId);
                            break;
                        case metro:
                            ((MainActivity2) getActivity()).showMetroStationDetail(stationId);
                            break;
                    }
                });
            }
            return false;
        });

        // Every raw touch syncs the tilt bar and clears stayOnLocation; returning false leaves the
        // gesture to the map view.
        mapView.setOnTouchListener((view, motionEvent) -> {
            onMapTouched();

            return false;
        });

        // The seek bar is set directly, while the compass rotation and the marker zoom are posted
        // with runOnUiThread.
        mapView.setOnMapMovedListener(mapView1 -> {
            final float tiltProgress = mapView1.getTilt() > 40 ? mapView1.getTilt() - 40 : 0;
            tiltSeekBar.setProgress((int) tiltProgress);
            getActivity().runOnUiThread(() -> {
                setCompassRotation(mapView.getMapRotation());
                if (markerOverlay != null)
                    markerOverlay.setZoom(mapView.getZoom());
            });
        });

        tiltSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user move the camera. The setProgress calls from the map
                // listeners report fromUser as false, so they do not feed back into setTilt.
                if (fromUser) {
                    // Progress 0 to 50 maps to tilt 40 to 90; a duration of 0 applies the tilt at
                    // once.
                    mapView.setTilt(progress + 40, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        compassButton.setOnClickListener(this);

        gpsButton.setOnClickListener(this);

        connectionStatusButton.setOnClickListener(this);

        zoomInButton.setOnClickListener(this);

        zoomOutButton.setOnClickListener(this);
    }

    @Override
    public void initListeners() {

        // Configures the map from the first of the application's layer items, so that list must
        // not be empty.
        MapLayers.configureMapView(getActivity(), mapView, (LayerItem) ((NeshanApplication) getActivity()
                .getApplication()).getLayerItems().get(0));

        mapView.getHelper().addLayer(vectorLayer);
        layerManager.setMapView(mapView);

        if (StringUtils.isNotEmpty(MapConfig.defaultTitle)) {
            copyrightText.setVisibility(View.VISIBLE);
            copyrightText.setText(MapConfig.defaultTitle);
        } else
            copyrightText.setVisibility(View.GONE);

        compassButton.setVisibility(View.VISIBLE);
        ((View) tiltSeekBar.getParent()).setVisibility(View.GONE);

        // The tilt bar's container starts hidden here; onResume and updateTiltVisibility later
        // show it or hide it according to the settings.
        schedulePingCheck();
    }

    /**
     * After 5 seconds, hides the connection button if the ping check passes. Otherwise it shows
     * the button and, only when a network is connected, starts the ping service. The no-argument
     * Handler binds to the calling thread's looper, so the caller must be on a looper thread such
     * as the UI thread.
     */
    public final void schedulePingCheck() {
        new Handler().postDelayed(() -> {
            if (AppUtils.isPingOnline(getActivity()))
                hideConnectionStatus();
            else {
                if (AppUtils.isNetworkConnected(getActivity())) {
                    showConnectionStatus();
                    ActivityNavigator.startPingService(getActivity());
                } else
                    showConnectionStatus();
            }
        }, 5000);
    }

    @Override
    public void initData() {

        // mutate() gives each button its own drawable state, so the colour filter does not spread
        // to other views that share the same drawable resource.
        int iconColor = getResources().getColor(R.color.theme_color);

        gpsButton.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        connectionStatusButton.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        zoomInButton.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        zoomOutButton.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        if (!StringUtils.isNotEmpty("http://v4.traffic-map.example/"))
            hideConnectionStatus();
    }

    /**
     * Fixes arrive as positions in the map's projection. Each fix can recentre the camera at zoom
     * max(16, current): a map at zoom 14 moves to 16, while one at 17.5 stays at 17.5.
     */
    public final void startLocationTracking() {
        locationTracker = LocationTracker.getInstance(getActivity(), mapView.PROJECTION);

        locationTracker.addListener((location, pos) -> {
            if (followUser || stayOnLocation) {
                mapView.focusAndZoom(pos, Math.max(16, mapView.getZoom()), 0.5f);
            }

            // The flag is cleared after every fix, so without stayOnLocation only the first fix
            // recentres the camera.
            followUser = false;
            lastPosition = pos;

            // The last argument is passed as true on every fix.
            markerOverlay.update(pos, location.getAccuracy(), mapView.getZoom(), true);

            // isReady() gates the nearby search, so fixes that arrive before the fragment is ready
            // do not use up the single search.
            if (!located && isReady()) {
                located = true;
                ((MainActivity2) getActivity()).searchNearbyPoints(pos);
            }
            return false;
        });

        locationTracker.start();
    }

    /**
     * Builds the line style and the vertex vector only once, then takes the current routeLine out
     * of pinSource so addRoutePoint can add a rebuilt one. When routeLine is set, pinSource must
     * exist.
     */
    public final void initRouteLine() {
        if (routeLineStyle == null) {
            final LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(0xA0FFBA7A));
            lineStyleBuilder.setWidth(3.2f);
            routeLineStyle = lineStyleBuilder.buildStyle();
        }

        if (pinPositions == null) {
            pinPositions = new MapPosVector();
        }

        if (routeLine != null) {
            pinSource.removeElement(routeLine);
        }
    }

    /**
     * Creates the source and the 20-size marker style lazily, and registers "__PIN" only if it is
     * absent, so repeated calls add no duplicate layer.
     */
    public final void initPinLayer() {
        if (pinSource == null)
            pinSource = new PointMarkerSource(mapView.PROJECTION);

        if (pinStyle == null) {
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(20f);

            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    DrawableConverter.toBitmap(
                            getResources().getDrawable(R.drawable.ic_marker))));
            // With hiding turned off, the pin stays drawn even when it overlaps other markers.
            markerStyleBuilder.setHideIfOverlapped(false);
            pinStyle = markerStyleBuilder.buildStyle();
        }

        if (!layerManager.hasLayer("__PIN"))
            layerManager.addVectorLayer(pinSource, "__PIN", false);

    }

    /**
     * Removes vectorLayer and adds it back through the helper; called after the GPS button
     * restarts tracking and when the layer is shown again.
     */
    public void refreshVectorLayer() {
        mapView.getLayers().remove(vectorLayer);
        mapView.getHelper().addLayer(vectorLayer);
    }

    /**
     * Looks up the point by its local id. When the point is found, the "__RESULT" layer is
     * replaced with a single 15-size marker that uses the icon for the point's type. An unknown id
     * changes nothing, so any earlier result marker stays.
     */
    public final void showResultMarker(final int poiId) {
        final Activity activity = getActivity();
        final GamePoint gamePoint = LayerHelper.getPointById(activity, poiId);

        if (gamePoint != null) {
            layerManager.removeLayer("__RESULT", false);

            // This local source shadows the pinSource field, so the "__PIN" layer is left
            // untouched.
            PointMarkerSource pinSource = new PointMarkerSource(mapView.PROJECTION);
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();

            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                    DrawableConverter.toBitmap(LayerHelper.getLayerDrawable(getActivity(), gamePoint.getType()))));
            markerStyleBuilder.setSize(15f);
            markerStyleBuilder.setHideIfOverlapped(false);

            Marker resultMarker = new Marker(gamePoint.getPosition(), markerStyleBuilder.buildStyle());

            pinSource.add(resultMarker);
            layerManager.addVectorLayer(pinSource, "__RESULT", false);
        }
    }

    /**
     * The current fragment is closed and poiLayer emptied even when the point is null. After that,
     * a detail screen is opened on the UI thread and the camera is moved.
     */
    public void showGamePoint(final GamePoint gamePoint) {
        ((MainActivity2) getActivity()).hideCurrentFragment(false);
        clearPoiLayer();

        if (gamePoint == null) return;

        getActivity().runOnUiThread(() -> {
            // An empty type only skips the detail screen and drawing; the camera code below still
            // runs.
            if (!StringUtils.isNotEmpty(gamePoint.getType())) return;

            boolean poiVisible = false;

            switch (gamePoint.getType()) {

                case "bus":
                    MapPos lineMapPosition = null;
                    String lineCode;
                    try {
                        // Only a BusLine has a line code. Any other class with type "bus" uses its
                        // description as the line code and passes a null position.
                        lineCode = ((BusLine) gamePoint).getLineCode();
                        lineMapPosition = gamePoint.getPosition();
                    } catch (ClassCastException cce) {
                        lineCode = gamePoint.getDescription();
                    }

                    ((MainActivity2) getActivity()).showBusLineDetail(gamePoint.getFullId(),
                            lineCode, lineMapPosition);

                    poiVisible = true;
                    break;

                case "metro":
                    ((MainActivity2) getActivity()).showMetroLineDetail(gamePoint.getPointId());
                    poiVisible = true;
                    break;

                case "taxi":
                    ((MainActivity2) getActivity()).taxiDetail(gamePoint.getPointId());
                    poiVisible = true;
                    break;

                case "busstations":
                    ((MainActivity2) getActivity()).showBusStationDetail(gamePoint.getPointId());
                    poiVisible = true;
                    break;

                // An unselected point with a positive id opens point detail and is not drawn. A
                // selected point, or one without an id, opens road detail and is drawn on
                // poiLayer.
                default:
                    if (!gamePoint.isSelected() && gamePoint.getPointId() > 0)
                        ((MainActivity2) getActivity()).showPointDetail(gamePoint.getPointId(), true);
                    else {
                        ((MainActivity2) getActivity()).showRoadDetailByNode(gamePoint);
                        poiVisible = true;
                    }
                    break;
            }

            // Drawing happens inside the posted runnable, after clearPoiLayer has emptied poiLayer
            // above.
            if (poiVisible) gamePoint.addToMap(getActivity(), poiLayer);
        });

        // The camera moves only when isTopFragmentBusy() is true or the type is "bus" or "metro".
        if (!((MainActivity2) getActivity()).isTopFragmentBusy() &&
                !gamePoint.getType().equals("bus") &&
                !gamePoint.getType().equals("metro"))
            return;

        // Examples: a scale of 0 gives zoom 15, 12 gives 13.5 and 14 stays 14. A result of 16 or
        // more never zooms out: with a scale of 17 and a current zoom of 18, the zoom stays 18.
        float zoom = gamePoint.getScale();
        if (zoom == 0)
            zoom = 15f;
        else
            zoom = zoom < 14 ? zoom + 1.5f : zoom;

        // These are exact class checks, not instanceof, so subclasses of these line types focus on
        // their position instead of fitting poiLayer's bounds.
        if (gamePoint.getClass() == BusLine.class ||
                gamePoint.getClass() == LineOverlay.class ||
                gamePoint.getClass() == MetroLine.class)
            fitToPoiBounds();
        else
            mapView.focusAndZoom(gamePoint.getPosition(), zoom >= 16 ? Math.max(zoom, mapView.getZoom()) : zoom, 0.5f);
    }

    synchronized public void showMarkerEvent(DbMarkerItem markerEvent) {
        // Opens point detail with false as the second argument, as the "point" clicks on poiLayer
        // do; showGamePoint and openIntent pass true.
        getActivity().runOnUiThread(() -> ((MainActivity2) getActivity()).showPointDetail(markerEvent.getDataId(), false));
    }

    /**
     * Adds a pin without removing earlier ones; replacePin clears the pin layer first so only one
     * pin remains.
     */
    public void showPin(MapPos pos) {
        initPinLayer();
        pinSource.add(new Marker(pos, pinStyle));
    }

    /**
     * Moves the camera onto the position, zooming in to street level (16) unless already closer.
     */
    public void focusOn(MapPos pos) {
        mapView.focusAndZoom(pos, Math.max(16f, mapView.getZoom()), 0.5f);
    }

    /**
     * Only one polygon is shown at a time, because the "__POLYGON" layer is replaced;
     * clearPolygonLayer removes it.
     */
    public void showPolygon(Polygon polygon) {
        layerManager.removeLayer("__POLYGON", false);
        PointMarkerSource pinSource = new PointMarkerSource(mapView.PROJECTION);
        pinSource.add(polygon);
        layerManager.addVectorLayer(pinSource, "__POLYGON", false);
    }

    /**
     * pinSource must already exist through showPin or initPinLayer, since neither this method nor
     * initRouteLine creates it. Adding A, then B, then C leaves a single line A-B-C, because each
     * call replaces the previous line.
     */
    public void addRoutePoint(MapPos pos) {
        initRouteLine();

        pinPositions.add(pos);
        routeLine = new Line(pinPositions, routeLineStyle);
        pinSource.add(routeLine);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity2) getActivity()).showMainUi();

        // The orientation sensor is read at the fastest rate; onSensorChanged halves the work by
        // averaging readings in pairs.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_FASTEST);

        // A tracker and a new listener are set up on every resume, and onPause releases the
        // tracker.
        startLocationTracking();

        // Uses the same settings test as updateZoomVisibility; hidden controls use INVISIBLE, so
        // they keep their space in the layout.
        if (!SettingsActivity.isZoomEnabled(getActivity()))
            zoomLayout.setVisibility(View.INVISIBLE);
        else
            zoomLayout.setVisibility(View.VISIBLE);

        if (!SettingsActivity.isTiltControllerEnabled(getActivity()))
            ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
        else
            ((View) tiltSeekBar.getParent()).setVisibility(View.VISIBLE);

        // Once the camera and tracking are set up, the layer manager is asked to refresh its
        // visible layers.
        layerManager.refreshVisibleLayers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops heading updates, so the map does not rotate while the fragment is
        // paused.
        sensorManager.unregisterListener(this);
        LocationTracker.release();
        layerManager.updateLayers();
    }

    /**
     * Search radius, in units of the EPSG:3857 projection used by findStationAt, for a whole zoom
     * level. Closer zooms get smaller radii, from 3 at zoom 20 to 50 at zooms 13 and 11. Any zoom
     * not listed gives 0.
     */
    public final int stationRadius(int zoom) {
        switch (zoom) {
            case 20:
                return 3;
            case 19:
                return 4;
            case 18:
                return 5;
            case 17:
            case 16:
                return 12;
            case 15:
            case 14:
                return 25;
            case 13:
            case 11:
                return 50;
            default:
                return 0;
        }
    }

    /**
     * Finds the nearest bus or metro station to the touch within stationRadius(zoom). When nothing
     * is found or SQL fails, it returns a station with id 0 and type none instead of null.
     */
    public final PublicTransportStation findStationAt(MapPos touchedPoint, int zoom) {
        try {
            final Connection connection = ServiceFactory.getConnection(getContext());
            // Both station tables are merged with a literal type column. The && test keeps rows
            // whose geometry overlaps the buffered touch point, and the ordering by distance with
            // LIMIT 1 picks the closest. The ?1 placeholder appears twice and is bound once by
            // setString(1, ...).
            try (final PreparedStatement statement = connection.prepareStatement("" +
                    "SELECT * " +
                    "FROM   (SELECT       ID," +
                    "GEOMETRY," +
                    "\'bus\' as type " +
                    "  FROM BUS_STATIONS " +
                    "  UNION " +
                    "  SELECT        ID," +
                    "GEOMETRY," +
                    "\'metro\' as type " +
                    "  FROM METRO_STATIONS) res " +
                    "WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), ?2)" +
                    "ORDER BY ST_DISTANCE(GEOMETRY, ST_GEOMFROMTEXT(?1, 3857))" +
                    "LIMIT 1;")) {

            // Locale.UK makes %f write a dot as the decimal separator; a touch at (5712345.6,
            // 4212345.1) becomes "POINT(5712345.600000 4212345.100000)".
            statement.setString(1, String.format(Locale.UK, "POINT(%f %f)", touchedPoint.getX(), touchedPoint.getY()));
            statement.setInt(2, stationRadius(zoom));
            try (final ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                // valueOf turns the literal 'bus' or 'metro' from the query into the enum constant
                // with the same name.
                return new PublicTransportStation(
                        resultSet.getInt("ID"),
                        PublicTransportStation.StationType.valueOf(resultSet.getString("type")));
            }
            }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new PublicTransportStation(0, PublicTransportStation.StationType.none);
    }

    /**
     * Returns the id of the nearest row in points whose geometry overlaps a 5-unit buffer around
     * the touch. The result is 0 when nothing matches or SQL fails, so openIntent treats 0 as "no
     * point".
     */
    public final int findPointIdAt(MapPos touch) {
        String queryString = "SELECT id FROM points WHERE ST_BUFFER(ST_GEOMFROMTEXT(?1),5) && GEOMETRY order by st_distance(ST_GEOMFROMTEXT(?1),GEOMETRY) LIMIT 1";

        try {
            PreparedStatement preparedStatement = ServiceFactory.getConnection(getContext()).prepareStatement(queryString);
            String position = String.format(Locale.UK, "POINT(%f %f)", touch.getX(), touch.getY());
            preparedStatement.setString(1, position);
            ResultSet result = preparedStatement.executeQuery();
            if (result.next()) {
                return result.getInt("id");
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns without moving when the minimum X of poiLayer's extent is infinite. Otherwise the
     * camera fits that extent.
     */
    public final void fitToPoiBounds() {
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX()))
            return;

        // Insets: 12 dp at the sides, 32 dp at the top and 16 dp at the bottom, measured against
        // the map view's own size.
        final int dp12 = ViewUtils.dpToPx(getContext(), 12);
        final int dp32 = ViewUtils.dpToPx(getContext(), 32);
        final int dp16 = ViewUtils.dpToPx(getContext(), 16);

        final PointStyle pointStyle = new PointStyleBuilder().buildStyle();
        final LocalVectorDataSource markerSource = new LocalVectorDataSource(mapView.PROJECTION);

        // The extent corners are copied into a temporary source as points, and its extent is read
        // back to build the MapBounds.
        markerSource.add(new Point(poiLayer.getDataExtent().getMin(), pointStyle));
        markerSource.add(new Point(poiLayer.getDataExtent().getMax(), pointStyle));

        final MapBounds bound = new MapBounds(markerSource.getDataExtent().getMin(),
                markerSource.getDataExtent().getMax());
        final ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(dp12, dp32),
                new ScreenPos(mapView.getWidth() - dp12, mapView.getHeight() - dp16));

        mapView.moveToFitBounds(bound, screenBounds, false, false, true, 0.5f);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibCompass:
                toggleCompass();
                break;

            case R.id.ibConnectionStatus:
                // Three outcomes: with no network, a dialog is shown; with a network but no ping,
                // the ping service is started; when ping works, the button is hidden.
                if (!AppUtils.isNetworkConnected(getActivity()))
                    AppUtils.showNoInternetDialog(getActivity());
                else if (!AppUtils.isPingOnline(getActivity())) {
                    ActivityNavigator.startPingService(getActivity());

                    long pingTime = getActivity()
                            .getSharedPreferences("NESHAN", 0)
                            .getLong("ping_time", 0);
                    // A stored ping time of 0 suppresses the toast; any other stored value shows
                    // it.
                    if (pingTime != 0)
                        Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG)
                                .show();

                } else
                    hideConnectionStatus();
                break;

            case R.id.ibGPS:
                if (AppUtils.checkLocationPermission(getActivity())) {

                    // restart() returning false leads to the GPS-required dialog; in both cases
                    // stayOnLocation is set so the next fix recentres the camera.
                    if (!locationTracker.restart())
                        AppUtils.showGpsRequiredDialog(getActivity());
                    else
                        Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();

                    stayOnLocation = true;
                    refreshVectorLayer();

                }
                break;

            case R.id.ibZoomIn:
                // Each button press changes the zoom by 1.5 levels with an animation duration of
                // 0.4.
                mapView.zoom(+1.5f, 0.4f);
                break;

            case R.id.ibZoomOut:
                mapView.zoom(-1.5f, 0.4f);
                break;
        }
    }

    /**
     * Clears every pin and the route line, then adds one pin, so exactly one pin is left.
     */
    public void replacePin(MapPos pos) {
        clearPinLayers();
        showPin(pos);
    }

    /**
     * Cycles through three behaviours. If rotation is on, it is turned off, the map is tilted to
     * 90 and the map is turned to north. If the map faces north and no fragment is open, it tilts
     * to 50 and turns rotation on after 650 ms, once the 0.6 tilt animation has run. Otherwise the
     * map is only turned back to north.
     */
    public final void toggleCompass() {
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("MAP_MOVE"));

        if (rotationEnabled) {
            mapView.getOptions().setRotatable(true);
            rotationEnabled = false;
            mapView.setTilt(90, 0.6f);
        } else {
            if (mapView.getMapRotation() == 0 && ((MainActivity2) getActivity()).getFragmentCount() == 0) {
                mapView.setTilt(50, 0.6f);
                // Returning here skips the reset to north below, so the sensor takes over from the
                // current heading.
                new Handler().postDelayed(() -> rotationEnabled = true, 650);
                return;
            }
        }

        mapView.setMapRotation(0, 0.5f);
        // Resetting lastHeading keeps the next sensor reading from comparing against the old
        // rotation.
        lastHeading = 0;
    }

    /**
     * Stops the navigator and, 1.5 seconds later, parses the intent with GeoParser; the callback
     * clears any routing layers before acting on the parsed mode.
     */
    public void openIntent(Intent intent) {

        followUser = false;

        NavigatorServiceUtils.stopNavigator(getActivity());

        // The Handler binds to the calling thread's looper, so openIntent must be called from a
        // looper thread.
        new Handler().postDelayed(() -> new GeoParser(getActivity(), intent, parser -> {
            FloatRoutingFragment routingFragment = (FloatRoutingFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("routing");
            if (routingFragment != null)
                routingFragment.clearRouteLayers();

            // Direction mode needs a valid point B to open routing from A to B; otherwise only a
            // toast is shown.
            if (parser.mode == GeoParser.Mode.direction) {

                if (parser.isPointBValid())
                    ((MainActivity2) getActivity()).showRouting(
                            parser.pointA, parser.titleA, parser.pointB, parser.titleB,
                            false, false, true);
                else
                    Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();

            } else {

                if (parser.isPointAValid()) {
                    // An id of 0 in point mode is resolved by the spatial lookup at point A. A
                    // non-zero id is treated as a server id and mapped to the local id, or to 0
                    // when no local point matches it.
                    if (parser.i == 0 && parser.mode == GeoParser.Mode.point)
                        parser.i = findPointIdAt(parser.pointA);

                    else if (parser.i != 0) {
                        final GamePoint gamePoint =
                                LayerHelper.getPointByServerId(getActivity(), parser.i);
                        if (gamePoint != null)
                            parser.i = gamePoint.getPointId();
                        else
                            parser.i = 0;
                    }

                    // A resolved id gets a result marker and opens point detail; without one, road
                    // detail opens at point A. Both paths then focus the camera at zoom 17.5.
                    if (parser.i != 0) {
                        showResultMarker(parser.i);
                        getActivity().runOnUiThread(() -> {
                            ((MainActivity2) getActivity()).resetToMap();
                            ((MainActivity2) getActivity()).showPointDetail(parser.i, true);
                        });
                    } else
                        getActivity().runOnUiThread(() -> {
                            ((MainActivity2) getActivity()).resetToMap();
                            ((MainActivity2) getActivity()).showRoadDetailByPos(parser.pointA);
                        });

                    mapView.focusAndZoom(parser.pointA, 17.5f, 0.5f);
                } else
                    Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();

            }
        }), 1500);
    }

    /**
     * gamePointList must hold at least one point, because the first point's type picks both the
     * title and the message type.
     */
    public void showNearbyResults(final List<GamePoint> gamePointList, final String search) {
        ((MainActivity2) getActivity()).hideCurrentFragment(false);

        // When the layer has no name, taxi, bus and metro fall back to fixed strings; other types
        // keep the empty name.
        String message = LayerHelper.getLayerName(getActivity(), gamePointList.get(0).getType());
        if (message.isEmpty()) {
            switch (gamePointList.get(0).getType()) {
                case "taxi":
                    message = getString(R.string.taxiLine);
                    break;

                case "bus":
                    message = getString(R.string.busLine);
                    break;

                case "metro":
                    message = getString(R.string.metroLine);
                    break;
            }
        }

        // An empty search adds the "near" string, otherwise the search text is added: a layer
        // titled X with the search "pharmacy" gives "X - pharmacy".
        if (!StringUtils.isNotEmpty(search))
            message += " - " + getActivity().getString(R.string.near);
        else
            message += " - " + search;

        ((MainActivity2) getActivity()).showMessage(message, gamePointList.get(0).getType(), R.color.theme_color);
        clearPoiLayer();

        for (GamePoint gamePoint : gamePointList) {
            gamePoint.addToMap(getActivity(), poiLayer);
        }

        // Stops before fitting when the minimum X of poiLayer's extent is infinite.
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX()))
            return;

        MapBounds bound = new MapBounds(poiLayer.getDataExtent().getMin(), poiLayer.getDataExtent().getMax());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // These insets are raw pixels measured against the whole display, not dp against the map
        // view as in fitToPoiBounds.
        ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(48, 48), new ScreenPos(width - 48, height - 92));
        mapView.moveToFitBounds(bound, screenBounds, true, 0.5f);
    }

    /**
     * Makes sure poiLayer exists, removes all its elements and registers "__POI" again with the
     * same object.
     */
    public void clearPoiLayer() {
        registerPoiListener();
        poiLayer.removeAll(poiLayer.getAll());
        layerManager.removeLayer("__POI", false);
        layerManager.addVectorLayer(poiLayer, "__POI", false);
    }

    /**
     * Replaces "__ACCURACY" with one filled polygon built from circle vertices of the given radius
     * around the position.
     */
    public void showAccuracyCircle(MapPos pos, int meters) {
        layerManager.removeLayer("__ACCURACY", false);

        final Polygon accuracyArea = MapLayers.createPolygon(0x99FFBA7A, MapLayers.circleVertices(pos, meters));

        PointMarkerSource pinSource = new PointMarkerSource(mapView.PROJECTION);
        pinSource.add(accuracyArea);

        layerManager.addVectorLayer(pinSource, "__ACCURACY", false);
    }

    public void clearAccuracy() {
        layerManager.removeLayer("__ACCURACY", false);
    }

    /**
     * Deletes the native layer and sets the field to null, so that layer cannot be used after this
     * call.
     */
    public void clearClickablePins() {
        if (clickablePinLayer != null) {
            clickablePinLayer.removeAll(clickablePinLayer.getAll());
            clickablePinLayer.delete();
            clickablePinLayer = null;
        }

        if (getLayerManager() != null)
            getLayerManager().removeLayer("__PIN_CLICKABLE", false);
    }

    public void clearPolygonLayer() {
        getLayerManager().removeLayer("__POLYGON", false);
    }

    /**
     * Both native objects are deleted and set to null, so the next showPin or addRoutePoint has to
     * build new ones.
     */
    public void clearPinLayers() {
        if (pinPositions != null) {
            pinPositions.delete();
            pinPositions = null;
        }

        if (pinSource != null) {
            pinSource.removeAll(pinSource.getAll());
            pinSource.delete();
            pinSource = null;
        }

        if (getLayerManager() != null)
            getLayerManager().removeLayer("__PIN", false);
    }

    public void showVectorLayer() {
        vectorLayer.setVisible(true);
        refreshVectorLayer();
    }

    public void hideVectorLayer() {
        vectorLayer.setVisible(false);
    }

    /**
     * Id 0 means no layer and changes nothing; any other id replaces "__user_layer".
     */
    public void showUserLayer(int layerId) {
        if (layerId == 0)
            return;

        UserLayer userLayer = new UserLayer(getActivity(), layerId);
        layerManager.removeLayer("__user_layer", false);
        layerManager.addVectorLayer(userLayer, "__user_layer", false);
    }

    public void applyGeoLayer(final GeoLayerRequest request, final boolean selected) {
        LayerController.getInstance(((MainActivity2) getActivity())).updateLayer(request, selected);
    }

    /**
     * Removal is skipped while mapView or its layers are null, but the queue is cleared anyway, so
     * those names are dropped.
     */
    public void flushPendingLayers() {
        if (pendingLayers == null)
            pendingLayers = new ArrayList<>();

        if (mapView != null && mapView.getLayers() != null) {
            if (pendingLayers != null && pendingLayers.size() > 0) {
                for (String pendingLayer : pendingLayers)
                    LayerController.getInstance(((MainActivity2) getActivity()))
                            .getLayerManager()
                            .removeLayer(pendingLayer, true);
            }
        }

        pendingLayers.clear();
    }

    public void addPendingLayer(String layerName) {
        if (pendingLayers == null)
            pendingLayers = new ArrayList<>();

        pendingLayers.add(layerName);
    }

    /**
     * Besides turning the compass icon, this updates lastHeading, which onSensorChanged compares
     * against.
     */
    public void setCompassRotation(float rotation) {
        compassButton.setRotation(rotation);
        lastHeading = rotation;
    }

    public void setMapActionBottomPx(int bottom) {
        if (mapActionLayout != null) {
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) mapActionLayout.getLayoutParams();
            // Only the bottom margin changes between the two setters: this one takes pixels,
            // setMapActionBottomDp takes dp. Both keep an 18 dp right margin.
            lp.setMargins(0, 0, ViewUtils.dpToPx(getContext(), 18), bottom);

            mapActionLayout.requestLayout();
        }
    }

    public void setMapActionBottomDp(int bottom) {
        if (mapActionLayout != null) {
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) mapActionLayout.getLayoutParams();
            lp.setMargins(0, 0, ViewUtils.dpToPx(getContext(), 18),
                    ViewUtils.dpToPx(getContext(), bottom));

            mapActionLayout.requestLayout();
        }
    }

    public void setCompassTopDp(int top) {
        if (compassButton != null) {
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
            lp.setMargins(ViewUtils.dpToPx(getContext(), 18),
                    ViewUtils.dpToPx(getContext(), top), 0, 0);

            compassButton.requestLayout();
        }
    }

    public void updateMapActionMargins() {
        if (mapActionLayout != null) {
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) mapActionLayout.getLayoutParams();

            final int bottom = StringUtils.isNotEmpty(MapConfig.defaultTitle) ? 68 : 60;

            lp.setMargins(0, 0, ViewUtils.dpToPx(getContext(), 18),
                    ViewUtils.dpToPx(getContext(), bottom));

            mapActionLayout.requestLayout();
        }
    }

    public void updateCompassMargin() {
        if (compassButton != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) compassButton.getLayoutParams();
            // Puts the compass 68 dp from the top and 18 dp from the left.
            lp.setMargins(ViewUtils.dpToPx(getContext(), 18), ViewUtils.dpToPx(getContext(), 68), 0, 0);

            compassButton.requestLayout();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The azimuth is rounded to whole degrees before buffering.
        float compassValue = (Math.round(event.values[0]));
        float realOreintation = compassValue - 0;

        sensorValues.add(realOreintation);

        // Readings are applied as the average of every two samples
        if (sensorValues.size() < 2)
            return;

        float totalTemp = 0;

        for (int j = 0; j < sensorValues.size(); j++) {
            totalTemp += sensorValues.get(j);
        }

        // The list always holds exactly two readings at this point, so dividing by 2 gives their
        // mean: readings of 90 and 92 give 91.
        float averageRotation = (totalTemp / 2f);
        sensorValues.clear();
        // The heading marker is updated on every averaged reading, even when map rotation is off.
        markerOverlay.setHeading(averageRotation);

        // The map rotates only while compass mode is on and the host has no open fragments.
        if (rotationEnabled && ((MainActivity2) getActivity()).getFragmentCount() <= 0) {
            mapRotation = -averageRotation;

            // The display rotation is taken into account so that north stays correct when the
            // device is held sideways.
            final int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getOrientation();

            // Example: an average of 91 with ROTATION_90 gives -91 - 90 = -181.
            switch (rotation) {
                case Surface.ROTATION_0:
                    break;

                case Surface.ROTATION_90:
                    mapRotation += -90;
                    break;

                case Surface.ROTATION_180:
                    mapRotation += 180;
                    break;

                case Surface.ROTATION_270:
                    mapRotation += 90;
                    break;
            }

            // A change of more than 10 degrees is animated with a duration argument of 210;
            // smaller changes apply at once with 0.
            final float diff = Math.abs(lastHeading - mapRotation);
            if (diff > 10)
                mapView.setMapRotation(mapRotation, 210f);
            else
                mapView.setMapRotation(mapRotation, 0f);

            lastHeading = mapRotation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Creates poiLayer lazily and registers it under "__POI", and registers it again if the
     * manager no longer has that name.
     */
    public final void registerPoiListener() {
        if (poiLayer == null) {
            poiLayer = new MapBaseLayer() {
                @Override
                public boolean onElementClick(VectorElement vectorElement) {
                    final String stringId = vectorElement.getMetaDataElement("id").getString();
                    final String stringType = vectorElement.getMetaDataElement("type").getString();

                    // An element without an id or type is still consumed, so nothing else reacts
                    // to the click.
                    if (!StringUtils.isNotEmpty(stringId) || !StringUtils.isNotEmpty(stringType))
                        return true;

                    try {
                        // Parsing happens inside the posted runnable, so a non-numeric id is
                        // caught and printed there. Types other than "point" and "busstations" are
                        // ignored.
                        getActivity().runOnUiThread(() -> {
                            try {
                                final int id = Integer.parseInt(stringId);
                                switch (stringType) {
                                    case "point":
                                        ((MainActivity2) getActivity()).showPointDetail(id, false);
                                        break;

                                    case "busstations":
                                        // Bus stations are wrapped in a new GamePoint of type
                                        // "busstations", so showGamePoint opens bus station detail
                                        // and draws the station again.
                                        GamePoint busStation = new GamePoint(id,
                                                vectorElement.getGeometry().getCenterPos(), "", "", "busstations", "");

                                        showGamePoint(busStation);
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            };
            layerManager.addVectorLayer(poiLayer, "__POI", false);
        } else if (!layerManager.hasLayer("__POI")) {
            layerManager.addVectorLayer(poiLayer, "__POI", false);
        }
    }

    public void hideZoomLayer() {
        zoomLayout.setVisibility(View.INVISIBLE);
    }

    public void hideTiltSeekBar() {
        ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
    }

    public void hideGpsButton() {
        if (gpsButton != null)
            gpsButton.setVisibility(View.GONE);
    }

    public void showGpsButton() {
        if (gpsButton != null)
            gpsButton.setVisibility(View.VISIBLE);
    }

    public void hideConnectionStatus() {
        // The button stays visible while the ping check reports offline, so a hide request cannot
        // cover an outage that is still going on.
        if (!AppUtils.isPingOnline(getActivity()) && StringUtils.isNotEmpty("http://v4.traffic-map.example/"))
            return;

        connectionStatusButton.setVisibility(View.GONE);
    }

    public void showConnectionStatus() {
        if (!StringUtils.isNotEmpty("http://v4.traffic-map.example/"))
            return;

        connectionStatusButton.setVisibility(View.VISIBLE);
    }

    public void updateZoomVisibility() {
        if (!SettingsActivity.isZoomEnabled(getActivity()))
            zoomLayout.setVisibility(View.INVISIBLE);
        else
            zoomLayout.setVisibility(View.VISIBLE);
    }

    public void updateTiltVisibility() {
        if (!SettingsActivity.isTiltControllerEnabled(getActivity()))
            ((View) tiltSeekBar.getParent()).setVisibility(View.INVISIBLE);
        else
            ((View) tiltSeekBar.getParent()).setVisibility(View.VISIBLE);
    }

    public void hideMapButtons() {
        if (mapActionLayout != null)
            mapActionLayout.setVisibility(View.GONE);
    }

    public void showMapButtons() {
        if (mapActionLayout != null)
            mapActionLayout.setVisibility(View.VISIBLE);
    }

    public void showCompass() {
        if (compassButton != null)
            compassButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the marker that showResultMarker put for an opened link.
     */
    public void clearSearchResult() {
        layerManager.removeLayer("__RESULT", false);
    }

    /**
     * Lazily creates the line layer and registers it under "__LINE"; re-adds it if the layer
     * manager dropped it.
     */
    public PointMarkerSource getLineLayer() {
        if (lineLayer == null)
            lineLayer = new PointMarkerSource(mapView.PROJECTION);
        if (!layerManager.hasLayer("__LINE"))
            layerManager.addVectorLayer(lineLayer, "__LINE", false);
        return lineLayer;
    }

    /**
     * Draws a bus, metro or taxi line next to the lines already shown; clearLines removes them.
     * A line that is not built yet (null) draws nothing.
     */
    public void showBusLine(LineOverlay line) {
        if (line == null) return;
        line.addToMap(getActivity(), getLineLayer());
    }

    /**
     * Empties the line layer but keeps "__LINE" registered, so the next showBusLine reuses the
     * same source.
     */
    public void clearLines() {
        if (lineLayer != null)
            lineLayer.removeAll(lineLayer.getAll());
    }

    /**
     * The panel of routing results over the map: the host closes it with the routing screen and
     * resets and disables it before a new routing screen opens.
     */
    public RoutingPanel getRoutingPanel() {
        // Returns null until the fragment has a view; after that the same panel object is reused.
        if (routingPanel == null && getView() != null)
            routingPanel = new RoutingPanel(getView().findViewById(R.id.vRoutingPanel));
        return routingPanel;
    }

    /**
     * Wraps the routing-results view. Every method tolerates a null view, which findViewById
     * returns when the layout has no vRoutingPanel.
     */
    public static class RoutingPanel {
        public final View view;

        public RoutingPanel(View view) {
            this.view = view;
        }

        /**
         * True only if the view exists and is shown, which for Android also requires its ancestors
         * to be visible.
         */
        public boolean isShown() {
            return view != null && view.isShown();
        }

        public void close() {
            if (view != null)
                view.setVisibility(View.GONE);
        }

        /**
         * Back to the state the layout gives it: hidden and enabled.
         */
        public void reset() {
            if (view != null) {
                view.setVisibility(View.GONE);
                view.setEnabled(true);
            }
        }

        public void setEnabled(boolean enabled) {
            if (view != null)
                view.setEnabled(enabled);
        }
    }
}
