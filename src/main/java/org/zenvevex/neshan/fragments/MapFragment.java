/*
 * Hosts the map screen: it builds the map view, its control buttons and the overlay layers, then
 * drives them from taps, sensor readings and location updates. onCreateView sets up views, the map
 * and a layer manager, and later callbacks add and remove named layers ("result", "routingPoints",
 * "__routing_point", "__routing_lines", "__user_layer") through that manager. Routing runs as a
 * sequence: startRouting registers a points layer and a shared tap listener, executeRouting sends
 * the two chosen points, showRoutingResults draws the answer, and finishRouting undoes the setup.
 * Orientation readings are averaged in pairs and turned into a map rotation that also accounts for
 * the display rotation. Search and nearby results share one lazily created collection shown under
 * the "result" name, with a snackbar describing them.
 */
package org.zenvevex.neshan.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.vector.ListenerResult;
import org.zenvevex.neshan.BoundsProvider;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.infoDialog.InfoDialogFragment;
import org.zenvevex.neshan.map.MapResources;
import org.zenvevex.neshan.map.layers.PoiOverlay;
import org.zenvevex.neshan.map.layers.TrafficLayer;
import org.zenvevex.neshan.map.layers.UserLayer;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.routing.RoutingRequest;
import org.zenvevex.neshan.tools.Analytics;
import org.zenvevex.neshan.tools.MapActions;
import org.zenvevex.neshan.traffic.tehran.R;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.projections.Projection;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;

public class MapFragment extends Fragment implements SensorEventListener, View.OnClickListener {

    /**
     * Bound in onCreateView and bound again in s(); most later methods assume it is non-null.
     */
    MapView      mapView;
    private ImageView    gpsImage;

    ImageView rotationImage, nearImage;

    private SensorManager sensorManager;
    /**
     * Starts empty so the first refreshRoutingType call always sees a change and clears the
     * routing layers.
     */
    private String        routingType         = "";
    private VectorLayer   vectorLayer;
    /**
     * Current map rotation in degrees, already negated and shifted for display rotation; also the
     * start angle of the next indicator animation.
     */
    private float         mapRotation         = 0F;
    /**
     * Rotation applied on the previous sensor pass, compared against the new one to choose between
     * an animated and an immediate map rotation.
     */
    float              lastMapRotation;

    org.zenvevex.neshan.map.layers.LayerManager       layerManager;

    private long gpsStartTime;
    private Timer connectivityTimer;

    FrameLayout pingFrame;
    private FrameLayout gpsFrame,
            nearFrame, zoomBarFrame;

    /**
     * Holds raw heading readings between sensor events; it is cleared after every averaged pass,
     * so it never holds more than two.
     */
    private ArrayList<Float> rotationSamples;
    private Snackbar snackbar;
    private Typeface typeface;
    /**
     * Taken from nearImage's visibility in startRouting and reapplied to gpsImage in
     * finishRouting.
     */
    private int savedGpsVisibility;
    org.zenvevex.neshan.map.layers.RoutingPointsLayer routingPoints;
    org.zenvevex.neshan.map.layers.RoutingLayerHelper vectorLayerHelper;
    private org.zenvevex.neshan.tools.LocationTracker              locationTracker;

    /**
     * Reset to 0 by every startRouting call; routeFromPosition sets it to 1 afterwards.
     */
    int  routingMode = 0;


    private PoiCollection poiCollection; //for search result and NearBy

    /**
     * One instance for the whole fragment, so the listener installed in startRouting is the same
     * object finishRouting removes.
     */
    private final org.zenvevex.map.android.view.MapTapListener mapTapListener = new MapFragmentTapListener(this);
    /**
     * Used as the routing start point and as the centre for nearby search; null means no position
     * is known yet.
     */
    MapPos            selectedPosition = null;
    boolean           followUserLocation  = true;
    boolean              gpsRequested        = false;

    /**
     * When false, onSensorChanged ignores every reading and the map keeps its current rotation.
     */
    boolean              rotationSensorEnabled = false;

