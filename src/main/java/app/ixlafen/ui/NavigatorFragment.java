/*
 * Shows the turn-by-turn navigation screen on top of the shared map and keeps it in step with a
 * navigator service that runs on its own. On open it either starts that service from the fragment
 * arguments or, if the service is already running, reloads the state it saved through
 * NavigatorDataSaverHandler. After that, "navigatorBroadcast" intents drive the screen: their
 * "action" extra picks the panel, marker or camera update to apply, and most setters also write
 * the new value back to the data handler. RouteLoadTask parses the route JSON off the main thread
 * into a fresh marker source and the list of upcoming lines, while two other tasks load zone
 * polygons and their labels. Closing either keeps the service in the background or stops it, then
 * deletes the data sources this screen added and restores the map style and main UI saved when it
 * opened.
 */
package app.ixlafen.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.map.overlay.PointMarkerSource;
import app.navigation.args.BaseTrackedScreen;
import app.ui.SoundSelectorDialog;
import app.galsarix.GalsaRixSheet;
import app.core.MessageDialog;
import app.core.NavigatorServiceUtils;
import app.core.AppUtils;
import app.map.layer.SpatialPolygonLayer;
import app.location.CacheScope;
import app.map.TypefaceHelper;
import app.map.MapLayers;
import app.map.PrefsStore;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.map.AnimationHelper;
import app.map.ImageUtils;
import app.map.NumberUtils;
import app.location.LocationTracker;
import app.data.ServiceFactory;
import app.client.core.tracking.RequestTracker;
import app.galsarix.args.ReportArgs;
import app.routing.model.RouteDetails;
import app.routing.model.RoutingHelper;
import app.routing.RouteStep;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.LineData;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Navigation screen built through the BaseTrackedScreen hooks inflateView, initData, initViews and
 * initListeners. The view fields are bound in inflateLayout and are bound again to new views after
 * a configuration change, so no view reference should be kept across that.
 */
public class NavigatorFragment extends BaseTrackedScreen {
    private View
            topTouchArea, bottomPanel;
    private ImageView
            iconView, listToggleButton, speedCameraIcon, galsaRixButton;
    private TextView
            distanceView, distanceUnitView, nextPositionView, timeView, remainingDistanceView, remainingTimeView, speedText, maxSpeedText, floatMessageView, positionView, messageView, galsaRixMessage;
    private CircularProgressView
            speedProgress;
    private ImageButton
            followButton, soundButton, settingsButton, modeButton;
    private View
            speedPanel, listView, galsaRixMessageView;
    private LinearLayout
            listLayout;
    private Point
            marker;
    /**
     * followMap is true while the camera tracks the vehicle. inflateLayout sets it, and
     * enterFollowMode sets it again after a delay; a touch on the map or a MAP_MOVE intent clears
     * it. The initial nightMode value is replaced in inflateView by the saved preference.
     */
    private boolean
            soundActive, followMap, nightMode = true;
    /**
     * Holds the vehicle Point, the route lines, the speed cameras and the destination flag. It is
     * created in inflateView, and each RouteLoadTask replaces it with a new source on its own
     * layer.
     */
    private LocalVectorDataSource markerSource;
    private BroadcastReceiver
            receiver;
    /**
     * While false, finishNavigator asks the user how to close; once true, it tears the screen
     * down. canNavigate lets the back action through only when this is true.
     */
    private boolean finished = false;
    private String styleKey;
    private NavigatorDataSaverHandler dataHandler;
    /**
     * Route lines that have a drawable dashed or alt line, filled on the main thread by
     * RouteLoadTask.onProgressUpdate in step order. updateLineList shows them starting two entries
     * after the current line.
     */
    private List<LineData> lineList;
    /**
     * Decoded lazily by createMarkerStyle for the current mode. The mode button sets it back to
     * null so that the bitmap for the other mode gets decoded.
     */
    private Bitmap markerBitmap;
    /**
     * markerScale holds the degree the marker bitmap was last rotated to, and updateMarkerStyle
     * compares against it. setSpeed rewrites tiltAngle and zoomLevel on every speed update, and
     * updateMapCamera applies them.
     */
    private float markerScale, tiltAngle = 45, zoomLevel = 19;
    private int maxSpeed;
    private SpatialPolygonLayer trafficZoneLayer, oddEvenLayer;
    private PointMarkerSource farSource, midSource, detailSource;
    /**
     * Saved route time that the current route task was started with. refreshNavigatorData(true)
     * starts a new task only when the saved time differs from this value.
     */
    private long lastRouteTime = 0;
    /**
     * Line number the row list was last built from. Its start value of -1 makes the first
     * updateLineList call build the rows.
     */
    private int currentLineIndex = -1;
    /**
     * Set once the service has been stopped from the dialog or by a "stopNavigator" broadcast. It
     * keeps a later "stopNavigator" broadcast from running the teardown a second time.
     */
    private boolean stopped = false;
    private RouteLoadTask routeTask;

