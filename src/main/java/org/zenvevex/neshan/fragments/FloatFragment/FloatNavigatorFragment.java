/*
 * Runs the on-map navigation screen. It starts or re-attaches to NavigatorService3 and turns each
 * "navigatorBroadcast" action the service sends into text, icon, camera and marker updates.
 * Several setters also write their value to NavigatorDataSaverHandler, so refreshUi can rebuild
 * the screen after re-inflation or a return to the screen. Route JSON is parsed off the main
 * thread by RouteLoadTask, which fills routeDataSource with route lines and markers and builds the
 * NavigatorStep list behind the turn list. Leaving goes through stopNavigator, which asks first
 * and then restores the map's normal style, panels and camera.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.util.BitmapHelper;
import org.zenvevex.neshan.util.AnimationRunner;
import org.zenvevex.neshan.util.DimensionUtils;
import org.zenvevex.neshan.util.DistanceFormatter;
import org.zenvevex.neshan.util.FontHelper;
import org.zenvevex.neshan.util.MapGeometryUtils;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.handler.AlertDialogHelper;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.map.layers.ZoneLayer;
import org.zenvevex.neshan.model.NavigatorStep;
import org.zenvevex.neshan.routing.V2.RouteBuilder;
import org.zenvevex.neshan.routing.V2.RouteLeg;
import org.zenvevex.neshan.routing.V2.RouteResult;
import org.zenvevex.neshan.services.NavigatorService3;
import org.zenvevex.neshan.tools.PrefGroup;
import org.zenvevex.neshan.traffic.tehran.R;
import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;

public class FloatNavigatorFragment extends FloatFragment {

    /**
     * Steps of the loaded route in line order, filled by RouteLoadTask; it is null until the first
     * load starts and is replaced by a new list on every load.
     */
    private List<NavigatorStep> routeSteps;
    private View topView;
    private View bottomView;
    private ImageView directionIcon;
    private TextView distanceText;
    private TextView distanceUnitText;
    private TextView nextLocationText;
    private ImageView listIcon;
    private TextView timeText;
    private TextView remainingDistanceText;
    private TextView remainingTimeText;
    private ImageButton followButton;
    private View speedView;
    private CircularProgressView speedProgress;
    private TextView speedText;
    private TextView maxSpeedText;
    private TextView positionText;
    private TextView messageText;
    private View listContainer;
    private LinearLayout listLayout;
    private ImageView speedCameraIcon;
    private BroadcastReceiver receiver;
    private LocalVectorDataSource routeDataSource;
    private RouteLoadTask routeTask;
    private NavigatorDataSaverHandler dataSaver;
    private ImageButton soundButton;
    private ImageButton settingsButton;
    private ImageButton modeButton;
    /**
     * The default true is overwritten in createView from the stored "nightMode" preference. It
     * picks the panel colours, the marker bitmap, the map style and whether night or day route
     * lines are drawn.
     */
    private boolean nightMode = true;
    /**
     * While true, updateMapCamera moves zoom, rotation, focus and tilt along with the marker;
     * while false only the marker moves.
     */
    private boolean followMode;
    private boolean soundActive;
    private Point positionMarker;
    /**
     * Cache of the decoded marker image for the current mode; it is set to null when the mode
     * changes so createMarkerStyle decodes the other mode's image.
     */
    private Bitmap markerBitmap;
    /**
     * Key of the map style that was active before navigation, captured in setupMap and applied
     * again by stopNavigator.
     */
    private String mapKey;
    /**
     * Camera tilt and zoom used while following; setSpeed replaces both on every speed update, so
     * faster driving gives a flatter, wider view.
     */
    private float tiltAngle = 45f;
    private float zoomLevel = 19f;
    private int maxSpeed;
    /**
     * Heading of the last built marker style; setDegree compares against it to skip restyling for
     * changes of 2 degrees or less.
     */
    private float currentDegree;
    /**
     * Time stamp of the route last handed to loadRoute; refreshUi starts a reload only when the
     * saved route's time differs from it.
     */
    private long lastRouteTime = 0;
    /**
     * Line number for which the turn list was last built; -1 forces the first build.
     */
    private int currentLineIndex = -1;
    /**
     * Guards the "stopNavigator" broadcast so teardown runs at most once from it; the "stop"
     * dialog button sets it as well.
     */
    private boolean stopped = false;
    /**
     * When false, stopNavigator asks the user what to do; when true it tears the screen down.
     * allowsBackNavigation returns true only once it is set.
     */
    boolean finishRequested = false;
    ZoneLayer trafficZoneLayer;
    ZoneLayer oddEvenLayer;

    /**
     * Wires click and touch listeners to the current views. inflateLayout calls it again after
     * re-inflation, because the new views carry none of the old listeners.
     */
    @Override
    protected void onViewReady() {
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nightMode = !nightMode;
                PreferenceStore.getInstance(i()).putBoolean(PrefGroup.Navigator, "nightMode", nightMode);
                setupViews();
                // Nulled so the next marker style decodes the bitmap that matches the new mode.
                markerBitmap = null;
                dataSaver.load();
                // The route is reloaded below because RouteLoadTask picks night or day lines from
                // nightMode at creation; isReroute is false so the camera is not moved back to the
                // route start.
                MapGeometryUtils.reloadMapStyle(j(), ((MainActivity2) j()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);
                String savedTo = PreferenceStore.getInstance(i()).getString(PrefGroup.Navigator, "savedTo", null);
                int index = dataSaver.getIndex();
                String route = dataSaver.getRoute();
                // Only reloads when a destination, a saved route and a valid route index are all
                // stored; otherwise only colours and map style change.
                if (StringUtils.isNotEmpty(savedTo) && StringUtils.isNotEmpty(route) && index > -1) {
                    loadRoute(route, index, savedTo, false);
                    dataSaver.load();
                    placeMarker(dataSaver.pos, dataSaver.markerDegree);
                }
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableFollow();
            }
        });
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundActive = !soundActive;
                dataSaver.setActiveSound(soundActive);
                if (soundActive)
                    soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                else
                    soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(j());
                Window window = dialog.getWindow();
                // requestFeature has to run before setContentView, or Android throws when the
                // content is already set.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_navigator_settings);
                View vBase = dialog.findViewById(R.id.vBase);
                FontHelper.applyFont(j(), (ViewGroup) vBase);
                dialog.show();
            }
        });
        if (getMapView() != null) {
            getMapView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isActivityReady()) {
                        ((MainActivity2) j()).getMapController().onMapTouch();
                        // Only the first touch of a gesture leaves follow mode; the later move and
                        // up events do not call disableFollow again.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            disableFollow();
                    }
                    // Returning false leaves the event for the map view, so panning and zooming
                    // keep working.
                    return false;
                }
            });
        }
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header toggles the turn list; the list icon is shown whenever the
                // list is hidden or has no rows.
                if (listContainer.isShown()) {
                    listContainer.setVisibility(View.GONE);
                    listIcon.setVisibility(View.VISIBLE);
                } else {
                    refreshRouteList();
                    // refreshRouteList may add no rows, for example when the current step is among
                    // the last two, in which case the list stays closed.
                    listContainer.setVisibility(listLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                    listIcon.setVisibility(listLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Prepares the map, then either starts a new navigation or restores a running one. The text
     * and distance are cleared first, so setDistance(0) hides the distance and plays the icon
     * animation until the service reports.
     */
    @Override
    protected void loadArguments() {
        setupMap();
        createRouteLayers();
        DeviceUtils.setup(j());
        setCurrentLocation("");
        setDistance(0);
        ensureReceiver();
        // A new session starts only when the service is not running and the "LOAD_OLD" value read
        // through h() is false; every other case restores from saved state.
        if (!DeviceUtils.isServiceRunning(j(), NavigatorService3.class) && !h().getBoolean("LOAD_OLD")) {
            Intent intent = new Intent(j(), NavigatorService3.class);
            intent.putExtra("toX", h().getDouble("TO_X"));
            intent.putExtra("toY", h().getDouble("TO_Y"));
            String to = h().getString("TO");
            intent.putExtra("to", to);
            int index = h().getInt("INDEX");
            intent.putExtra("index", index);
            String route = h().getString("ROUTE");
            intent.putExtra("route", route);
            // The start point is passed only when "FROM_X" is positive, which leaves the service
            // to choose its own start when no origin is given.
            if (h().getDouble("FROM_X") > 0) {
                intent.putExtra("fromX", h().getDouble("FROM_X"));
                intent.putExtra("fromY", h().getDouble("FROM_Y"));
            }
            j().startService(intent);
            // The route and its time are saved before loadRoute, so lastRouteTime picks up this
            // time and a later refreshUi does not reload the same route.
            if (StringUtils.isNotEmpty(route)) {
                dataSaver.setRoute(route);
                dataSaver.setTime(java.util.Calendar.getInstance().getTimeInMillis());
                loadRoute(route, index, to, true);
            }
            PreferenceStore.getInstance(i()).putString(PrefGroup.Navigator, "savedTo", to);
            dataSaver.setIndex(index);
        } else {
            String savedTo = PreferenceStore.getInstance(i()).getString(PrefGroup.Navigator, "savedTo", null);
            int index = dataSaver.getIndex();
            String route = dataSaver.getRoute();
            // Restoring needs a saved route and a non-negative index; the saved position, heading,
            // icon and next location are then applied at once with ratio 0, so nothing animates.
            if (StringUtils.isNotEmpty(route) && index > -1) {
                loadRoute(route, index, savedTo, false);
                dataSaver.load();
                setNextLocation(dataSaver.nextLocation);
                setDirectionIcon(dataSaver.icon);
                placeMarker(dataSaver.pos, dataSaver.markerDegree);
                updateMapCamera(dataSaver.pos, dataSaver.degree, 0);
                refreshUi(true);
            } else {
                // Nothing can be restored, so teardown runs straight away without the confirmation
                // dialog.
                finishRequested = true;
                stopNavigator();
            }
        }
    }

    /**
     * Builds the receiver once and keeps it, so d() registers the same object each time and e()
     * unregisters it.
     */
    private void ensureReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getExtras().getString("action");
                    // Broadcasts without an "action" extra, or arriving while isActivityReady() is
                    // false, are dropped.
                    if (!StringUtils.isNotEmpty(action) || !isActivityReady())
                        return;
                    switch (action) {
                        case "pastDistance":
                            onPastDistance(intent.getExtras().getDouble("distance"));
                            break;
                        case "distance":
                            setDistance(intent.getExtras().getInt("distance"));
                            break;
                        case "totalDistance":
                            onTotalDistance(intent.getExtras().getDouble("distance"));
                            break;
                        case "remainingDistance":
                            setRemainingDistance(intent.getExtras().getDouble("distance"));
                            break;
                        case "nextLocation":
                            setNextLocation(intent.getExtras().getString("location"));
                            refreshRouteList();
                            break;
                        case "location":
                            setCurrentLocation(intent.getExtras().getString("location"));
                            break;
                        case "pastTime":
                            onPastTime(intent.getExtras().getString("time"));
                            break;
                        case "remainingTime":
                            setRemainingTime(intent.getExtras().getLong("time"));
                            break;
                        case "showMessage":
                            showMessage(intent.getExtras().getString("message"), intent.getExtras().getInt("duration"), intent.getExtras().getInt("delay"));
                            break;
                        case "setMapStatus":
                            updateMapCamera(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")), intent.getExtras().getFloat("degree"), 1);
                            break;
                        case "setDegree":
                            setDegree(intent.getExtras().getFloat("degree"));
                            break;
                        case "setIcon":
                            setDirectionIcon(intent.getExtras().getInt("resId"));
                            break;
                        case "setSpeed":
                            setSpeed(intent.getExtras().getInt("speed"));
                            break;
                        case "maxSpeed":
                            setMaxSpeed(intent.getExtras().getInt("speed"));
                            break;
                        case "reroute":
                            // A new route from the service always loads route index 0 toward the
                            // saved destination, with isReroute true so the camera jumps to its
                            // first step.
                            loadRoute(intent.getExtras().getString("route"), 0, PreferenceStore.getInstance(i()).getString(PrefGroup.Navigator, "savedTo", null), true);
                            break;
                        case "showMarker":
                            showMarker(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")), intent.getExtras().getFloat("degree"));
                            break;
                        case "showSpeedCameraIcon":
                            showSpeedCamera();
                            break;
                        case "stopNavigator":
                            // The first "stopNavigator" broadcast tears down without asking; any
                            // repeat is ignored.
                            if (!stopped) {
                                stopped = true;
                                finishRequested = true;
                                stopNavigator();
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * Rebuilds the rows for the steps still ahead. Nothing happens until RouteLoadTask has added
     * at least one step.
     */
    private void refreshRouteList() {
        if (routeSteps == null || routeSteps.size() <= 0)
            return;
        // Rebuilding only when the saved line number changed or the list is empty keeps repeated
        // "nextLocation" broadcasts from recreating the same rows.
        if (currentLineIndex != dataSaver.getCurrentLineNumber() || listLayout.getChildCount() == 0) {
            currentLineIndex = dataSaver.currentLineNumber;
            listLayout.removeAllViews();
            for (int i = currentLineIndex + 2; i < routeSteps.size(); i++)
                addRouteRow(routeSteps.get(i), i == routeSteps.size() - 1);
        }
    }

    /**
     * Adds two zone overlays, each in its own try, so a failure in one still lets the other be
     * added; a failed layer is left null and stopNavigator skips it.
     */
    private void createRouteLayers() {
        try {
            trafficZoneLayer = new ZoneLayer(j(), "traffic_zone") {
                @Override
                protected int getZoneColor() {
                    return 0xffff7000;
                }
            };
            getMapView().getLayers().add(new VectorLayer(trafficZoneLayer));
        } catch (Exception e) {
            e.printStackTrace();
            // Null marks the layer as absent for the teardown in stopNavigator.
            trafficZoneLayer = null;
        }
        try {
            oddEvenLayer = new ZoneLayer(j(), "odd_even") {
                @Override
                protected int getZoneColor() {
                    return 0xff0000ff;
                }
            };
            getMapView().getLayers().add(new VectorLayer(oddEvenLayer));
        } catch (Exception e) {
            e.printStackTrace();
            oddEvenLayer = null;
        }
    }

    /**
     * Starts a parse of the route JSON on the thread pool, so several unrelated AsyncTasks do not
     * queue behind it.
     */
    private void loadRoute(String route, int index, String to, boolean isReroute) {
        lastRouteTime = dataSaver.getTime();
        // A task still loading an earlier route is cancelled: it stops adding lines and markers,
        // and its steps stay out of the new list.
        if (routeTask != null) routeTask.cancel(false);
        routeTask = new RouteLoadTask(route, index, to, isReroute, nightMode);
        routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds one row to the turn list for a step with a non-empty title; untitled steps add nothing,
     * and they also do not advance the row colour alternation.
     */
    private void addRouteRow(NavigatorStep step, boolean lastStep) {
        if (StringUtils.isNotEmpty(step.getTitle())) {
            View row = LayoutInflater.from(j()).inflate(R.layout.float_navigator_frament_row, null, false);
            FontHelper.applyFont(j(), (ViewGroup) row);
            // Row colour alternates by the row count before adding, so the first row gets colour
            // a, the second colour b, and so on.
            row.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ? k().getColor(R.color.navigator_list_row_a) : k().getColor(R.color.navigator_list_row_b));
            ImageView icon = (ImageView) row.findViewById(R.id.ivIcon);
            TextView distUnit = (TextView) row.findViewById(R.id.tvDistanceUnit);
            TextView dist = (TextView) row.findViewById(R.id.tvDistance);
            TextView details = (TextView) row.findViewById(R.id.tvTitle);
            if (lastStep)
                icon.setImageResource(R.drawable.ic_end);
            else
                icon.setImageResource(step.getIconRes());
            details.setText(step.getTitle());
            // The distance is rounded up to whole metres before formatting, so 99.2 becomes 100
            // and falls into the 50-metre branch.
            int dis = (int) (Math.ceil(step.getDistance()));
            if (dis >= 1000) {
                double d = DistanceFormatter.round(dis / 1000.0, 1);
                // A whole result prints without a decimal, so 2.0 shows as "2" and 2.3 stays
                // "2.3", next to the kilometre unit text.
                if (((int) d) - d == 0)
                    dist.setText(String.valueOf((int) d));
                else
                    dist.setText(String.valueOf(d));
                distUnit.setText("کیلومتر");
            } else if (dis >= 100) {
                // round to the nearest 50 meters
                int r = dis % 100;
                // Combined with the rounding below, 260 gives 300 - 50 = 250, 230 gives 200 + 50 =
                // 250, 280 gives 300, and 220 gives 200.
                int dx = (r < 75 && r >= 50) ? -50 : ((r < 50 && r > 25) ? 50 : 0);
                int s = (int) (Math.round(dis / 100.0) * 100);
                dist.setText(String.valueOf(s + dx));
                distUnit.setText("متر");
            } else {
                // Below 100 metres the value is rounded to tens: 47 becomes 50 and 95 becomes 100.
                dist.setText(String.valueOf((int) (Math.round(dis / 10.0) * 10)));
                distUnit.setText("متر");
            }
            listLayout.addView(row);
        }
    }

    /**
     * Brings any angle into the range from just above -180 up to 180. For example 540 gives 180,
     * 270 gives -90, -90 gives 270 and then -90, and 360 gives 0.
     */
    private float normalizeAngle(float angle) {
        if (angle > 0) {
            while (angle > 360) {
                angle = angle - 360;
            }
        } else {
            while (angle < 0) {
                angle = angle + 360;
            }
        }
        // After the loops the angle lies in 0 to 360; values above 180 are shifted down by 360.
        if (angle <= 180)
            return angle;
        return angle - 360;
    }

    /**
     * Applies night or day colours to the panels and buttons, hides empty text fields and sets the
     * header height. It is called again after each mode switch and each re-inflation.
     */
    @Override
    protected void setupViews() {
        if (nightMode) {
            modeButton.setImageDrawable(k().getDrawable(R.drawable.navigator_night));
            bottomView.setBackgroundColor(k().getColor(R.color.navigator_dark_bg));
            timeText.setTextColor(k().getColor(R.color.navigator_text_dark));
            remainingTimeText.setTextColor(k().getColor(R.color.navigator_text_dark));
            remainingDistanceText.setTextColor(k().getColor(R.color.navigator_text_dark));
            soundButton.setColorFilter(k().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(k().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(k().getColor(R.color.navigator_position_dark), PorterDuff.Mode.SRC_ATOP);
        } else {
            modeButton.setImageDrawable(k().getDrawable(R.drawable.navigator_day));
            bottomView.setBackgroundColor(k().getColor(R.color.white));
            timeText.setTextColor(k().getColor(R.color.navigator_time));
            remainingTimeText.setTextColor(k().getColor(R.color.navigator_detail));
            remainingDistanceText.setTextColor(k().getColor(R.color.navigator_detail));
            soundButton.setColorFilter(k().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(k().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            positionText.getBackground().setColorFilter(k().getColor(R.color.navigator_position), PorterDuff.Mode.SRC_ATOP);
        }
        directionIcon.setColorFilter(k().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        listIcon.getBackground().setColorFilter(k().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        distanceText.setTextColor(k().getColor(R.color.white));
        distanceUnitText.setTextColor(k().getColor(R.color.white));
        speedCameraIcon.setColorFilter(k().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        // An empty text is hidden with INVISIBLE rather than GONE, so the layout keeps its space.
        if (!StringUtils.isNotEmpty(nextLocationText.getText().toString()))
            nextLocationText.setVisibility(View.INVISIBLE);
        if (!StringUtils.isNotEmpty(positionText.getText().toString()))
            positionText.setVisibility(View.INVISIBLE);
        if (soundActive)
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        else
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        ((MainActivity2) j()).getMapController().setHeaderHeight(96);
        // The header height is first set to 96 and, in landscape only, replaced by 56.
        if (k().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ((MainActivity2) j()).getMapController().setHeaderHeight(56);
    }

    /**
     * Creates the route data source and the saved-state handler and reads the stored sound and
     * mode settings; every other method relies on these two objects, so this has to run before
     * them.
     */
    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflateLayout(inflater, null, false);
        routeDataSource = new LocalVectorDataSource(MapView.projection);
        dataSaver = new NavigatorDataSaverHandler(i());
        soundActive = dataSaver.isActiveSound();
        // The stored mode defaults to night when nothing has been saved.
        nightMode = PreferenceStore.getInstance(i()).getBoolean(PrefGroup.Navigator, "nightMode", true);
        return view;
    }

    /**
     * Inflates the layout and binds every view field. With base true it also redoes what a first
     * setup does — fonts, colours, a state refresh and listeners — for a re-inflation after a
     * configuration change.
     */
    private View inflateLayout(LayoutInflater inflater, ViewGroup container, boolean base) {
        View view = inflater.inflate(R.layout.float_navigator_frament_2, container);
        topView = view.findViewById(R.id.vTop);
        bottomView = view.findViewById(R.id.vBottom);
        directionIcon = (ImageView) view.findViewById(R.id.ivIcon);
        distanceText = (TextView) view.findViewById(R.id.tvDistance);
        distanceUnitText = (TextView) view.findViewById(R.id.tvDistanceUnit);
        nextLocationText = (TextView) view.findViewById(R.id.tvNextPosition);
        listIcon = (ImageView) view.findViewById(R.id.ivList);
        timeText = (TextView) view.findViewById(R.id.tvTime);
        remainingDistanceText = (TextView) view.findViewById(R.id.tvRemainingDistance);
        remainingTimeText = (TextView) view.findViewById(R.id.tvRemainingTime);
        followButton = (ImageButton) view.findViewById(R.id.ibFallow);
        soundButton = (ImageButton) view.findViewById(R.id.ibSound);
        settingsButton = (ImageButton) view.findViewById(R.id.ibSetting);
        modeButton = (ImageButton) view.findViewById(R.id.ibMode);
        speedView = view.findViewById(R.id.vSpeed);
        speedProgress = (CircularProgressView) view.findViewById(R.id.cpvSpeed);
        speedText = (TextView) view.findViewById(R.id.tvSpeed);
        maxSpeedText = (TextView) view.findViewById(R.id.tvMaxSpeed);
        speedCameraIcon = (ImageView) view.findViewById(R.id.ivSpeedCamera);
        positionText = (TextView) view.findViewById(R.id.tvPosition);
        messageText = (TextView) view.findViewById(R.id.tvMessage);
        listContainer = view.findViewById(R.id.vList);
        listLayout = (LinearLayout) view.findViewById(R.id.llMain);
        // Each inflation restarts in follow mode, which matches the new layout where the follow
        // button is not yet hidden by disableFollow.
        followMode = true;
        if (base) {
            FontHelper.applyFont(i(), (ViewGroup) view);
            setupViews();
            refreshUi(true);
            onViewReady();
        }
        return view;
    }

    /**
     * Writes all saved values back into the views and the camera. With loadRoute true it also
     * reloads the route when the saved route's time differs from lastRouteTime.
     */
    private void refreshUi(boolean loadRoute) {
        dataSaver.load();
        setNextLocation(dataSaver.nextLocation);
        setDirectionIcon(dataSaver.icon);
        setDistance(dataSaver.distance);
        setRemainingDistance(dataSaver.remainingDistance);
        setRemainingTime(dataSaver.remainingTime);
        setMaxSpeed(dataSaver.maxSpeed);
        setSpeed(dataSaver.speed);
        setCurrentLocation(dataSaver.location);
        updateMapCamera(dataSaver.pos, dataSaver.degree, 0);
        // The state is read a second time after the setters above, since they write back into the
        // same handler before the route list and time are checked.
        dataSaver.load();
        refreshRouteList();
        // RouteLoadTask calls this with false when it finishes, which keeps a finished load from
        // starting another one.
        if (loadRoute && lastRouteTime != dataSaver.time)
            loadRoute(dataSaver.getRoute(), dataSaver.getIndex(), PreferenceStore.getInstance(i()).getString(PrefGroup.Navigator, "savedTo", null), true);
        ((MainActivity2) j()).getMapController().setHeaderHeight(96);
        if (k().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ((MainActivity2) j()).getMapController().setHeaderHeight(56);
    }

    /**
     * Sets the map focus offset on the y axis to minus (half the screen height minus 165 dp, or
     * 150 dp in landscape). For a 1920-pixel screen where dpToPx gives 495, the offset is -(960 -
     * 495) = -465.
     */
    private void updateFocusOffset() {
        DisplayMetrics metrics = new DisplayMetrics();
        j().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // shift the map focus point towards the bottom of the screen
        getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, (metrics.heightPixels / 2.0f - DimensionUtils.dpToPx(j(), k().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 165f : 150f)) * -1.0f));
    }

    /**
     * Hides the normal map panels and controls, applies the navigator map style and stores the
     * previous style key in mapKey; any failure is only logged, so the screen still opens.
     */
    private void setupMap() {
        try {
            updateFocusOffset();
            ((MainActivity2) j()).getMapController().hideTopPanel();
            ((MainActivity2) j()).getMapController().hideMapControls();
            ((MainActivity2) j()).getMapController().hideBottomPanel();
            ((MainActivity2) j()).prepareNavigator();
            DimensionUtils.setupNavigatorWindow(j().getWindow());
            // Read before the style is replaced, so stopNavigator can restore it.
            mapKey = ((MainActivity2) j()).getMapStyle().key;
            MapGeometryUtils.applyMapStyle(j(), ((MainActivity2) j()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the teardown when finishRequested is set; otherwise it shows a dialog whose two buttons
     * both set finishRequested and call this method again to tear down.
     */
    private void stopNavigator() {
        if (finishRequested) {
            if (trafficZoneLayer != null) {
                trafficZoneLayer.removeAll();
                trafficZoneLayer.delete();
            }
            if (oddEvenLayer != null) {
                oddEvenLayer.removeAll();
                oddEvenLayer.delete();
            }
            // The route data source is removed and deleted, so any later
            // RouteLoadTask.onPreExecute would call removeAll and delete on this same deleted
            // source.
            routeDataSource.removeAll();
            routeDataSource.delete();
            if (isActivityReady()) {
                try {
                    // Undoes setupMap: focus offset back to 0, panels and controls shown, tilt 90
                    // and rotation 0, and the saved mapKey style re-applied.
                    getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, 0));
                    ((MainActivity2) j()).getMapController().showTopPanel();
                    ((MainActivity2) j()).getMapController().showMapControls();
                    ((MainActivity2) j()).getMapController().resetMapControls();
                    ((MainActivity2) j()).getMapController().showBottomPanel();
                    ((MainActivity2) j()).getMapController().getMapView().setTilt(90, 0);
                    ((MainActivity2) j()).getMapController().getMapView().setMapRotation(0, 0);
                    DimensionUtils.resetWindow(j().getWindow());
                    MapGeometryUtils.applyMapStyle(j(), ((MainActivity2) j()).getMapView(), mapKey, true, false);
                    ((MainActivity2) j()).sendIntent(FloatNavigatorFragment.class.getName(), new Intent("CLOSE_NAVIGATOR"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The first button keeps the service running and only closes the screen; the second
            // stops the service first.
            new AlertDialogHelper(j(), null, "آیا مسیریابی متوقف شود؟", null, null, new AlertDialogHelper.DialogButton("مسیریابی در پس\u200cزمینه", R.color.theme_color, new AlertDialogHelper.DialogAction() {
                @Override
                public void run() {
                    // The preference records whether navigation was left running in the
                    // background.
                    PreferenceStore.getInstance(i()).putBoolean(PrefGroup.Navigator, "navigatorRunInBackground", true);
                    getDialog().dismiss();
                    finishRequested = true;
                    stopNavigator();
                }
            }), new AlertDialogHelper.DialogButton("توقف", new AlertDialogHelper.DialogAction() {
                @Override
                public void run() {
                    // Stopping also sets stopped, so a later "stopNavigator" broadcast from the
                    // service does not tear down a second time.
                    PreferenceStore.getInstance(i()).putBoolean(PrefGroup.Navigator, "navigatorRunInBackground", false);
                    j().stopService(new Intent(j(), NavigatorService3.class));
                    getDialog().dismiss();
                    finishRequested = true;
                    stopped = true;
                    stopNavigator();
                }
            }), null);
        }
    }

    private MapView getMapView() {
        return ((MainActivity2) j()).getMapView();
    }

    /**
     * Saves the location even when it is empty, so refreshUi later hides the position text again.
     */
    private void setCurrentLocation(String location) {
        dataSaver.setLocation(location);
        if (StringUtils.isNotEmpty(location)) {
            positionText.setVisibility(View.VISIBLE);
            positionText.setText(location);
        } else {
            positionText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves the distance to the next turn and shows it in metres below 1000, or in kilometres at
     * one decimal from 1000 up; for example 1500 shows 1.5 with the kilometre unit.
     */
    private void setDistance(int distance) {
        dataSaver.setDistance(distance);
        if (distance > 0) {
            if (distanceText.getVisibility() == View.GONE) {
                distanceText.setVisibility(View.VISIBLE);
                distanceUnitText.setVisibility(View.VISIBLE);
            }
            if (distance >= 1000) {
                double d = DistanceFormatter.round(distance / 1000.0, 1);
                distanceText.setText(String.valueOf(d));
                distanceUnitText.setText("کیلومتر");
            } else {
                distanceText.setText(String.valueOf(distance));
                distanceUnitText.setText("متر");
            }
        } else {
            // Zero or negative means the turn is reached: the icon animation plays and both
            // distance texts are hidden until a positive value arrives.
            playDirectionAnimation();
            distanceUnitText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        }
    }

    private void playDirectionAnimation() {
        new AnimationRunner(j(), directionIcon, R.anim.navigator_icon).start();
    }

    /**
     * Shows the speed camera icon and hides it 7000 ms later.
     */
    private void showSpeedCamera() {
        speedCameraIcon.setVisibility(View.VISIBLE);
        // Each call posts its own hide, so a hide from an earlier call can end a later showing
        // before its 7000 ms have passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speedCameraIcon.setVisibility(View.GONE);
            }
        }, 7000);
    }

    /**
     * The speed limit becomes the maximum of the speed ring and the threshold setSpeed uses for
     * the over-limit colour.
     */
    private void setMaxSpeed(int speed) {
        dataSaver.setMaxSpeed(speed);
        maxSpeed = speed;
        speedProgress.setMaxProgress(speed);
        maxSpeedText.setText(String.valueOf(speed));
    }

    private void onPastDistance(double distance) {
    }

    /**
     * The value is taken in kilometres: above 1 it shows in kilometres, otherwise it is multiplied
     * by 1000 and cut to whole metres, so 0.45 shows 450.
     */
    private void setRemainingDistance(double distance) {
        dataSaver.setRemainingDistance(distance);
        if (distance > 1)
            remainingDistanceText.setText(String.format("%s کیلومتر", distance));
        else
            remainingDistanceText.setText(String.format("%d متر", (int) (distance*1000)));
    }

    private void onTotalDistance(double distance) {
    }

    private void setNextLocation(String location) {
        if (StringUtils.isNotEmpty(location)) {
            nextLocationText.setVisibility(View.VISIBLE);
            nextLocationText.setText(location);
        } else {
            nextLocationText.setVisibility(View.INVISIBLE);
        }
    }

    private void onPastTime(String time) {
    }

    /**
     * Shows the remaining time and the clock time of arrival.
     */
    private void setRemainingTime(long second) {
        dataSaver.setRemainingTime(second);
        remainingTimeText.setText(StringUtils.formatTime(second));
        // The arrival time is now plus the remaining seconds; at 14:50 with 1200 seconds left it
        // shows 15:10.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) second);
        timeText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }

    /**
     * Slides the message in over the given duration, holds it for delay milliseconds after the
     * show finishes, then slides it out again.
     */
    private void showMessage(String message, final int duration, final int delay) {
        messageText.setText(message);
        DimensionUtils.showAnimated(messageText, duration, DimensionUtils.dpToPx(j(), k().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 48f : 88f), new Runnable() {
            @Override
            public void run() {
                // The hide is scheduled from the show's completion callback, so the delay counts
                // from the end of the show animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DimensionUtils.hideAnimated(messageText, duration);
                    }
                }, delay);
            }
        });
    }

    /**
     * Restyles the marker only when the heading differs from currentDegree by more than 2 degrees:
     * from 90, a heading of 91.5 is skipped and 93 rebuilds the style.
     */
    private void setDegree(float degree) {
        if (positionMarker != null && Math.abs(currentDegree - degree) > 2)
            positionMarker.setStyle(createMarkerStyle(degree));
    }

    /**
     * Rotates the cached mode-specific marker bitmap to the heading and builds a point style of
     * size 55; the heading is recorded for setDegree.
     */
    private PointStyle createMarkerStyle(float degree) {
        // The bitmap is decoded once per mode and reused for every heading.
        if (markerBitmap == null) {
            if (nightMode)
                markerBitmap = BitmapFactory.decodeResource(k(), R.drawable.navigator_marker_night);
            else
                markerBitmap = BitmapFactory.decodeResource(k(), R.drawable.navigator_marker_day);
        }
        // Recorded here, so every path that builds a style, including placeMarker, updates the
        // base for the 2-degree check.
        currentDegree = degree;
        Bitmap bitmap = BitmapHelper.rotate(markerBitmap, degree);
        PointStyleBuilder styleBuilder = new PointStyleBuilder();
        styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        styleBuilder.setSize(55);
        return styleBuilder.buildStyle();
    }

    /**
     * Saves the heading, moves the camera when in follow mode and moves the marker. The ratio
     * scales every animation: the service's updates use 1, enableFollow uses 0.3, and restores use
     * 0 for an instant jump.
     */
    private void updateMapCamera(MapPos pos, float degree, float ratio) {
        if (getMapView() != null && pos != null) {
            dataSaver.setDegree(degree);
            if (followMode) {
                // Camera animations last ratio × 1.6, matching the ratio × 1600 ms marker
                // animation below, so camera and marker arrive together.
                getMapView().setZoom(zoomLevel, ratio * 1.6f);
                getMapView().setMapRotation(degree, ratio * 1.6f);
                getMapView().setFocusPos(pos, ratio * 1.6f);
                getMapView().setTilt(tiltAngle, ratio * 1.6f);
                ((MainActivity2) j()).getMapController().setCompassRotation(degree);
            }
            // The marker moves even when follow mode is off, so it keeps tracking while the user
            // pans.
            animateMarker(pos, ratio * 1600);
        }
    }

    /**
     * Moves the existing marker from its current position to the target by linear interpolation on
     * the main looper; with no marker nothing happens.
     */
    private void animateMarker(final MapPos target, final float duration) {
        if (positionMarker != null) {
            final MapPos from = positionMarker.getPos();
            final Handler handler = new Handler(Looper.getMainLooper());
            final long startTime = SystemClock.uptimeMillis();
            final Interpolator interpolator = new LinearInterpolator();
            // A zero duration places the marker at once, and this also avoids dividing by zero
            // below.
            if (duration == 0)
                positionMarker.setPos(target);
            else
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long elapsed = SystemClock.uptimeMillis() - startTime;
                        // t is the share of the duration already passed; with 1600 ms, after 400
                        // ms the marker stands 25% of the way from its start position.
                        float t = interpolator.getInterpolation(elapsed / duration);
                        double lat = t * target.getX() + (1 - t) * from.getX();
                        double lng = t * target.getY() + (1 - t) * from.getY();
                        MapPos pos = new MapPos(lat, lng);
                        positionMarker.setPos(pos);
                        // The runnable re-posts itself about every 16 ms until t reaches 1.
                        if (t < 1.0f) {
                            handler.postDelayed(this, 16);
                        }
                    }
                });
        }
    }

    /**
     * -1 means no icon and leaves the current one; an invalid resource id only logs its exception.
     */
    private void setDirectionIcon(int resId) {
        if (resId != -1) {
            try {
                directionIcon.setImageResource(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the speed, picks camera tilt and zoom from speed bands, and updates the speed text and
     * ring. For example 60 gives tilt 37.5 and zoom 17.5, and 120 gives tilt 35 and zoom 16.
     */
    private void setSpeed(int speed) {
        dataSaver.setSpeed(speed);
        if (speed > 100) {
            tiltAngle = 35f;
            zoomLevel = 16f;
        } else if (speed > 90) {
            tiltAngle = 35f;
            zoomLevel = 16.5f;
        } else if (speed > 70) {
            tiltAngle = 35f;
            zoomLevel = 17f;
        } else if (speed > 50) {
            tiltAngle = 37.5f;
            zoomLevel = 17.5f;
        } else if (speed > 30) {
            tiltAngle = 40f;
            zoomLevel = 18f;
        } else if (speed > 10) {
            tiltAngle = 42.5f;
            zoomLevel = 18.5f;
        } else {
            tiltAngle = 45f;
            zoomLevel = 19f;
        }
        // Speeds from 1 to 9 show a fixed less-than label instead of the number; 0 and 10 and
        // above show the number itself.
        if (speed < 10 && speed != 0)
            speedText.setText("< ۱۰");
        else
            speedText.setText(String.valueOf(speed));
        // The limit text and the over-limit ring colour show only when the speed is strictly above
        // maxSpeed; equal to the limit counts as within.
        maxSpeedText.setVisibility(speed > maxSpeed ? View.VISIBLE : View.GONE);
        speedProgress.setProgress(speed);
        if (speed > maxSpeed)
            speedProgress.setColor(k().getColor(R.color.navigator_over_max_speed));
        else
            speedProgress.setColor(k().getColor(R.color.navigator_progress));
    }

    /**
     * Places the marker and animates focus and zoom onto it, even when follow mode is off.
     */
    private synchronized void showMarker(MapPos pos, float degree) {
        if (getMapView() != null && pos != null) {
            placeMarker(pos, degree);
            getMapView().setFocusPos(pos, 2.0f);
            getMapView().setFocusAndZoom(pos, zoomLevel, 0.5f);
        }
    }

    /**
     * Replaces the marker with a new point built at the given position and heading; synchronized
     * with showMarker so two callers cannot add two markers.
     */
    private synchronized void placeMarker(MapPos pos, float degree) {
        // The old marker is removed first so only one position marker stays in the data source.
        if (positionMarker != null && routeDataSource != null)
            routeDataSource.remove(positionMarker);
        if (getMapView() != null && pos != null) {
            positionMarker = new Point(pos, createMarkerStyle(degree));
            routeDataSource.add(positionMarker);
        }
    }

    /**
     * Leaving follow mode hides the speed panel and shows the follow button; repeat calls do
     * nothing.
     */
    private void disableFollow() {
        if (followMode) {
            followMode = false;
            speedView.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to follow mode and animates the camera to the saved position and heading with ratio
     * 0.3.
     */
    private void enableFollow() {
        followMode = true;
        speedView.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);
        updateMapCamera(dataSaver.getPos(), dataSaver.getDegree(), 0.3f);
    }

    /**
     * A back press first closes an open turn list; next it asks through stopNavigator and returns
     * false; only after finishRequested is set does it return true.
     */
    @Override
    public boolean allowsBackNavigation() {
        boolean result = false;
        if (listContainer.isShown()) {
            listContainer.setVisibility(View.GONE);
            listIcon.setVisibility(View.VISIBLE);
        } else if (!finishRequested)
            stopNavigator();
        else
            result = true;
        return result;
    }

    /**
     * Replaces the content of the view from q() with a fresh inflation in base mode, which rebinds
     * views and listeners, then recomputes the focus offset for the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (q() != null) {
            ((ViewGroup) q()).removeAllViewsInLayout();
            // base true runs fonts, colours, refreshUi(true) and onViewReady on the new views.
            inflateLayout(LayoutInflater.from(j()), (ViewGroup) q(), true);
        }
        updateFocusOffset();
    }

    /**
     * Registers the action receiver for "navigatorBroadcast"; registration failures are only
     * logged.
     */
    @Override
    public void d() {
        super.d();
        try {
            ensureReceiver();
            // From API 33 a dynamically registered receiver must declare whether it is exported.
            // Here it stays private to the app; before that, the app's signature permission
            // keeps it so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                j().registerReceiver(receiver, new IntentFilter("navigatorBroadcast"), Context.RECEIVER_NOT_EXPORTED);
            else
                j().registerReceiver(receiver, new IntentFilter("navigatorBroadcast"), j().getPackageName() + ".permission.NAVIGATOR", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the receiver; the exception Android throws for a receiver that is not registered
     * is logged and ignored.
     */
    @Override
    public void e() {
        super.e();
        try {
            j().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the whole screen from saved state, then tears down without asking if the service
     * is no longer running.
     */
    @Override
    public void r() {
        super.r();
        refreshUi(true);
        // Without a running service there is nothing to show, so finishRequested is set to skip
        // the dialog.
        if (!DeviceUtils.isServiceRunning(j(), NavigatorService3.class)) {
            finishRequested = true;
            stopNavigator();
        }
    }

    /**
     * A "MAP_MOVE" intent leaves follow mode and returns false; every other action goes to the
     * superclass.
     */
    @Override
    public boolean dispatchIntent(Intent intent, Runnable onFinish) {
        boolean result = false;
        switch (intent.getAction()) {
            case "MAP_MOVE":
                disableFollow();
                break;
            default:
                result = super.dispatchIntent(intent, onFinish);
                break;
        }
        return result;
    }

    /**
     * Parses one route JSON and fills the route data source and the step list; the main-thread
     * callbacks reset the screen first and refresh it when done.
     */
    private class RouteLoadTask extends AsyncTask<Void, NavigatorStep, Void> {
        private String route;
        private int index;
        private String to;
        private boolean isReroute;
        /**
         * Chooses night lines when true and day lines when false; loadRoute passes nightMode.
         */
        private boolean flag;

        public RouteLoadTask(String route, int index, String to, boolean isReroute, boolean flag) {
            this.route = route;
            this.index = index;
            this.to = to;
            this.isReroute = isReroute;
            this.flag = flag;
        }

        /**
         * Runs on the main thread before parsing: the step list is replaced, the old data source
         * is deleted and a new one gets its own vector layer, and the turn rows are cleared.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (routeSteps != null)
                routeSteps.clear();
            routeSteps = null;
            routeSteps = new ArrayList<>();
            // The old source is deleted, so lines and markers of the previous route leave the map
            // with it.
            routeDataSource.removeAll();
            routeDataSource.delete();
            routeDataSource = new LocalVectorDataSource(MapView.projection);
            // Failing to add the layer is only logged; the task then fills a source that is not
            // shown.
            try {
                if (getMapView() != null && getMapView().getLayers() != null)
                    getMapView().getLayers().add(new VectorLayer(routeDataSource));
            } catch (Exception e) {
                e.printStackTrace();
            }
            listLayout.removeAllViews();
        }

        /**
         * Adds to routeDataSource from the worker thread: an optional destination flag, all border
         * lines, then the main lines with their speed cameras, building one NavigatorStep per main
         * line with at least two points.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (StringUtils.isNotEmpty(route)) {
                    JSONObject result = new JSONObject(route);
                    RouteResult routeResult = RouteBuilder.parse(j(), result, RouteBuilder.RoutingType.ROUTING_TYPE_CAR);
                    if (routeResult != null && routeResult.getRoutes() != null && routeResult.getRoutes().size() > 0) {
                        List<List<RouteLeg>> routeLegs = routeResult.getRoutes();
                        // The flag is drawn only when the chosen route has more than one leg and
                        // its last leg has markers; that leg's first marker is restyled with the
                        // flag image.
                        if (!isCancelled() && routeLegs.get(index).size() > 1 && ((RouteLeg) routeLegs.get(index).get(routeLegs.get(index).size() - 1)).getMarkers() != null) {
                            MarkerStyleBuilder builder = new MarkerStyleBuilder();
                            builder.setSize(16);
                            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(k(), R.drawable.navigator_destination_flag)));
                            Marker destinationMarker = (Marker) ((RouteLeg) routeLegs.get(index).get(routeLegs.get(index).size() - 1)).getMarkers().get(0);
                            destinationMarker.setStyle(builder.buildStyle());
                            routeDataSource.add(destinationMarker);
                        }
                        // Border lines are added in a first pass, so each one precedes every main
                        // line in the data source.
                        for (int i = 0; i < routeLegs.get(index).size() && !isCancelled(); i++) {
                            if (((RouteLeg) routeLegs.get(index).get(i)).getNightBorderLine() != null) {
                                Line line = flag ? ((RouteLeg) routeLegs.get(index).get(i)).getNightBorderLine() : ((RouteLeg) routeLegs.get(index).get(i)).getDayBorderLine();
                                routeDataSource.add(line);
                            }
                        }
                        // Here j is the loop index; it becomes the step's line number.
                        for (int j = 0; j < routeLegs.get(index).size() && !isCancelled(); j++) {
                            if (((RouteLeg) routeLegs.get(index).get(j)).getNightLine() != null) {
                                Line line;
                                if (flag)
                                    line = ((RouteLeg) routeLegs.get(index).get(j)).getNightLine();
                                else
                                    line = ((RouteLeg) routeLegs.get(index).get(j)).getDayLine();
                                routeDataSource.add(line);
                                // Lines with fewer than two points are drawn but create no step.
                                if (line.getPoses().size() > 1) {
                                    // The step gets the whole chosen route and the destination
                                    // name along with its own line.
                                    NavigatorStep navigatorStep = new NavigatorStep(j, line, (List) routeResult.getRoutes().get(index), to);
                                    publishProgress(navigatorStep);
                                    // A failure while loading speed cameras is logged, and the
                                    // markers below use whatever positions the step then returns.
                                    try {
                                        navigatorStep.loadSpeedCameras();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    for (MapPos pos : navigatorStep.getSpeedCameraPositions()) {
                                        MarkerStyleBuilder builder = new MarkerStyleBuilder();
                                        builder.setSize(18);
                                        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(k(), R.drawable.ic_speed_camera)));
                                        Marker marker = new Marker(pos, builder.buildStyle());
                                        routeDataSource.add(marker);
                                    }
                                    // Only the first step of a reroute moves the camera; isReroute
                                    // is cleared so later steps do not.
                                    if (isReroute) {
                                        isReroute = false;
                                        final NavigatorStep firstStep = navigatorStep;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isActivityReady())
                                                    return;
                                                placeMarker(firstStep.getStartPos(), firstStep.getDegree());
                                                // The camera heading is the normalised negative
                                                // bearing plus 180: a bearing of 90 gives -90 and
                                                // then 90, and a bearing of 30 gives -30 and then
                                                // 150.
                                                float degree = firstStep.getBearing(firstStep.getStartPos());
                                                degree = (float) normalizeAngle(-degree);
                                                updateMapCamera(firstStep.getStartPos(), degree + 180, 0);
                                                setDegree(firstStep.getDegree());
                                            }
                                        });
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

        /**
         * Runs on the main thread; steps from a cancelled task are not added, so they stay out of
         * the new list.
         */
        @Override
        protected void onProgressUpdate(NavigatorStep... values) {
            if (!isCancelled()) addRouteStep(values);
        }

        protected void addRouteStep(NavigatorStep... step) {
            routeSteps.add(step[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadFinished(aVoid);
        }

        /**
         * On completion the screen is refreshed without starting another load, and the list
         * background takes the colour the next row would get.
         */
        protected void onLoadFinished(Void result) {
            if (isActivityReady()) {
                refreshUi(false);
                // With three rows coloured a, b, a the count is odd, so the background gets colour
                // b and the alternation seems to continue below the last row.
                listContainer.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ? k().getColor(R.color.navigator_list_row_a) : k().getColor(R.color.navigator_list_row_b));
            }
        }
    }
}