    /**
     * Order matters: initViews must run before configureMap and the layer setup, mapView must be
     * found before the watermark and configureMap use it, and initOverlayLayers needs
     * layerManager. sensorManager is only set here, yet s() and t() call it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        initViews(rootView);
        mapView = rootView.findViewById(R.id.map);
        Bitmap bmp = BitmapFactory.decodeResource(l(), R.drawable.water_mark_zenvevex);
        mapView.getOptions().setWatermarkBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bmp));
        mapView.getOptions().setWatermarkScale(0.5f);
        configureMap();
        layerManager = org.zenvevex.neshan.map.layers.LayerManagerBuilder.getInstance(j(), mapView).getLayerManager();
        layerManager.setMapView(mapView);
        initOverlayLayers();
        sensorManager = (SensorManager) j().getSystemService(Context.SENSOR_SERVICE);
        rotationSamples = new ArrayList<>();
        return rootView;
    }

    /**
     * One prepared statement is reused for both queries by rebinding its parameter; each query
     * counts rows in "layers" whose table column matches, and "select count(1)" always yields
     * exactly one row, so rs.next() lands on it. A SQLException is only printed, leaving whatever
     * layers exist as they were.
     */
    private void initOverlayLayers() {
        try {
            PreparedStatement stmt = org.zenvevex.neshan.tools.database.DatabaseHelper.getConnection(j()).prepareStatement("select count(1) from layers WHERE table=?");
            stmt.setString(1, "__traffic");
            ResultSet rs = stmt.executeQuery();
            rs.next();
            if (rs.getInt(1) > 0) {
                // The traffic layer exists only when a "__traffic" row is present and the refresh
                // interval is positive; with an interval of 0 or less any registered traffic layer
                // is removed instead.
                if (org.zenvevex.neshan.tools.GraphicsUtils.getTrafficRefreshInterval(k()) > 0) {
                    // The interval is scaled by 60000, so a setting of 5 passes 300000 to the
                    // layer.
                    TrafficLayer trafficLayer = new TrafficLayer(k(),
                            org.zenvevex.neshan.tools.GraphicsUtils.getTrafficRefreshInterval(k()) * 60000, mapView.getLayers(),
                            MapView.projection);
                    layerManager.removeLayer("__traffic", true);
                    layerManager.addLayer(trafficLayer, "__traffic", true);
                } else {
                    layerManager.removeLayer("__traffic", true);
                }
            }
            rs.close();

            stmt.setString(1, "__camera");
            rs = stmt.executeQuery();
            rs.next();
            // Unlike traffic, a zero camera count leaves any existing "__camera" layer in place.
            if (rs.getInt(1) > 0) {
                org.zenvevex.neshan.map.layers.CameraLayer cameraLayer   = new org.zenvevex.neshan.map.layers.CameraLayer(k());
                layerManager.removeLayer("__camera", true);
                layerManager.addLayer(cameraLayer, "__camera", true);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-reads the map view by id from k() and rebinds the layer manager before starting GPS, so
     * both point at the same view. The orientation listener is registered at the fastest delay;
     * t() unregisters it.
     */
    @Override
    public void s() {
        super.s();
        mapView = k().findViewById(R.id.map);
        layerManager.setMapView(mapView);
        startGps();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
        if (!SettingsActivity.isZoomBarEnabled(k()))
            zoomBarFrame.setVisibility(View.INVISIBLE);
        else
            zoomBarFrame.setVisibility(View.VISIBLE);
        // With ping enabled the 5-second connectivity timer is started; with it disabled only the
        // frame is hidden and no timer runs.
        if (!SettingsActivity.isPingEnabled(k()))
            pingFrame.setVisibility(View.INVISIBLE);
        else
            startConnectivityCheck();
        layerManager.resume();
    }

    /**
     * Creates a fresh vector layer and helper on every call; f() removes that same layer from the
     * map, so the two calls must stay paired.
     */
    @Override
    public void e() {
        super.e();
        vectorLayer       = new VectorLayer(new LocalVectorDataSource(MapView.projection));
        mapView.getLayers().add(vectorLayer);
        vectorLayerHelper = new org.zenvevex.neshan.map.layers.RoutingLayerHelper(vectorLayer,k());
    }

    @Override
    public void f()
    {
        mapView.getLayers().remove(vectorLayer);
        super.f();
    }

    /**
     * Handles clicks on the map control buttons.
     */
    @Override
    public void onClick(View v) {
        // Every branch first sends an analytics event with category "Map".
        switch (v.getId()) {
            case R.id.pingFrameLayout:
                Analytics.getInstance(k()).sendEvent("Map", "SendPing");
                MapActions.sendPing(k());
                // Reads "ping_time" from the "NESHAN" preferences with 0 as default; the toast is
                // shown only for a non-zero value.
                long ping_time = Long.valueOf(k().getSharedPreferences("NESHAN", Activity.MODE_PRIVATE).getLong("ping_time", 0));
                if (ping_time != 0)
                    Toast.makeText(k(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                break;
            case R.id.gpsFrameLayout:
                // Permission is requested only on API 23 and up when neither fine nor coarse
                // location is granted; the code below runs whether or not it was requested.
                if (Build.VERSION.SDK_INT >= 23 && k().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        k().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
                Analytics.getInstance(k()).sendEvent("Map", "GPS");
                if (!locationTracker.isLocationEnabled()) {
                    Toast.makeText(k(), R.string.location_disabled, Toast.LENGTH_SHORT).show();
                } else {
                    ((MainActivity) k()).setTrackLocation(true);
                    Toast.makeText(k(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                }
                // Set in every case of this branch, whether location was enabled or not.
                gpsRequested = true;
                break;
            case R.id.zoomInFrameLayout:
                Analytics.getInstance(k()).sendEvent("Map", "ZoomIn");
                mapView.zoom(1.5f , 0.4f);
                break;
            case R.id.zoomOutFrameLayout:
                Analytics.getInstance(k()).sendEvent("Map", "ZoomOut");
                mapView.zoom(-1.5f , 0.4f);
                break;
            case R.id.nearFrameLayout:
                Analytics.getInstance(k()).sendEvent("Map", "NearBy");
                // Nearby search needs selectedPosition; while it is null only a short toast is
                // shown.
                if (selectedPosition != null)
                    ((MainActivity) k()).showNearby(selectedPosition);
                else
                    Toast.makeText(j(), "موقعیت پیدا نشد ", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Readings are paired: the first one is stored and returns early, the second triggers
     * averaging and clears the list, so the map turns on every second event. Example: samples 90
     * and 180 give sin sum 1 and cos sum -1, atan2 yields 135, mapRotation becomes -135, and with
     * ROTATION_90 it ends at -225.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (rotationSensorEnabled) {
            // values[0] is rounded to whole degrees before it is stored.
            float mapRotationDirty = Math.round(event.values[0]);
            rotationSamples.add(mapRotationDirty - 0f);
            if (rotationSamples.size() < 2)
                return;

            float sum = 0f, sumCos = 0f;
            for (int i = 0; i < rotationSamples.size(); ++i) {
                sum += (float) Math.sin(Math.toRadians(rotationSamples.get(i)));
                sumCos += (float) Math.cos(Math.toRadians(rotationSamples.get(i)));
            }
            // Averaging is done on the circle, so readings of 359 and 1 average to 0, not 180.
            float mapRotationClean = (float) Math.toDegrees(Math.atan2(sum, sumCos));
            // atan2 returns -180..180; adding 360 to negatives keeps the heading in 0..360, so -45
            // becomes 315.
            if (mapRotationClean < 0f)
                mapRotationClean += 360f;

            rotationSamples.clear();

            /**
             * Animate the rotation indicator
             */
            RotateAnimation ra = new RotateAnimation(
                    mapRotation, -mapRotationClean,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);

            // 210 ms matches the duration used for large map rotations below, keeping the
            // indicator and map in step.
            ra.setDuration(210);
            rotationImage.startAnimation(ra);
            mapRotation = -mapRotationClean;

            // ROTATION_0 falls through with no offset; the other three shift the angle by -90, 180
            // or 90 degrees.
            switch (getDisplayRotation()) {
                case Surface.ROTATION_90:
                    mapRotation += -90f;
                    break;
                case Surface.ROTATION_180:
                    mapRotation += 180f;
                    break;
                case Surface.ROTATION_270:
                    mapRotation += 90f;
                    break;
            }

            // Jumps over 10 degrees are animated over 210 ms; smaller changes apply at once.
            // Example: last -220, new -225 differ by 5, so the rotation is set with duration 0.
            if (Math.abs(lastMapRotation - mapRotation) > 10F)
            {
                mapView.setMapRotation(mapRotation, 210);
            }
            else
                mapView.setMapRotation(mapRotation, 0);

            lastMapRotation = mapRotation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stops everything s() started: the sensor listener, the connectivity timer, GPS tracking and
     * layer updates. Nulling the timer lets a later startConnectivityCheck skip cancelling it
     * again.
     */
    @Override
    public void t() {
        sensorManager.unregisterListener(this);
        if (connectivityTimer != null) {
            connectivityTimer.cancel();
            connectivityTimer = null;
        }
        stopGpsTracking();
        layerManager.pause();
        super.t();
    }

    /**
     * Looks up every control, tints their icons with the theme colour and routes their clicks to
     * this fragment's onClick; the rotation indicator gets its own listener. Also loads the
     * typeface later applied to snackbar text.
     */
    private void initViews(View rootView) {
        typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));
        ImageView zoomInImage = rootView.findViewById(R.id.zoomInImageView),
                zoomOutImage = rootView.findViewById(R.id.zoomOutImageView),
                pingImage = rootView.findViewById(R.id.pingImageView);
        gpsImage = rootView.findViewById(R.id.gpsImageView);
        nearImage = rootView.findViewById(R.id.nearImageView);
        zoomBarFrame = rootView.findViewById(R.id.zoomBarFrameLayout);
        FrameLayout zoomIn = rootView.findViewById(R.id.zoomInFrameLayout),
                zoomOut = rootView.findViewById(R.id.zoomOutFrameLayout);
        pingFrame = rootView.findViewById(R.id.pingFrameLayout);
        gpsFrame = rootView.findViewById(R.id.gpsFrameLayout);
        nearFrame = rootView.findViewById(R.id.nearFrameLayout);
        int color = j().getResources().getColor(R.color.theme_color);
        zoomInImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        zoomOutImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        pingImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        gpsImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        nearImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        zoomIn.setOnClickListener(this);
        zoomOut.setOnClickListener(this);
        pingFrame.setOnClickListener(this);
        gpsFrame.setOnClickListener(this);
        nearFrame.setOnClickListener(this);
        rotationImage = rootView.findViewById(R.id.map_rotation);
        rotationImage.setOnClickListener(new RotationClickListener(this));
    }

    /**
     * Sets the map listeners, rotation, pan bounds and zoom range.
     */
    private void configureMap() {
        // The instanceof check lets the map view be handed over only when k() is a MainActivity;
        // other methods here cast without checking.
        if (k() instanceof MainActivity)
            ((MainActivity) k()).setMapView(mapView);
        mapView.setOnLongPressListener(new LongPressListener(this));
        mapView.getOptions().setRotatable(true);
        mapView.getOptions().setKineticRotation(true);
        mapView.getOptions().setPanBounds(BoundsProvider.area.getBounds());
        // Limits zoom to 11..19; button and POI zooms act inside this range.
        mapView.getOptions().setZoomRange(new MapRange(11F, 19F));
        mapView.setOnTouchListener(new MapTouchListener(this));
    }

    /**
     * @param solid start from the current location when enabled in preferences
     */
    private void startRouting(boolean solid) {
        // Hides overlays, registers a new "routingPoints" layer and installs the shared tap
        // listener. When solid is true, the "StartRoutingFromGPS" preference (default true) holds
        // and selectedPosition is known, that position is fed to the listener as if tapped, making
        // it the first point. k() must be a MainActivity because of the back-handler cast.
        routingMode  = 0;
        layerManager.hideOverlays();
        layerManager.setUpdatesEnabled(true);
        routingPoints = new org.zenvevex.neshan.map.layers.RoutingPointsLayer(
                MapView.projection);
        layerManager.addLayer(routingPoints, "routingPoints", false);
        mapView.setOnTapListener(mapTapListener);
        SharedPreferences sharedPreferences     = j().getSharedPreferences("NESHAN", Activity.MODE_PRIVATE);
        boolean setStartFromNative = sharedPreferences.getBoolean("StartRoutingFromGPS", true);
        if (solid && setStartFromNative && selectedPosition != null)
            mapTapListener.onTap(selectedPosition, mapView);
        // The visibility is saved before the icons are hidden so finishRouting can restore it.
        savedGpsVisibility = nearImage.getVisibility();
        nearImage.setVisibility(View.GONE);
        gpsImage.setVisibility(View.GONE);
        if (snackbar != null)
            snackbar.c();
        ((MainActivity) k()).setBackHandler(new RoutingCallback(this, "routing"));
    }

    public void startRoutingFromSettings() {
        startRouting(SettingsActivity.isStartFromLocationEnabled(k()));
    }

    /**
     * Does nothing when routing has not been started.
     */
    public void reverseRouting() {
        Analytics.getInstance(k()).sendEvent("Map", "ReverseRouting");
        if (routingPoints != null)
            routingPoints.reverse(j());
    }

    /**
     * Reports tracking time in whole seconds by integer division, e.g. 125400 ms since startGps
     * gives 125.
     */
    private void stopGpsTracking() {
        Analytics.getInstance(k()).sendEvent("Map", "GPS_Shutdown", (System.currentTimeMillis() - gpsStartTime) / 1000);
        org.zenvevex.neshan.tools.LocationTracker.stopTracking();
    }

    /**
     * Any running timer is cancelled before a new one replaces it, so repeated calls from s()
     * never leave two timers running.
     */
    private void startConnectivityCheck() {
        Analytics.getInstance(k()).sendEvent("Map", "CheckConnectivity");
        if (connectivityTimer != null)
            connectivityTimer.cancel();
        Timer t = connectivityTimer = new Timer();
        MapFragment pdThis = this;
        // The check runs immediately and then every 5 seconds. The Timer is kept so that t()
        // cancels it.
        t.scheduleAtFixedRate(new ConnectivityTask(pdThis), 0, 5000);
    }

    public void addOverlay(org.zenvevex.neshan.map.info.LayerInfo info, boolean addAsRefLayer) {
        org.zenvevex.neshan.map.layers.LayerManagerBuilder.getInstance(j(), mapView).addOverlay(info, addAsRefLayer);
    }

    /**
     * Both dialog methods are synchronized on this fragment; the nested call re-enters the same
     * lock.
     */
    public synchronized void showInfoDialogForResult(ListenerResult listenerResult) {
            showInfoDialog(listenerResult.getPointId());
    }

    /**
     * When a DialogFragment already sits under the "infodialog" tag, it is passed through
     * n().a().a(...).a() before the new dialog is shown under that tag.
     */
    public synchronized void showInfoDialog(int poiId) {

        InfoDialogFragment infoDialog = InfoDialogFragment.createForPointId(poiId);
        Fragment previousFragment = n().findFragmentByTag("infodialog");
        if (previousFragment != null && previousFragment instanceof DialogFragment) {
            n().a().a(previousFragment).a();
        }
        infoDialog.show(n(), "infodialog");
    }

    /**
     * startRouting(false) never taps selectedPosition, so mapPos becomes the first point of the
     * route.
     */
    public void routeToPosition(MapPos mapPos) {
        startRouting(false);
        mapTapListener.onTap(mapPos, mapView);
    }

    /**
     * routingMode must be set after startRoutingFromSettings because startRouting resets it to 0;
     * the settings-based call may already have tapped selectedPosition before mapPos is tapped.
     */
    public void routeFromPosition(MapPos mapPos) {
        startRoutingFromSettings();
        routingMode = 1;
        mapTapListener.onTap(mapPos, mapView);
    }

    /**
     * A request goes out only when exactly two points are chosen; with none, one, or no routing
     * session a toast asks for source and destination.
     */
    public void executeRouting() {
        Analytics.getInstance(k()).sendEvent("Map", "ExecuteRouting");
        if (routingPoints != null && routingPoints.getPointCount() == 2) {
            RoutingRequest rr = new RoutingRequest(k());
            rr.request(routingPoints.getSource(), routingPoints.getDestination(), new RoutingResponseCallback(this));
        } else Toast.makeText(j(), R.string.select_source_destination, Toast.LENGTH_LONG).show();
    }

    /**
     * Safe to call when routing never started: the routing layers are cleared either way, and the
     * points layer and tap listener are removed only when routingPoints exists. The near icon
     * always becomes visible again.
     */
    final void finishRouting() {
        Analytics.getInstance(k()).sendEvent("Map", "FinishRouting");
        clearRoutingLayers();
        if (routingPoints != null) {
            layerManager.removeLayer("routingPoints", true);
            mapView.removeTapListener(mapTapListener);
            routingPoints = null;
        }
        layerManager.showOverlays();
        nearImage.setVisibility(View.VISIBLE);
        gpsImage.setVisibility(savedGpsVisibility);
    }

    /**
     * Collects the markers and the line of every route, skipping null parts, then replaces both
     * routing layers so earlier results are not kept. An empty list still clears the old layers
     * and adds empty ones.
     */
    public void showRoutingResults(List<org.zenvevex.neshan.routing.Route> routes) {
        org.zenvevex.map.vector.MarkerCollection markerCollection = new org.zenvevex.map.vector.MarkerCollection(MapView.projection);
        org.zenvevex.map.vector.MarkerCollection lineCollection   = new org.zenvevex.map.vector.MarkerCollection(MapView.projection);
        for (org.zenvevex.neshan.routing.Route r : routes) {
            if (r.getMarkers() != null)
                for (Marker m : r.getMarkers()) {
                    markerCollection.add(m);
                }
            if (r.getLine() != null)
                lineCollection.add(r.getLine());
        }
        layerManager.removeLayer("__routing_point", false);
        layerManager.removeLayer("__routing_lines", false);
        layerManager.addLayer(markerCollection, "__routing_point", false);
        layerManager.addLineLayer(lineCollection, "__routing_lines", false);
    }

    /**
     * Zooms in by 3 from the current level, e.g. 14 to 17, over 0.8 seconds.
     */
    public void centerOnPosition(MapPos mapPos) {
        mapView.moveTo(mapPos, mapView.getZoom() + 3F, 0.8f);
    }

    /**
     * Reads "routing_type" from the "NESHAN" preferences with "ROUTING_TYPE_BUS" as default; drawn
     * routes are cleared only when the value changed since the last call.
     */
    public void refreshRoutingType() {
        String prefEditText = k().getSharedPreferences("NESHAN", Activity.MODE_PRIVATE).getString("routing_type", "ROUTING_TYPE_BUS");
        if (!prefEditText.equals(routingType)) {
            routingType = prefEditText;
            clearRoutingLayers();
        }
    }

    private void clearRoutingLayers() {
        layerManager.removeLayer("__routing_lines", false);
        layerManager.removeLayer("__routing_point", false);
    }

    public void clearResult() {
        layerManager.removeLayer("result", false);
        if (snackbar != null)
            snackbar.c();
    }

    /**
     * Start gps calculation and tracking
     */
    private void startGps() {
        // Records the start time that stopGpsTracking measures from; each call installs a new
        // LocationCallback on the tracker before starting it.
        Analytics.getInstance(k()).sendEvent("Map", "GPS_Start");
        gpsStartTime       = System.currentTimeMillis();
        Projection wgs84 = MapView.projection;
        locationTracker    = org.zenvevex.neshan.tools.LocationTracker.getInstance(k(), wgs84);
        locationTracker.setLocationListener(new LocationCallback(this, wgs84));
        locationTracker.startTracking();
    }

    /**
     * Determines the current display rotation
     *
     * @return display rotation
     */
    @SuppressWarnings("deprecation")
    private int getDisplayRotation() {

        // The deprecated getOrientation returns the Surface.ROTATION_* constants that
        // onSensorChanged switches on.
        WindowManager mWindowManager = (WindowManager) k()
                .getSystemService(Context.WINDOW_SERVICE);

        return mWindowManager.getDefaultDisplay().getOrientation();
    }

    public void enableLayerUpdates()
    {
        layerManager.setUpdatesEnabled(true);
    }

    public FrameLayout getNearFrameLayout() {
        return nearFrame;
    }

    public FrameLayout getGpsFrameLayout() {
        return gpsFrame;
    }

    /**
     * Clears followUserLocation right away, while the shared location itself is handled by a task
     * posted 1500 ms later.
     */
    public void showSharedLocation(Uri uri) {
        Analytics.getInstance(k()).sendEvent("Map", "ShowSharedLocation");
        followUserLocation = false;
        new Handler().postDelayed(new SharedLocationTask(this, uri), 1500);
    }

    /**
     * The marker, the "result" layer and the back handler are only set when the "empty" icon
     * resolves to a BitmapDrawable; otherwise nothing changes.
     */
    private void showSharedLocationOnMap(MapPos mapPos) {
        Analytics.getInstance(k()).sendEvent("Map", "ShowSharedLocationOnMap");
        PoiCollection layer = new SharedLocationSource(this, mapPos);
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        BitmapDrawable bitmapDrawable = (BitmapDrawable) MapResources.getIcon(k(), "empty");
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
            builder.setSize(30);
            Marker marker = new Marker(mapPos, builder.buildStyle());
            layer.add(marker);
            layerManager.removeLayer("result", false);
            layerManager.addLayer(layer, "result", false);
            ((MainActivity) k()).setBackHandler(new SearchCallback(this, "search"));
        }
    }

    /**
     * A point id that MapResources cannot resolve leaves the map and snackbar untouched.
     */
    private void showSharedPoint(int id) {
        Analytics.getInstance(k()).sendEvent("Map", "ShowSharedPoint");
        POINode POINode = MapResources.getPoi(k(), id);

        if (POINode != null) {
            PoiOverlay layer = new SharedPointLayer(this, j(), "points", null);
            layer.showPoint(POINode.getId(), POINode.getType());
            layerManager.removeLayer("result", false);
            layerManager.addLayer(layer, "result", false);
            showSnackbar(POINode.getTitle(), POINode.getId(), true);
            ((MainActivity) k()).setBackHandler(new SharedPointCallback(this, "search"));
        }
    }

    /**
     * Any previous snackbar is passed to c() before being replaced. The new one uses
     * LENGTH_INDEFINITE, and the Details action is added only when showDetails is true; the
     * fragment's typeface is applied to the text and action views found by the design library's
     * ids.
     */
    private void showSnackbar(String description, int poiId, boolean showDetails) {
        if (snackbar != null)
            snackbar.c();
        snackbar = Snackbar.make(((MainActivity)
                k()).getMainLayout(), description
                , BaseTransientBottomBar.LENGTH_INDEFINITE);

        if (showDetails)
            snackbar.setAction(getString(R.string.details), new DetailsClickListener(this, poiId));
        snackbar.a(l().getColor(R.color.theme_color));

        snackbar.a().setBackgroundColor(Color.WHITE);
        View snackbarView = snackbar.a();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        Button snackbarButton = snackbarView.findViewById(R.id.snackbar_action);
        textView.setTypeface(typeface);
        snackbarButton.setTypeface(typeface);
        textView.setTextColor(Color.BLACK);
        snackbar.b();
    }

    private void showInfoDialogById(int id) {

        InfoDialogFragment infoDialog = InfoDialogFragment.createForPointId(id);
        Fragment previousFragment = n().findFragmentByTag("infodialog");
        if (previousFragment != null && previousFragment instanceof DialogFragment) {
            n().a().a(previousFragment).a();
        }
        infoDialog.show(n(), "infodialog");
    }

    /**
     * The shared collection is emptied and refilled with this one node. Details are offered only
     * when the node's class is exactly POINode, not a subclass, and hasDetails is true.
     */
    public void showPoiNode(POINode POINode) {
        ensurePoiCollection();
        poiCollection.removeAll();
        POINode.addTo(k(), poiCollection);
        boolean hasDetails = POINode.hasDetails();
        boolean showDetails = (POINode.getClass() == POINode.class) && hasDetails;
        showSnackbar(POINode.getTitle(), POINode.getId(), showDetails);
        org.zenvevex.neshan.map.layers.LayerManager manager = org.zenvevex.neshan.map.layers.LayerManagerBuilder.getInstance(j(), mapView).getLayerManager();
        manager.removeLayer("result", false);
        manager.addLayer(poiCollection, "result", false);
        // Zoom 0 becomes 15; values under 14 gain 1.5, so 12 gives 13.5. Results under 16 are used
        // as they are, otherwise the map never zooms out, e.g. a node at 17 with the map at 18
        // keeps 18.
        float zoom = POINode.getZoom();
        if (zoom == 0)
            zoom = 15;
        else if (zoom < 14)
            zoom += 1.5F;
        if (zoom < 16)
            mapView.moveTo(POINode.getPosition(), zoom, 0.5f);
        else
            mapView.moveTo(POINode.getPosition(), Math.max(zoom, mapView.getZoom()), 0.5f);
    }

    /**
     * Every element must be a POINode because of the casts, and the list must be non-empty because
     * the first element's type supplies the snackbar title.
     */
    @SuppressWarnings("All")
    public void showPoiList(List<Object> poiList, String title, boolean isNearby) {
        ensurePoiCollection();
        poiCollection.removeAll();
        for (POINode POINode : (List<POINode>) (List<?>) poiList) {
            POINode.addTo(k(), poiCollection);
        }
        org.zenvevex.neshan.map.layers.LayerManager manager = org.zenvevex.neshan.map.layers.LayerManagerBuilder.getInstance(j(), mapView).getLayerManager();
        manager.removeLayer("result", false);
        manager.addLayer(poiCollection, "result", false);
        MapBounds bounds = new MapBounds(poiCollection.getDataExtent().getMin(),
                poiCollection.getDataExtent().getMax());
        DisplayMetrics displaymetrics = new DisplayMetrics();
        k().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // Keeps a 20 px margin left and right and 70 px above and below; on a 1080x1920 display
        // the bounds are (20,70) to (1060,1850).
        ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(20, 70), new ScreenPos(width - 20, height - 70));
        mapView.moveToFitBounds(bounds, screenBounds, true, 0.5f);
        String typeTitle = MapResources.getTypeTitle(k(), ((POINode) poiList.get(0)).getType());
        // When MapResources has no title for the type, taxi, bus and metro fall back to string
        // resources; other types keep the empty title.
        if (typeTitle.isEmpty())
            switch (((POINode) poiList.get(0)).getType()) {
                case "taxi":
                    typeTitle = getString(R.string.taxiLine);
                    break;
                case "bus":
                    typeTitle = getString(R.string.busLine);
                    break;
                case "metro":
                    typeTitle = getString(R.string.metroLine);
                    break;
            }
        // Nearby results use the "near" string instead of the given title; both snackbars pass -1
        // and show no Details action.
        if (isNearby)
            showSnackbar(typeTitle + " - " + k().getString(R.string.near), -1, false);
        else
            showSnackbar(typeTitle + " - " + title, -1, false);
    }

    /**
     * Created on first use and reused afterwards, so showPoiNode and showPoiList always refill the
     * same collection object.
     */
    private void ensurePoiCollection() {
        if (poiCollection == null)
            poiCollection = new PoiDataSource(this);
    }

    /**
     * A userId of 0 only sends the analytics event and leaves any current user layer in place.
     */
    public void showUserLayer(int userId) {
        Analytics.getInstance(k()).sendEvent("Map", "ShowUserLayer");
        if (userId != 0) {
            UserLayer userLayer   = new UserLayer(k(), userId);
            layerManager.removeLayer("__user_layer", false);
            layerManager.addLayer(userLayer, "__user_layer", false);
        }
    }

    public org.zenvevex.neshan.map.layers.LayerManager getLayerManager()
    {
        return layerManager;
    }
}