    /**
     * Leaves follow mode and shows the follow button in place of the speed panel. If follow mode
     * is already off, it does nothing.
     */
    private void resetMapFollow() {
        if (followMap) {
            followMap = false;
            speedPanel.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a route reload if the service saved a newer route while the screen was not
        // receiving broadcasts. If the service has since ended, the screen closes without asking,
        // because finished is set first.
        refreshNavigatorData(true);
        if (!NavigatorServiceUtils.isServiceRunning(getActivity())) {
            finished = true;
            finishNavigator();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // createReceiver builds the receiver only once, so the same object is registered on every
        // start and unregistered in onStop.
        try {
            createReceiver();
            // On Android 13 and later, a runtime receiver must declare its export state.
            // NOT_EXPORTED keeps it to this app's broadcasts; before that, the app's signature
            // permission does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getActivity().registerReceiver(receiver, new IntentFilter("navigatorBroadcast"), Context.RECEIVER_NOT_EXPORTED);
            else
                getActivity().registerReceiver(receiver, new IntentFilter("navigatorBroadcast"), getActivity().getPackageName() + ".permission.NAVIGATOR", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Because this pairs with onStart, broadcasts are handled only while the fragment is
            // started; onResume reloads whatever the service saved in the meantime.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // inflate with a non-null root attaches the new views to the existing root, and
        // attached=true makes inflateLayout rerun fonts, colours, data loading and click wiring.
        // The focus offset is then recomputed for the new screen height.
        if (getView() != null) {
            ((ViewGroup) getView()).removeAllViewsInLayout();
            inflateLayout(LayoutInflater.from(getActivity()), (ViewGroup) getView(), true);
        }
        updateFocusOffset();
    }

    @Override
    public void initViews() {
        // The order matters here. initData recolours the views, clearing markerBitmap makes the
        // next marker decode the bitmap for the other mode, and the map style is switched. The
        // route is then reloaded so its lines are drawn in the set that matches the mode.
        modeButton.setOnClickListener(view -> {
            nightMode = !nightMode;
            PrefsStore.getInstance(getContext()).putBoolean2(CacheScope.Navigator, "nightMode", nightMode);
            initData();
            markerBitmap = null;
            dataHandler.load();

            MapLayers.applyLayerByNameWithOptions(getActivity(), ((MainActivity2) getActivity()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);

            String to = PrefsStore.getInstance(getContext()).getString(CacheScope.Navigator, "savedTo", null);
            int index = dataHandler.getIndex();
            String route = dataHandler.getRoute();

            // Without a saved destination, route and line index there is nothing to redraw, so
            // only the colours and the map style change.
            if (!StringUtils.isNotEmpty(to) || !StringUtils.isNotEmpty(route) || index <= -1)
                return;
            // No refocus or rotation, so the camera stays where it is. The marker is drawn again
            // after the task's onPreExecute, which runs synchronously here, has replaced
            // markerSource.
            startRouteTask(route, index, to, false, false);
            dataHandler.load();
            updateMarker(dataHandler.pos, dataHandler.markerDegree);
        });

        followButton.setOnClickListener(view -> enterFollowMode());
        soundButton.setOnClickListener(view -> {
            SoundSelectorDialog dialogSoundSelector = new SoundSelectorDialog();
            dialogSoundSelector.show(getActivity().getSupportFragmentManager(), dialogSoundSelector.getTag());
        });
        // Builds a new dialog from the settings layout on every click, with no title, a
        // transparent window background, and dismissal by back or by a touch outside.
        settingsButton.setOnClickListener(view -> {
            Dialog dialog = new Dialog(getActivity());
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_navigator_settings);
            View vBase = dialog.findViewById(R.id.vBase);
            TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) vBase);
            dialog.show();
        });
        if (getMapView() != null) {
            // Returns false so the map still gets the gesture. Only ACTION_DOWN leaves follow
            // mode, and both steps run only while isReady() holds.
            getMapView().setOnTouchListener((view, motionEvent) -> {
                if (isReady()) {
                    ((MainActivity2) getActivity()).getFloatMapFragment().onMapTouched();
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        resetMapFollow();
                }
                return false;
            });

            // In follow mode the marker is moved to the camera focus point on each map move, so it
            // stays with the camera while a focusAndZoom runs.
            getMapView().setOnMapMovedListener(mapView -> {
                if (followMap) {
                    if (marker != null)
                        marker.setPos(mapView.getFocusPos());
                }
            });
        }
        // If updateLineList leaves no rows, the list stays hidden and the toggle button stays
        // visible.
        topTouchArea.setOnClickListener(view -> {
            if (listView.isShown()) {
                listView.setVisibility(View.GONE);
                listToggleButton.setVisibility(View.VISIBLE);
            } else {
                updateLineList();
                listView.setVisibility(listLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                listToggleButton.setVisibility(listLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        // The report needs both the position saved by the navigator and the tracker's last fix. If
        // either is missing, a toast with a position-not-found message is shown and no sheet
        // opens.
        galsaRixButton.setOnClickListener(view -> {
            GalsaRixSheet sheet = new GalsaRixSheet();
            LocationTracker tracker = LocationTracker.getInstance(getContext(), MapView.PROJECTION);

            Bundle rootBundle = new Bundle();
            if (dataHandler.getPos() == null || tracker.getLastPosition() == null) {
                Toast.makeText(getContext(), "موقعیت یافت نشد.", Toast.LENGTH_LONG).show();
                return;
            }
            rootBundle.putBundle("SEND_DATA_BUNDLE_TAG",
                    ReportArgs.reportBundle(
                            dataHandler.getPos().getX(),
                            dataHandler.getPos().getY(),
                            tracker.getLastPosition().getX(),
                            tracker.getLastPosition().getY(),
                            dataHandler.getSpeed(),
                            dataHandler.getDegree()));
            sheet.setArguments(rootBundle);
            sheet.show(getParentFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
        });
    }

    public void showGalsaRixMessage() {
        // Slides the message view in by 64 dp over 300 ms. When the slide-in completes it waits
        // 1500 ms, then slides the view out.
        ViewUtils.slideIn(galsaRixMessageView, 300, ViewUtils.dpToPx(getActivity(), 64), () -> new Handler().postDelayed(() -> ViewUtils.slideOut(galsaRixMessageView, 300), 1500));
    }

    private void animateNavigatorIcon() {
        AnimationHelper helper = new AnimationHelper(getActivity(), iconView, R.anim.navigator_icon);
        helper.startAnimation();
    }

    @Override
    public void initListeners() {
        // initMap runs first because it saves the current map style key in styleKey before
        // switching to the navigator style. The location and distance are blanked before any data
        // arrives.
        initMap();

        loadMapData();
        AppUtils.loadCachedIcons(getActivity());

        setLocation("");
        setDistance(0);
        createReceiver();

        // A new session starts only when no service is running and the arguments do not ask to
        // load the old one. Otherwise the saved session is reopened below.
        if (!NavigatorServiceUtils.isServiceRunning(getActivity()) && !getArguments().getBoolean("LOAD_OLD")) {
            Intent intent = new Intent(getActivity(), NavigatorServiceUtils.getServiceClass());
            intent.putExtra("toX", getArguments().getDouble("TO_X"));
            intent.putExtra("toY", getArguments().getDouble("TO_Y"));
            String to = getArguments().getString("TO");
            intent.putExtra("to", to);
            int index = getArguments().getInt("INDEX");
            intent.putExtra("index", index);
            String route = getArguments().getString("ROUTE");
            intent.putExtra("route", route);
            // A FROM_X of zero or less means no explicit origin, and then neither the service nor
            // the data handler gets a source position.
            if (getArguments().getDouble("FROM_X") > 0) {
                intent.putExtra("fromX", getArguments().getDouble("FROM_X"));
                intent.putExtra("fromY", getArguments().getDouble("FROM_Y"));
                dataHandler.setSrc(new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y")));
            }
            // The two arrays are parallel: each table name goes with the label at the same
            // position.
            intent.putExtra("zone", new String[]{"traffic_zone", "odd_even"});
            intent.putExtra("zoneName", new String[]{"طرح ترافیک", "طرح زوج و فرد"});

            // From Android O on, a service started while it must keep running has to be started as
            // a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getActivity().startForegroundService(intent);
            else
                getActivity().startService(intent);
            // Saving the route and its time before startRouteTask makes lastRouteTime equal to
            // that time. The refresh in onResume then does not start the same route a second time.
            if (StringUtils.isNotEmpty(route)) {
                dataHandler.setRoute(route);
                dataHandler.setTime(Calendar.getInstance().getTimeInMillis());

                startRouteTask(route, index, to, true, true);
            }
            PrefsStore.getInstance(getContext()).putString2(CacheScope.Navigator, "savedTo", to);
            dataHandler.setIndex(index);
        } else {
            // Reopening takes the destination, route and line index from storage; with no route or
            // an index of -1 there is no session to show, so the screen closes at once.
            String to = PrefsStore.getInstance(getContext()).getString(CacheScope.Navigator, "savedTo", null);
            int index = dataHandler.getIndex();
            String route = dataHandler.getRoute();

            if (StringUtils.isNotEmpty(route) && index > -1) {
                startRouteTask(route, index, to, false, true);
                dataHandler.load();
                setNextPosition(dataHandler.nextLocation);
                setIcon(dataHandler.icon);
                updateMarker(dataHandler.pos, dataHandler.markerDegree);
                updateMapCamera(dataHandler.pos, dataHandler.degree, dataHandler.markerDegree, 0, false);
                refreshNavigatorData(true);
            } else {
                finished = true;
                finishNavigator();
            }
        }
    }

    @Override
    public void initData() {

        // Applies the day or night colour set to the panels, texts and buttons. The views coloured
        // after the if/else look the same in both modes.
        if (nightMode) {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_night));
            bottomPanel.setBackgroundColor(getResources().getColor(R.color.navigator_dark_bg));
            timeView.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingTimeView.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingDistanceView.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            positionView.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position_dark), PorterDuff.Mode.SRC_ATOP);
            galsaRixMessageView.setBackgroundColor(getResources().getColor(R.color.navigator_header_bg));
            galsaRixMessage.setTextColor(getResources().getColor(R.color.white));
        } else {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_day));
            bottomPanel.setBackgroundColor(getResources().getColor(R.color.white));
            timeView.setTextColor(getResources().getColor(R.color.navigator_time));
            remainingTimeView.setTextColor(getResources().getColor(R.color.navigator_detail));
            remainingDistanceView.setTextColor(getResources().getColor(R.color.navigator_detail));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            positionView.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position), PorterDuff.Mode.SRC_ATOP);
            galsaRixMessageView.setBackgroundColor(getResources().getColor(R.color.white));
            galsaRixMessage.setTextColor(getResources().getColor(R.color.navigator_header_bg));
        }

        floatMessageView.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        iconView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        listToggleButton.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        distanceView.setTextColor(getResources().getColor(R.color.white));
        distanceUnitView.setTextColor(getResources().getColor(R.color.white));
        speedCameraIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        // Index 2 of a TextView's compound drawables is the right-hand one.
        galsaRixMessage.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        // An empty position label is kept INVISIBLE rather than GONE, so the layout keeps its
        // space.
        if (!StringUtils.isNotEmpty(positionView.getText().toString()))
            positionView.setVisibility(View.INVISIBLE);
        if (soundActive)
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        else
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);

        ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomDp(96);
        // The map action buttons sit 96 dp above the bottom in portrait; in landscape the value is
        // overwritten with 56 dp.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomDp(56);
    }

    @Override
    public boolean canNavigate() {
        // Back handling works in steps: first it closes the row list, then it opens the close
        // dialog, and it allows leaving only after finished is set.
        if (listView.isShown()) {
            listView.setVisibility(View.GONE);
            listToggleButton.setVisibility(View.VISIBLE);
            return false;
        } else if (!finished) {
            finishNavigator();
            return false;
        }
        return true;
    }

    /**
     * Stores the bearing even when the camera does not move. In follow mode, or when forced, the
     * camera is focused, rotated and tilted; otherwise only the marker moves to the new position.
     */
    private void updateMapCamera(MapPos position, float degree, float markerDegree, float zoomScale, boolean forceMove) {
        if (getMapView() == null || position == null) return;
        dataHandler.setDegree(degree);
        if (followMap || forceMove) {
            // zoomScale multiplies the average seconds between status updates, and the product is
            // capped at 4. For example, 2 times an average of 1.5 gives 3, while 2 times 3 gives
            // 4.
            float correctedZoom = Math.min(zoomScale * zoomFactor, 4);
            getMapView().focusAndZoom(position, zoomLevel, correctedZoom);
            getMapView().setMapRotation(degree, 1.5f);
            getMapView().setTilt(tiltAngle, 1.5f);
        } else {
            if (marker != null)
                marker.setPos(position);
        }
        // Runs in both branches, so the marker keeps turning with markerDegree even when the
        // camera stays put.
        updateMarkerStyle(markerDegree);
    }

    private void enterFollowMode() {
        // followMap becomes true only 1.5 s later. Until then, the forced camera move below does
        // not pull the marker to the focus point through the map-moved listener.
        new Handler().postDelayed(() -> followMap = true, 1500);
        speedPanel.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        updateMapCamera(dataHandler.getPos(), dataHandler.degree, dataHandler.markerDegree, 0.5f, true);
    }

    /**
     * Running average, in whole seconds, of the time between setMapStatus broadcasts. It starts at
     * 2, updateCount counts that start value as one sample, and updateMapCamera multiplies the
     * average by zoomScale.
     */
    private float zoomFactor = 2;
    private int updateCount;
    private long startTime;

    /**
     * With finished set, clears and deletes every data source this screen created and hands the
     * map back to the main UI. Without it, a dialog lets the user keep the service running in the
     * background or stop it; both choices set finished and call this method again.
     */
    private void finishNavigator() {
        if (finished) {
            if (trafficZoneLayer != null) {
                trafficZoneLayer.removeAll(trafficZoneLayer.getAll());
                trafficZoneLayer.delete();
            }
            if (oddEvenLayer != null) {
                oddEvenLayer.removeAll(oddEvenLayer.getAll());
                oddEvenLayer.delete();
            }
            if (farSource != null) {
                farSource.removeAll(farSource.getAll());
                farSource.delete();
            }
            if (detailSource != null) {
                detailSource.removeAll(detailSource.getAll());
                detailSource.delete();
            }
            if (midSource != null) {
                midSource.removeAll(midSource.getAll());
                midSource.delete();
            }
            // markerSource needs no null check because inflateView always creates it.
            markerSource.removeAll(markerSource.getAll());
            markerSource.delete();
            // The map resets below restore the focus point, a tilt of 90 and a rotation of 0, and
            // the map style is the one saved in styleKey by initMap.
            if (isReady()) {
                try {
                    getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, 0));
                    ((MainActivity2) getActivity()).showMainUi();
                    ((MainActivity2) getActivity()).getFloatMapFragment().showMapButtons();
                    ((MainActivity2) getActivity()).getFloatMapFragment().updateMapActionMargins();
                    ((MainActivity2) getActivity()).getFloatMapFragment().getMapView().setTilt(90, 0);
                    ((MainActivity2) getActivity()).getFloatMapFragment().getMapView().setMapRotation(0, 0);
                    ViewUtils.restoreWindow(getActivity().getWindow());
                    MapLayers.showMapByName(getActivity(), ((MainActivity2) getActivity()).getMapView(), styleKey, true, false);
                    ((MainActivity2) getActivity()).dispatchAction(NavigatorFragment.class.getName(), new Intent("CLOSE_NAVIGATOR"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else
            new MessageDialog(getActivity(), null, "آیا مسیریابی متوقف شود؟", null, null,
                    new MessageDialog.DialogButton("مسیریابی در پس‌زمینه", R.color.theme_color, new MessageDialog.DialogAction() {
                        @Override
                        public void run() {
                            // Keeps the service running and stores that choice, then closes only
                            // the screen.
                            PrefsStore.getInstance(getContext()).putBoolean2(CacheScope.Navigator, "navigatorRunInBackground", true);
                            getDialog().dismiss();
                            finished = true;
                            finishNavigator();
                        }
                    }),
                    new MessageDialog.DialogButton("توقف", new MessageDialog.DialogAction() {
                        @Override
                        public void run() {
                            // stopped is set so that a "stopNavigator" broadcast arriving
                            // afterwards does not run the teardown again.
                            PrefsStore.getInstance(getContext()).putBoolean2(CacheScope.Navigator, "navigatorRunInBackground", false);
                            NavigatorServiceUtils.stopNavigator(getActivity());
                            getDialog().dismiss();
                            finished = true;
                            stopped = true;
                            finishNavigator();
                        }
                    }), null);
    }

    /**
     * Dispatches on the "action" extra of each broadcast. Broadcasts with an empty action, or that
     * arrive while the fragment is not ready, are dropped.
     */
    private void createReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getExtras().getString("action");
                    if (StringUtils.isNotEmpty(action) && isReady())
                        switch (action) {
                            case "stopNavigator":
                                // The service can send this after the user already closed the
                                // screen from the dialog, so the teardown runs only once.
                                if (!stopped) {
                                    stopped = true;
                                    finished = true;
                                    finishNavigator();
                                }
                                break;
                            case "showSpeedCameraIcon":
                                showSpeedCameraIcon();
                                break;
                            case "message":
                                setFloatMessage(intent.getExtras().getString("message"), intent.getExtras().getBoolean("transparent"));
                                break;
                            case "reroute":
                                // A new route always starts again from line index 0, with the
                                // marker and camera moved to its first line.
                                startRouteTask(intent.getExtras().getString("route"), 0, PrefsStore.getInstance(getContext()).getString(CacheScope.Navigator, "savedTo", null), true, true);
                                break;
                            case "setMapStatus":
                                // running average of the seconds between status updates
                                float zoomFactor = (NavigatorFragment.this.zoomFactor * updateCount + (System.currentTimeMillis() - startTime) / 1000) / ++updateCount;
                                // The elapsed time is divided as a long, so it counts in whole
                                // seconds. For example, with an average of 2 over 1 sample and 4.5
                                // s elapsed, the new average is (2·1 + 4) / 2 = 3, and
                                // updateMapCamera then computes min(2·3, 4) = 4.
                                startTime = System.currentTimeMillis();
                                NavigatorFragment.this.zoomFactor = zoomFactor;
                                updateMapCamera(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")), intent.getExtras().getFloat("degree"), intent.getExtras().getFloat("markerDegree"), 2, false);
                                break;
                            case "setIcon":
                                setIcon(intent.getExtras().getInt("resId"));
                                break;
                            case "nextLocation":
                                // Reaching a new line also rebuilds the row list; updateLineList
                                // returns early if the current line number has not changed.
                                setNextPosition(intent.getExtras().getString("location"));
                                updateLineList();
                                break;
                            case "location":
                                setLocation(intent.getExtras().getString("location"));
                                break;
                            case "distance":
                                setDistance(intent.getExtras().getInt("distance"));
                                break;
                            case "remainingDistance":
                                setRemainingDistance(intent.getExtras().getDouble("distance"));
                                break;
                            case "remainingTime":
                                setRemainingTime(intent.getExtras().getLong("time"));
                                break;
                            case "maxSpeed":
                                setMaxSpeedValue(intent.getExtras().getInt("speed"));
                                break;
                            case "setSpeed":
                                setSpeed(intent.getExtras().getInt("speed"));
                                break;
                            case "setDegree":
                                updateMarkerStyle(intent.getExtras().getFloat("degree"));
                                break;
                            case "showMessage":
                                showMessage(intent.getExtras().getString("message"), intent.getExtras().getInt("duration"), intent.getExtras().getInt("delay"));
                                break;
                            default:
                                break;
                        }
                }
            };
        }
    }

    /**
     * Faster driving gives a wider, flatter view. For example, 95 gives tilt 35 and zoom 16.5, and
     * exactly 10 falls into the last band, giving tilt 45 and zoom 19.
     */
    private void setSpeed(int speed) {
        dataHandler.setSpeed(speed);
        if (speed > 100) {
            tiltAngle = 35;
            zoomLevel = 16f;
        } else if (speed > 90) {
            tiltAngle = 35;
            zoomLevel = 16.5f;
        } else if (speed > 70) {
            tiltAngle = 35;
            zoomLevel = 17f;
        } else if (speed > 50) {
            tiltAngle = 37.5f;
            zoomLevel = 17.5f;
        } else if (speed > 30) {
            tiltAngle = 40;
            zoomLevel = 18f;
        } else if (speed > 10) {
            tiltAngle = 42.5f;
            zoomLevel = 18.5f;
        } else {
            tiltAngle = 45;
            zoomLevel = 19f;
        }

        // Speeds from 1 to 9 show a fixed less-than-ten label; zero is shown as 0.
        if (speed < 10 && speed != 0)
            speedText.setText("< ۱۰");
        else
            speedText.setText(String.valueOf(speed));
        // The max-speed label is shown only while the speed is above the limit, and the progress
        // ring turns the over-limit colour at the same time.
        maxSpeedText.setVisibility(speed > maxSpeed ? View.VISIBLE : View.GONE);
        speedProgress.setProgress(speed);
        if (speed > maxSpeed)
            speedProgress.setColor(getResources().getColor(R.color.navigator_over_max_speed));
        else
            speedProgress.setColor(getResources().getColor(R.color.navigator_progress));
    }

    /**
     * Redraws every panel from the stored data, then reloads it before rebuilding the row list.
     * With forceRoute, a saved route time different from lastRouteTime starts a new route task.
     */
    private void refreshNavigatorData(boolean forceRoute) {
        dataHandler.load();
        setNextPosition(dataHandler.nextLocation);
        setIcon(dataHandler.icon);
        setDistance(dataHandler.distance);
        setRemainingDistance(dataHandler.remainingDistance);
        setRemainingTime(dataHandler.remainingTime);
        setMaxSpeedValue(dataHandler.maxSpeed);
        setSpeed(dataHandler.speed);
        setLocation(dataHandler.location);
        updateMapCamera(dataHandler.pos, dataHandler.degree, dataHandler.markerDegree, 0, false);

        dataHandler.load();
        updateLineList();

        if (forceRoute && lastRouteTime != dataHandler.time)
            startRouteTask(dataHandler.getRoute(), dataHandler.getIndex(), PrefsStore.getInstance(getContext()).getString(CacheScope.Navigator, "savedTo", null), true, true);
        ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomDp(96);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomDp(56);
    }

    /**
     * time is in seconds. The arrival clock is now plus time, printed without zero padding, so
     * 9:05 shows as 9:5.
     */
    private void setRemainingTime(long time) {
        dataHandler.setRemainingTime(time);
        remainingTimeView.setText(StringUtils.formatDuration(time));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) time);
        timeView.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }

    private void setNextPosition(String text) {
        if (StringUtils.isNotEmpty(text))
            nextPositionView.setText(text);
    }

    /**
     * Rebuilds the rotated bitmap only when the degree differs by more than 2 from the last one.
     * For example, after 10, a value of 11.5 is skipped and 13 rebuilds it.
     */
    private void updateMarkerStyle(float degree) {
        if (marker != null && Math.abs(markerScale - degree) > 2)
            marker.setStyle(createMarkerStyle(degree));
    }

    private void setIcon(int resId) {
        // -1 means no icon, and the current image is kept.
        if (resId == -1) return;
        try {
            iconView.setImageResource(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A distance of zero or less hides the number and unit and plays the icon animation. From 1000
     * on, the value is divided by 1000 and passed to NumberUtils.round with one place, under a
     * kilometre unit; below that it is shown as whole metres.
     */
    private void setDistance(int distance) {
        dataHandler.setDistance(distance);
        if (distance > 0) {
            if (distanceView.getVisibility() == View.GONE) {
                distanceView.setVisibility(View.VISIBLE);
                distanceUnitView.setVisibility(View.VISIBLE);
            }
            if (distance >= 1000) {
                distanceView.setText(String.valueOf(NumberUtils.round(distance / 1000.0, 1)));
                distanceUnitView.setText("کیلومتر");
            } else {
                distanceView.setText(String.valueOf(distance));
                distanceUnitView.setText("متر");
            }
        } else {
            animateNavigatorIcon();
            distanceUnitView.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
        }
    }

    /**
     * The limit is also the maximum of the progress ring, so the ring shows speed as a share of
     * the limit.
     */
    private void setMaxSpeedValue(int speed) {
        dataHandler.setMaxSpeed(speed);
        this.maxSpeed = speed;
        speedProgress.setMaxProgress(speed);
        maxSpeedText.setText(String.valueOf(speed));
    }

    private void setLocation(String location) {
        dataHandler.setLocation(location);
        if (StringUtils.isNotEmpty(location)) {
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(location);
        } else
            positionView.setVisibility(View.INVISIBLE);
    }

    /**
     * small only lowers the alpha to 0.6; an empty text hides the view.
     */
    private void setFloatMessage(String text, boolean small) {
        if (StringUtils.isNotEmpty(text)) {
            floatMessageView.setVisibility(View.VISIBLE);
            floatMessageView.setText(text);
            floatMessageView.setAlpha(small ? 0.6f : 1f);
        } else floatMessageView.setVisibility(View.GONE);
    }

    private void startRouteTask(String route, int lineNumber, String to, boolean focusToStart, boolean rotateMap) {
        // Records the saved route time this task was started with; see refreshNavigatorData.
        lastRouteTime = dataHandler.getTime();
        // nightMode is passed as blueLine: in night mode the highlight and dashed lines are drawn,
        // otherwise the detour and alt lines. A task still running for an earlier route is
        // cancelled: it stops adding lines and markers, and its steps stay out of the new list.
        if (routeTask != null) routeTask.cancel(false);
        routeTask = new RouteLoadTask(route, lineNumber, to, focusToStart, rotateMap, nightMode);
        routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skips the rebuild when the current line number is unchanged and rows are present. Rows start
     * two lines after the current one: with the current line at 3 and 10 lines, rows 5 to 9 are
     * added, and the last one gets the end icon.
     */
    private void updateLineList() {
        if (lineList == null || lineList.size() <= 0) return;
        if (currentLineIndex == dataHandler.getCurrentLineNumber() && listLayout.getChildCount() != 0) return;
        currentLineIndex = dataHandler.currentLineNumber;
        listLayout.removeAllViews();
        for (int i = currentLineIndex + 2; i < lineList.size(); i++)
            addLineRow(lineList.get(i), i == lineList.size() - 1);
    }

    /**
     * Lines with an empty name add no row. Row colours alternate by the number of rows already
     * added, so skipped lines do not break the stripes.
     */
    private void addLineRow(LineData line, boolean end) {
        if (!StringUtils.isNotEmpty(line.getLineName())) return;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.float_navigator_frament_row, null, false);
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) view);

        view.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ? getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));

        ImageView icon = view.findViewById(R.id.ivIcon);
        TextView distanceUnit = view.findViewById(R.id.tvDistanceUnit);
        TextView distance = view.findViewById(R.id.tvDistance);
        TextView name = view.findViewById(R.id.tvTitle);

        if (end)
            icon.setImageResource(R.drawable.ic_end);
        else
            icon.setImageResource(line.getIconResId());
        name.setText(line.getLineName());
        // The distance is rounded up to whole units before formatting, so 99.2 becomes 100 and
        // goes to the hundreds branch.
        int distanceValue = (int) Math.ceil(line.getLineDistance());
        if (distanceValue >= 1000) {
            double d = NumberUtils.round(distanceValue / 1000.0, 1);
            // Drops a ".0": 2000 shows as 2, while 2345 is passed to NumberUtils.round with one
            // place.
            if (d - (int) d == 0)
                distance.setText(String.valueOf((int) d));
            else
                distance.setText(String.valueOf(d));
            distanceUnit.setText("کیلومتر");
        } else if (distanceValue >= 100) {
            // round to the hundred, then shift by 50 m for remainders between 25 and 75
            int remainder = distanceValue % 100;
            int distanceInt = (int) (Math.round(distanceValue / 100.0) * 100);
            // The effect is rounding to the nearest 50. For example, 260 has remainder 60, rounds
            // to 300 and drops to 250; 340 has remainder 40, rounds to 300 and rises to 350; 380
            // gives 400. The edges 25 and 75 get no shift, so 325 gives 300 and 375 gives 400.
            if (remainder >= 50 && remainder < 75)
                distanceInt -= 50;
            else if (remainder < 50 && remainder > 25)
                distanceInt += 50;
            distance.setText(String.valueOf(distanceInt));
            distanceUnit.setText("متر");
        } else {
            // Below 100 it rounds to tens, so 47 shows as 50 and 44 as 40.
            distance.setText(String.valueOf((int) (Math.round(distanceValue / 10.0) * 10)));
            distanceUnit.setText("متر");
        }
        listLayout.addView(view);
    }

    @Override
    public View inflateView(LayoutInflater inflater) {
        // The views are inflated without a parent here. The marker source and the data handler are
        // created once for the life of this view, and setting updateCount to 1 counts the starting
        // zoomFactor as one sample.
        View view = inflateLayout(inflater, null, false);
        markerSource = new LocalVectorDataSource(MapView.PROJECTION);
        dataHandler = new NavigatorDataSaverHandler(getContext());
        soundActive = dataHandler.isActiveSound();
        nightMode = PrefsStore.getInstance(getContext()).getBoolean(CacheScope.Navigator, "nightMode", true);
        startTime = System.currentTimeMillis();
        updateCount = 1;
        return view;
    }

    /**
     * When a container is given, inflate attaches the views to it and returns the container, and
     * the lookups below search inside it. With attached=true the freshly bound views get the full
     * setup again right away.
     */
    private View inflateLayout(LayoutInflater inflater, ViewGroup container, boolean attached) {
        View view = inflater.inflate(R.layout.float_navigator_frament_2, container);
        topTouchArea = view.findViewById(R.id.vTop);
        bottomPanel = view.findViewById(R.id.vBottom);
        iconView = view.findViewById(R.id.ivIcon);
        distanceView = view.findViewById(R.id.tvDistance);
        distanceUnitView = view.findViewById(R.id.tvDistanceUnit);
        nextPositionView = view.findViewById(R.id.tvNextPosition);
        listToggleButton = view.findViewById(R.id.ivList);
        timeView = view.findViewById(R.id.tvTime);
        remainingDistanceView = view.findViewById(R.id.tvRemainingDistance);
        remainingTimeView = view.findViewById(R.id.tvRemainingTime);
        followButton = view.findViewById(R.id.ibFallow);
        soundButton = view.findViewById(R.id.ibSound);
        settingsButton = view.findViewById(R.id.ibSetting);
        modeButton = view.findViewById(R.id.ibMode);
        speedPanel = view.findViewById(R.id.vSpeed);
        speedProgress = view.findViewById(R.id.cpvSpeed);
        speedText = view.findViewById(R.id.tvSpeed);
        maxSpeedText = view.findViewById(R.id.tvMaxSpeed);
        floatMessageView = view.findViewById(R.id.tvFloatMessage);
        speedCameraIcon = view.findViewById(R.id.ivSpeedCamera);
        positionView = view.findViewById(R.id.tvPosition);
        messageView = view.findViewById(R.id.tvMessage);
        listView = view.findViewById(R.id.vList);
        listLayout = view.findViewById(R.id.llMain);
        galsaRixButton = view.findViewById(R.id.galsaRixButton);
        galsaRixMessageView = view.findViewById(R.id.vGalsaRixMessage);
        galsaRixMessage = view.findViewById(R.id.tvGalsaRixMessage);
        // A newly built screen always starts in follow mode.
        followMap = true;
        if (attached) {
            TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) view);
            initData();
            refreshNavigatorData(true);
            initViews();
        }
        return view;
    }

    @Override
    public boolean handleIntent(Intent intent, Runnable defaultHandler) {
        // A MAP_MOVE intent leaves follow mode and returns false. Every other action goes to the
        // base class.
        switch (intent.getAction()) {
            case "MAP_MOVE":
                resetMapFollow();
                return false;
            default:
                return super.handleIntent(intent, defaultHandler);
        }
    }

    /**
     * distance is in kilometres. Values above 1 are printed as given, so 2.5 shows as 2.5 with a
     * kilometre unit; 1 or less becomes whole metres, so 0.45 shows as 450 and exactly 1 as 1000.
     */
    private void setRemainingDistance(double distance) {
        dataHandler.setRemainingDistance(distance);
        if (distance > 1)
            remainingDistanceView.setText(String.format("%s کیلومتر", distance));
        else
            remainingDistanceView.setText(String.format("%d متر", (int) (distance * 1000.0)));
    }

    /**
     * Each call schedules its own hide after 7 s, so after several calls the icon disappears 7 s
     * after the first one.
     */
    private void showSpeedCameraIcon() {
        speedCameraIcon.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> speedCameraIcon.setVisibility(View.GONE), 7000);
    }

    /**
     * The slide-in offset is 48 dp in landscape and 88 dp in portrait. The view slides back out
     * hideDelay ms after the slide-in completes.
     */
    private void showMessage(String message, int duration, int hideDelay) {
        messageView.setText(message);
        ViewUtils.slideIn(messageView, duration, ViewUtils.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 48 : 88), () -> new Handler().postDelayed(() -> ViewUtils.slideOut(messageView, duration), hideDelay));
    }

    // brings the angle into the range (-180, 180]
    private float normalizeAngle(float angle) {
        // For example, -450 becomes -90 after the loop gives 270. Exactly 360 stays 360 in the
        // loop and then returns 0.
        if (angle > 0) {
            while (angle > 360)
                angle -= 360;
        } else {
            while (angle < 0)
                angle += 360;
        }
        if (angle <= 180) {
            return angle;
        } else {
            return angle - 360;
        }
    }

    /**
     * The bitmap for the current mode is decoded once and reused, while every call makes a new
     * rotated copy. The degree is recorded in markerScale so updateMarkerStyle can skip small
     * changes.
     */
    private PointStyle createMarkerStyle(float degree) {
        if (markerBitmap == null) {
            if (nightMode) {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_night);
            } else {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigator_marker_day);
            }
        }
        markerScale = degree;
        Bitmap rotatedBitmap = ImageUtils.rotateBitmap(markerBitmap, degree);
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(rotatedBitmap));
        pointStyleBuilder.setSize(55);
        return pointStyleBuilder.buildStyle();
    }

    /**
     * Synchronized because RouteLoadTask also calls it from its background thread. The old Point
     * is removed before the map check, so a call without a map or position leaves no marker at
     * all.
     */
    private synchronized void updateMarker(MapPos position, float degree) {
        if (marker != null && markerSource != null)
            markerSource.remove(marker);
        if (getMapView() == null || position == null) return;
        marker = new Point(position, createMarkerStyle(degree));
        markerSource.add(marker);
    }

    /**
     * onPreExecute runs on the calling thread and resets the list and the marker source.
     * doInBackground parses the route and adds lines and markers for the step list at routeIndex,
     * and each usable line goes back to the main thread through publishProgress. Any exception,
     * including an out-of-range routeIndex, ends the work with whatever was already added.
     */
    public class RouteLoadTask extends AsyncTask<Void, LineData, Void> {
        private String route;
        private boolean centerOnStart, highlight, rotateToStart;
        private int routeIndex;
        private String to;

        public RouteLoadTask(String route, int lineNumber, String to, boolean focusToStart, boolean rotateMap, boolean blueLine) {
            this.route = route;
            this.routeIndex = lineNumber;
            this.to = to;
            this.centerOnStart = focusToStart;
            this.highlight = blueLine;
            this.rotateToStart = rotateMap;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The old list object is cleared before it is replaced, so nothing still holding it
            // keeps the old lines.
            if (lineList != null)
                lineList.clear();
            lineList = null;
            lineList = new ArrayList<>();
            // Clears and deletes the previous source, which drops the old marker and route lines.
            // The new source is put on a new VectorLayer.
            markerSource.removeAll(markerSource.getAll());
            markerSource.delete();
            markerSource = new LocalVectorDataSource(MapView.PROJECTION);
            try {
                if (getMapView() != null) {
                    if (getMapView().getLayers() != null)
                        getMapView().getHelper().addLayer(new VectorLayer(markerSource));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Old rows are removed at once; onPostExecute rebuilds them through
            // refreshNavigatorData.
            listLayout.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (StringUtils.isNotEmpty(route)) {
                    // The route is always parsed in car mode.
                    RouteDetails routeDetails = RoutingHelper.parseRouteResponse(getActivity(), new JSONObject(route), RoutingHelper.RoutingMode.ROUTING_TYPE_CAR);
                    if (routeDetails != null && routeDetails.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 0) {
                        final List<List<RouteStep>> routes = routeDetails.getRouteInstructions();
                        // The destination flag is the first marker of the last step, placed only
                        // when the route has more than one step.
                        if (!isCancelled() && routes.get(routeIndex).size() > 1 && routes.get(routeIndex).get(routes.get(routeIndex).size() - 1).getMarkers() != null) {
                            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                            markerStyleBuilder.setSize(16f);
                            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navigator_destination_flag)));
                            Marker marker = routes.get(routeIndex).get(routes.get(routeIndex).size() - 1).getMarkers().get(0);
                            marker.setStyle(markerStyleBuilder.buildStyle());
                            markerSource.add(marker);
                        }

                        // Steps with no highlight line are skipped; for the others, the highlight
                        // line or the detour line is drawn, chosen by the highlight flag.
                        for (int i = 0; i < routes.get(routeIndex).size() && !isCancelled(); i++) {
                            if (routes.get(routeIndex).get(i).getHighlightLine() == null) continue;
                            Line line = highlight ? routes.get(routeIndex).get(i).getHighlightLine() : routes.get(routeIndex).get(i).getDetourLine();
                            markerSource.add(line);
                        }

                        // Steps with a dashed line add the dashed or alt line, chosen in the same
                        // way. Only lines with more than one position become list entries and
                        // carry speed cameras.
                        for (int i = 0; i < routes.get(routeIndex).size() && !isCancelled(); i++) {
                            if (routes.get(routeIndex).get(i).getDashedLine() != null) {
                                Line lineData = highlight ? routes.get(routeIndex).get(i).getDashedLine() : routes.get(routeIndex).get(i).getAltLine();
                                markerSource.add(lineData);
                                if (lineData.getPoses().size() > 1) {
                                    LineData line = new LineData(i, lineData, routeDetails.getRouteInstructions().get(routeIndex), to);
                                    // publishProgress is called before the speed cameras are
                                    // sorted, so the list entry is added on the main thread while
                                    // this thread keeps working on the same LineData.
                                    publishProgress(line);

                                    try {
                                        // A failed sort is logged and the cameras are still drawn
                                        // in their current order.
                                        line.sortSpeedCameraByDistance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    for (MapPos speedCamera : line.getSpeedCamera()) {
                                        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                                        markerStyleBuilder.setSize(18f);
                                        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_speed_camera)));
                                        Marker marker = new Marker(speedCamera, markerStyleBuilder.buildStyle());
                                        markerSource.add(marker);
                                    }

                                    // Runs only for the first usable line, because each flag is
                                    // cleared before it is used.
                                    if (centerOnStart) {
                                        centerOnStart = false;
                                        updateMarker(line.getFirstPoint(), line.getLineFirstDegree());
                                    }

                                    if (rotateToStart) {
                                        rotateToStart = false;
                                        // The bearing is negated, brought into (-180, 180] and
                                        // turned by 180. For example, a tangent of 90 gives -90
                                        // and then 90; a tangent of 30 gives -30 and then 150.
                                        float degree = line.getTangentDegree(line.getFirstPoint());
                                        degree = normalizeAngle(-degree);
                                        degree += 180;
                                        updateMapCamera(line.getFirstPoint(), degree, line.getLineFirstDegree(), 0.2f, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(LineData... lines) {
            // Lines published by a cancelled task stay out of the list that has already been
            // handed to the newer task.
            if (!isCancelled()) lineList.add(lines[0]);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // A cancelled AsyncTask gets onCancelled instead, so only the latest task refreshes
            // the screen. Passing false keeps the refresh from starting another route task. The
            // list's background takes the colour the next row would have, so the stripes seem to
            // continue below the last row.
            if (isReady()) {
                refreshNavigatorData(false);
                listView.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ? getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));
            }
        }
    }

    /**
     * Both tasks run in parallel on the thread pool. One adds the zone polygon layers; the other
     * adds their labels at three zoom ranges.
     */
    private void loadMapData() {
        new ZoneLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LayerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"traffic_zone", "odd_even"});
    }

    /**
     * Each layer is built in its own try, so a failure on one table still lets the other be
     * published. The layer and its table name go to the main thread together.
     */
    private class ZoneLoadTask extends AsyncTask<Void, Object, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                publishProgress(new SpatialPolygonLayer(getActivity(), "traffic_zone") {
                    @Override
                    public int getColor() {
                        return 0xFFFF7000;
                    }
                }, "traffic_zone");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                publishProgress(new SpatialPolygonLayer(getActivity(), "odd_even") {
                    @Override
                    public int getColor() {
                        return 0xFF0000FF;
                    }
                }, "odd_even");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            // The layer is added to the map on the main thread, and a reference is kept so
            // finishNavigator can clear and delete it.
            if (objects[0] != null && objects[1] != null) {
                getMapView().getHelper().addLayer(new VectorLayer((SpatialPolygonLayer) objects[0]));
                switch (((String) objects[1])) {
                    case "traffic_zone":
                        trafficZoneLayer = (SpatialPolygonLayer) objects[0];
                        break;
                    case "odd_even":
                        oddEvenLayer = (SpatialPolygonLayer) objects[0];
                        break;
                }
            }
        }
    }

    /**
     * Reads the polygons of the given tables from the spatial database in the background. For each
     * polygon it adds one overview label near a corner and labels spaced along the outline. The
     * three label sources are created in onPreExecute and become layers in onPostExecute.
     */
    private class LayerLoadTask extends AsyncTask<String, Object, Void> {
        private int trafficColor = 0xFFC2763C;
        private int oddEvenColor = 0xFF4555E8;
        private Map<String, BalloonPopupStyle> styleCache;

        @Override
        protected Void doInBackground(String... tables) {
            // try-with-resources closes the connection even when a query throws, and the exception
            // is only logged.
            try (Connection connection = ServiceFactory.getConnection(getActivity())) {
                // One prepared statement serves every table; only its parameter changes per loop
                // pass.
                PreparedStatement preparedStatement = SFSUtilities.wrapConnection(connection).prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
                for (String table : tables) {
                    preparedStatement.setString(1, table);
                    SpatialResultSet rs = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {
                        Geometry geometry = rs.getGeometry("GEOMETRY");
                        // Rows whose geometry is not a single Polygon, such as a MultiPolygon, get
                        // no labels.
                        if (!(geometry instanceof Polygon)) continue;
                        Polygon polygon = ((Polygon) geometry);

                        PolygonGeometry polygonGeometry = toGeometry(polygon);
                        LineString lineString = toLineString(polygon);

                        switch (table) {
                            case "traffic_zone":
                                addPolygonLabels(polygonGeometry, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                addLineLabels(lineString, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                break;
                            case "odd_even":
                                addPolygonLabels(polygonGeometry, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                addLineLabels(lineString, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies the polygon's coordinates into Carto positions; it is used only for its bounds,
         * in addPolygonLabels.
         */
        private PolygonGeometry toGeometry(Polygon polygon) {
            MapPosVector poses = new MapPosVector();
            for (Coordinate coordinate : polygon.getCoordinates())
                poses.add(new MapPos(coordinate.x, coordinate.y));
            return new PolygonGeometry(poses);
        }

        private LineString toLineString(Polygon polygon) {
            // Only the outer ring is labelled; holes are left out of the line.
            Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();
            GeometryFactory geometryFactory = new GeometryFactory();
            return geometryFactory.createLineString(coordinates);
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before the background work adds labels to them.
            farSource = new PointMarkerSource(MapView.PROJECTION);
            midSource = new PointMarkerSource(MapView.PROJECTION);
            detailSource = new PointMarkerSource(MapView.PROJECTION);
        }

        private void addPolygonLabels(PolygonGeometry geometry, int color, String sign, String tarh) {
            // One label, 800 units in from the bounding box's upper corner on both axes. For
            // example, a max corner of (5000, 7000) puts it at (4200, 6200), in the source shown
            // at zoom 0 to 14.
            MapPos max = geometry.getBounds().getMax();
            addLabel(new MapPos(max.getX() - 800, max.getY() - 800), farSource, color, sign, tarh);
        }

        // a label every 1000 units along the outline, every fifth one also for the middle zoom range
        private void addLineLabels(LineString lineString, int color, String sign, String tarh) {
            // For example, an outline 12,300 long gives labels at 0, 1000, …, 12000, which is 13
            // detail labels; the middle range gets the ones at 0, 5000 and 10000.
            LengthIndexedLine line = new LengthIndexedLine(lineString);
            for (int i = 0; i < line.getEndIndex(); i += 1000) {
                Coordinate coordinate = line.extractPoint(i);
                MapPos mapPos = new MapPos(coordinate.x, coordinate.y);
                addLabel(mapPos, detailSource, color, sign, tarh);
                if (i % 5000 == 0)
                    addLabel(mapPos, midSource, color, sign, tarh);
            }
        }

        /**
         * The popup's own title and text are empty, so everything shown comes from the text
         * bitmaps in the style.
         */
        private void addLabel(MapPos position, PointMarkerSource source, int color, String sign, String tarh) {
            BalloonPopupStyle style = getLabelStyle(tarh, sign, color);
            BalloonPopup marker = new BalloonPopup(position, style, "", "");
            source.add(marker);
        }

        private BalloonPopupStyle getLabelStyle(String title, String description, int color) {
            BalloonPopupStyleBuilder balloonInfoWindowStyleBuilder;
            if (styleCache == null)
                styleCache = new HashMap<>();
            // The cache key is the hash of title, description and colour, so all labels of one
            // table share one style and its text bitmaps are drawn once.
            String key = StringUtils.hash(title + description + color);
            if (styleCache.get(key) != null)
                return styleCache.get(key);

            balloonInfoWindowStyleBuilder = new BalloonPopupStyleBuilder();
            balloonInfoWindowStyleBuilder.setColor(new Color(color));
            balloonInfoWindowStyleBuilder.setStrokeColor(new Color(android.graphics.Color.WHITE));
            balloonInfoWindowStyleBuilder.setStrokeWidth(1);
            balloonInfoWindowStyleBuilder.setCornerRadius(10);
            balloonInfoWindowStyleBuilder.setLeftColor(new Color(color));
            balloonInfoWindowStyleBuilder.setRightColor(new Color(color));
            balloonInfoWindowStyleBuilder.setCausesOverlap(true);
            balloonInfoWindowStyleBuilder.setTriangleHeight(3);
            balloonInfoWindowStyleBuilder.setTriangleWidth(4);
            balloonInfoWindowStyleBuilder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
            balloonInfoWindowStyleBuilder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));

            // The title bitmap goes on the right side and the description bitmap on the left, both
            // as white 8 dp text in the regular typeface.
            balloonInfoWindowStyleBuilder.setRightImage(BitmapUtils.createBitmapFromAndroidBitmap(ImageUtils.createTextBitmap(title, ViewUtils.dpToPx(getActivity(), 8), getResources().getColor(R.color.white), TypefaceHelper.getInstance(getActivity()).getRegularTypeface())));
            balloonInfoWindowStyleBuilder.setLeftImage(BitmapUtils.createBitmapFromAndroidBitmap(ImageUtils.createTextBitmap(description, ViewUtils.dpToPx(getActivity(), 8), getResources().getColor(R.color.white), TypefaceHelper.getInstance(getActivity()).getRegularTypeface())));

            BalloonPopupStyle bitmapPointStyle = balloonInfoWindowStyleBuilder.buildStyle();
            styleCache.put(key, bitmapPointStyle);
            return bitmapPointStyle;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A source with no labels gets no layer. The zoom ranges are 0–14, 14–17 and 17–22 and
            // meet at their ends, so one tier at a time is meant to show.
            if (!farSource.getAll().isEmpty()) {
                VectorLayer farLayer = new VectorLayer(farSource);
                farLayer.setVisibleZoomRange(new MapRange(0f, 14f));
                getMapView().getHelper().addLayer(farLayer);
            }
            if (!midSource.getAll().isEmpty()) {
                VectorLayer midLayer = new VectorLayer(midSource);
                midLayer.setVisibleZoomRange(new MapRange(14f, 17f));
                getMapView().getHelper().addLayer(midLayer);
            }
            if (!detailSource.getAll().isEmpty()) {
                VectorLayer detailLayer = new VectorLayer(detailSource);
                detailLayer.setVisibleZoomRange(new MapRange(17f, 22f));
                getMapView().getHelper().addLayer(detailLayer);
            }
        }
    }

    /**
     * Rereads the sound flag from the data handler and updates the button icon to match.
     */
    public void updateSoundIcon() {
        soundActive = dataHandler.isActiveSound();
        if (soundActive)
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        else
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
    }

    /**
     * Relies on the fragment's context being a MainActivity2.
     */
    private MapView getMapView() {
        return ((MainActivity2) getContext()).getMapView();
    }

    private void initMap() {
        try {
            // Resets the shared request counter to a new AtomicInteger at 0 before the navigation
            // map takes over.
            RequestTracker.requestCounter = new AtomicInteger(0);
            updateFocusOffset();
            ((MainActivity2) getActivity()).enterFragmentMode();
            ((MainActivity2) getActivity()).getFloatMapFragment().hideMapButtons();

            ((MainActivity2) getActivity()).hideUpdateBanner();

            ViewUtils.applyNavigatorWindow(getActivity().getWindow());

            // The current layer key is saved here before the navigator style is shown;
            // finishNavigator uses it to bring the user's style back.
            styleKey = ((MainActivity2) getActivity()).getLayerItem().key;
            MapLayers.showMapByName(getActivity(), ((MainActivity2) getActivity()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFocusOffset() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The offset's size is half the screen height minus 165 dp, or 150 dp in landscape, so the
        // focus point sits that far from a horizontal edge instead of at the centre.
        // finishNavigator sets it back to (0, 0).
        getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, (displayMetrics.heightPixels / 2f - ViewUtils.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 150 : 165)) * -1));
    }
}
