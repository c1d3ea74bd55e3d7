/*
 * Runs a floating routing screen over the map: the user fills an origin and a destination, picks a
 * travel mode, and gets routes drawn on the map with a draggable sheet of steps. The endpoints are
 * stored as MapPos tags on fromText and toText, and activeField picks which one the next location
 * fills. startRouting leads through fetchRoute to either the server or an offline bus router. Both
 * results are parsed into routeResult, then shown by setRoutingState, showRouteOnMap and
 * showRouteSummaryList. setRoutingState alone decides which panels show, and startNavigation hands
 * the selected route to a navigator.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.utils.DrawableConverter;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.tools.NavigationMode;
import org.zenvevex.neshan.traffic.tehran.R;

import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.MessageDialog;
import app.core.NavigatorServiceUtils;
import app.core.PluginManager;
import app.core.RouteCache;
import app.data.ServiceFactory;
import app.ixlafen.ui.NavigatorFragment;
import app.ixlafen.ui.PointSelectorFragment;
import app.ixlafen.ui.RoutingSearchFragment;
import app.location.GeoParser;
import app.map.GpsSettingsChecker;
import app.map.ImageUtils;
import app.map.AnimationHelper;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.map.layer.MapBaseLayer;
import app.map.overlay.PointMarkerSource;
import app.navigation.args.NavArgs;
import app.network.HttpClient;
import app.routing.CarInstruction;
import app.routing.RouteStep;
import app.routing.TransitLeg;
import app.routing.model.FareInfo;
import app.routing.model.RouteDetails;
import app.routing.model.RoutingHelper;
import app.routing.model.RoutingOption;
import app.routing2.BusRouter;
import transit.overlay.GamePoint;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.projections.Projection;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;

/**
 * setupViews, loadArguments and onViewReady all use the view fields bound in createView, so
 * createView must run before any of them. The fragment talks to its host only by casting
 * getActivity() to MainActivity2, so it works only inside that activity.
 */
public class FloatRoutingFragment extends FloatFragment {

    /**
     * Each value maps to one show method in setRoutingState. Default shows the endpoint fields,
     * Search shows the search overlay, SelectRoutingType shows the mode list over the current
     * views, Loading shows only the panel, and RoutingResult and RoutingError show the header or
     * the retry row.
     */
    private enum RoutingState {Default, Search, SelectRoutingType, Loading, RoutingResult, RoutingError}

    /**
     * Sheet heights: Min is minSheetHeight, Med is half the screen height and Max is the full
     * screen height, as returned by getMinSheetHeight, getMidSheetHeight and getMaxSheetHeight.
     */
    private enum SheetState {Min, Med, Max}

    /**
     * Which endpoint field the next picked location fills. None means neither is being edited,
     * which is the case after a route was requested, so a new pick or a swap starts routing again.
     */
    private enum ActiveField {None, From, To}

    private FrameLayout searchContainer;
    private LinearLayout bottomRoutingPanel;
    private RelativeLayout headerLayout;
    private RelativeLayout routingStatusLayout;
    private RelativeLayout reRoutingLayout;
    private TextView routingStatusText;
    private TextView routingDistanceText;
    private TextView routingStatusTypeText;
    private ImageButton routingRightButton;
    private ImageButton routingLeftButton;
    private TextView fromText;
    private ImageButton fromButton;
    private TextView toText;
    private ImageButton toButton;
    private ImageButton swapButton;
    private ImageButton settingButton;
    private TextView navigateText;
    private ImageButton routingTypeButton;
    private LinearLayout routingTypeContainer;
    private View touchArea;
    private ImageButton closeButton;
    private TextView reRoutingText;
    private TextView settingDetailText;
    private View backgroundView;
    private RelativeLayout routingResultLayout;
    private ScrollView routingResultScroll;
    private LinearLayout routingResultContainer;
    private LinearLayout bottomDetailLayout;
    private LinearLayout bottomBaseLayout;
    private FrameLayout routingRightContainer;
    private ImageView shadowView;
    private ImageView routingStatusIcon;
    private View warningView;
    private TextView warningText;
    private ImageButton closeWarningButton;

    /**
     * Search child placed in the flSearch container under the tag "innerSearch". Results from it
     * come back as SELECT_POI, SHOW_SEARCH and CLOSE_SEARCH intents through dispatchIntent.
     */
    private RoutingSearchFragment searchFragment;
    /**
     * Read from the AUTO_NAVIGATE argument. When set and the saved mode is car, showRouteOnMap
     * starts navigation without a click instead of fitting the map.
     */
    private boolean autoNavigate;
    /**
     * Map position that scrollMapToPosition last centered on. It is cleared when the sheet
     * collapses or fully expands, so tapping the same step afterwards centers the map again.
     */
    private MapPos lastCenterPos = null;


    /**
     * Parsed result of the latest route request. Its route instructions hold one list of steps for
     * each alternative route, and its tag keeps the raw JSON that openNavigatorFragment passes on.
     */
    public RouteDetails routeResult = null;
    /**
     * Index into the alternative routes of routeResult. It is reset to 0 on each new result and
     * changed by the arrow buttons or by a tap on a drawn car route.
     */
    private int selectedRouteIndex = 0;
    /**
     * routeElements is created once in showRouteOnMap and emptied on each redraw. markerElements
     * is rebuilt from scratch by each showEndpointMarkers call.
     */
    private PointMarkerSource routeElements, markerElements;
    /**
     * Map layers wrapping the two sources above. Each one is removed from the map before it is
     * replaced, so at most one of each stays on the map.
     */
    private VectorLayer routeLayer, markerLayer;

    private ActiveField activeField;
    private DisplayMetrics displayMetrics;
    private RoutingState routingState;
    /**
     * State that restoreRoutingState returns to. setRoutingState stores the state being left,
     * except when leaving SelectRoutingType, which clears it so the type list is never restored.
     */
    private RoutingState previousRoutingState;
    /**
     * Travel mode used for requests and parsing. Online it comes from the "routing_type_2"
     * preference; offline it starts as bus and becomes the last mode with an active plugin.
     */
    private RoutingHelper.RoutingMode routingType;
    private List<RoutingOption> routingTypes;
    /**
     * Large icon of the selected mode. updateSheetProgress shows it in the status icon once the
     * sheet is more than halfway to its middle height.
     */
    private int routingTypeIcon;
    /**
     * False from creation and during each sheet touch, true after each release. Step rows in the
     * result list ignore taps while it is false.
     */
    private boolean sheetInteractive;
    private int animDuration;

    private SheetState sheetState;
    /**
     * Collapsed sheet height. It is 188dp, and the settings summaries raise it to 220dp when they
     * show an option line, so the summary text has room.
     */
    private int minSheetHeight;
    /**
     * Set by ACTION_MOVE and cleared by ACTION_DOWN. On release it tells a real drag apart from a
     * press that only changed the height.
     */
    boolean sheetDragged = false;
    /**
     * 8dp. A release whose height differs from the start height by no more than this counts as a
     * tap: the sheet goes back to its state height and the touched view gets a click.
     */
    private int touchSlop;
    /**
     * Height of the shadow under the header when the sheet is collapsed. updateSheetProgress
     * shrinks it toward 0 as the sheet opens.
     */
    private int maxShadowHeight;
    private int iconPaddingMin;
    private int bottomPaddingMax;
    private int iconPaddingMax;
    private int buttonMinWidth;
    private int routingLeftPaddingMax;
    private int routingRightMaxWidth;
    private int routingLeftMaxWidth;
    private int detailPaddingMax;

    /**
     * Y of the ACTION_DOWN event within the touched view, compared with each later event to get
     * the drag distance.
     */
    private float touchStartY;
    /**
     * Sheet height at ACTION_DOWN, compared on release with the current height against touchSlop.
     */
    private int touchStartHeight;
    /**
     * Direction of the last non-zero move, used on release to snap toward Max, Med or Min.
     */
    private boolean draggedDown;
    private boolean draggedUp;

    /**
     * The nine views that showOnlyViews may hide. Views outside this list can be shown by it but
     * are never hidden by it.
     */
    private List<View> stateManagedViews;
    /**
     * The list last passed to showOnlyViews. showRoutingTypeSelection adds the type list to it, so
     * the views of the current state stay visible under the overlay.
     */
    private ArrayList<View> extraManagedViews;

    /**
     * Set when the loading dialog is cancelled and cleared before each request. Late results check
     * it and are dropped, so a cancelled request cannot overwrite the error state.
     */
    private boolean routingCancelled;

    /**
     * Wires all click and touch listeners. Field taps select the field before opening search, so
     * the result that returns through dispatchIntent fills that field.
     */
    @Override
    protected void setupViews() {
        fromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set before openSearch so that SELECT_POI and SELECT_LOCATION later
                // write into the field the user tapped.
                setActiveField(ActiveField.From);
                searchFragment.openSearch();
            }
        });

        toText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveField(ActiveField.To);
                searchFragment.openSearch();

            }
        });

        // Swaps both the shown text and the MapPos tag, so each field keeps a matching label and
        // position. A half-swap would route between the wrong points.
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag;
                String text;
                tag = fromText.getTag();
                text = fromText.getText().toString();

                fromText.setTag(toText.getTag());
                fromText.setText(toText.getText().toString());

                toText.setTag(tag);
                toText.setText(text);

                // The active marker follows the value that moved: if the origin was being edited,
                // it is now in the destination field, so To becomes active. The rotation direction
                // shows which way the swap went.
                if (activeField == ActiveField.From) {
                    new AnimationHelper(getContext(), v, R.anim.rotate_right_half, 300, 0).startAnimation();
                    setActiveField(ActiveField.To);
                } else if (activeField == ActiveField.To) {
                    new AnimationHelper(getContext(), v, R.anim.rotate_left_half, 300, 0).startAnimation();
                    setActiveField(ActiveField.From);
                } else {
                    new AnimationHelper(getContext(), v, R.anim.rotate_left_half, 300, 0).startAnimation();
                }


                // With no field active a route already exists or was attempted, so the swapped
                // endpoints are routed at once. With a field active, routing waits until that
                // field is filled.
                if (activeField == ActiveField.None) {
                    startRouting();
                }
            }
        });

        // Transparent area shown behind the mode list. Tapping it runs the same layered back
        // handling as the system back key, which closes the list.
        touchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowsBackNavigation();
            }
        });

        // Opens the mode list. setRoutingState keeps the current state in previousRoutingState,
        // and the list is closed again by back or by choosing a mode.
        routingTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRoutingState(RoutingState.SelectRoutingType);
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnimationHelper(getContext(), v, R.anim.punch).startAnimation();
                showRoutingSettingsDialog();
            }
        });

        // The right arrow steps back to the previous alternative route and the left arrow steps to
        // the next one. Both do nothing when there is only one route.
        routingRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousRoute();
            }
        });

        routingLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextRoute();
            }
        });

        reRoutingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRouting();
            }
        });

        // The arrows and the header forward every touch to onSheetTouch and consume it, so a drag
        // that starts on them moves the sheet. Their clicks are then delivered by performClick in
        // onSheetTouch.
        routingRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onSheetTouch(v, event);

                return true;
            }
        });

        routingLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onSheetTouch(v, event);

                return true;
            }
        });

        headerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onSheetTouch(v, event);

                return true;
            }
        });

        // The mic buttons select their field and open search like a field tap, then start voice
        // recognition with a 2500 argument, so the spoken result goes to that field.
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveField(ActiveField.From);
                searchFragment.openSearch();
                AppUtils.startVoiceRecognition(getActivity(), "صحبت کنید", 2500);
            }
        });

        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveField(ActiveField.To);
                searchFragment.openSearch();
                AppUtils.startVoiceRecognition(getActivity(), "صحبت کنید", 2500);
            }
        });

        // A header tap cycles the sheet only while a route is shown: Min opens to Med, Med closes
        // to Min, and Max drops to Med. Both closing moves fit the map to the route when they end.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routingState == RoutingState.RoutingResult) {
                    switch (sheetState) {
                        case Min:
                            animateSheetTo(getSheetHeight(), getMidSheetHeight(), SheetState.Med);
                            break;
                        case Med:
                            animateSheetToAndFit(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
                            break;
                        case Max:
                            animateSheetToAndFit(getSheetHeight(), getMidSheetHeight(), SheetState.Med, true);
                            break;
                    }
                }
            }
        });

        // A manual start, so startNavigation shows its explanation dialogs when navigation cannot
        // start.
        navigateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigation(true);
            }
        });

        // The route layers are removed before the close action is dispatched, so no route stays
        // drawn on the shared map.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRouteLayers();
                ((MainActivity2) getActivity()).dispatchAction(FloatRoutingFragment.class.getName(), new Intent("CLOSE_ROUTING"));
            }
        });

        closeWarningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes both layers from the map but keeps the references, which CLOSE_NAVIGATOR and
     * openNavigatorFragment later use to toggle visibility. It does nothing while the activity is
     * not ready.
     */
    public void clearRouteLayers() {
        if (isActivityReady()) {
            if (routeLayer != null)
                ((MainActivity2) getActivity()).getMapView().getLayers().remove(routeLayer);
            if (markerLayer != null)
                ((MainActivity2) getActivity()).getMapView().getLayers().remove(markerLayer);
        }
    }

    /**
     * Sets up the search child, fills the mode list, applies FROM and TO arguments, and reopens a
     * running navigator. The order matters: the mode list and routingType must exist before
     * applied endpoints can start routing.
     */
    @Override
    protected void loadArguments() {
        searchFragment = new RoutingSearchFragment();
        searchFragment.setArguments(NavArgs.mainArgsFull(false, true, true, true, true, false, true, false));
        // State loss is allowed, so the commit also works when it runs after the activity state
        // was saved.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flSearch, searchFragment, "innerSearch").commitAllowingStateLoss();

        // Puts the screen in Default before anything else. previousRoutingState stays null, so a
        // later restore falls back to Default.
        setRoutingState(RoutingState.Default);
        // Online, every mode is offered. Offline, modes are marked by plugin availability, but
        // only when a bus or car plugin is active. Otherwise the screen shows a toast and asks the
        // activity to close it.
        if (AppUtils.isPingOnline(getContext())) {
            populateRoutingTypes();
        } else if (PluginManager.isBusOrCarActive(getContext())) {
            populateRoutingTypesWithAvailability();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
            ((MainActivity2) getActivity()).dispatchAction(FloatRoutingFragment.class.getName(), new Intent("CLOSE_ROUTING"));
        }

        // The origin is filled first. Applying it moves focus to the destination, and applying the
        // destination then starts routing.
        setActiveField(ActiveField.From);
        String from = getArguments().getString("FROM", null);
        MapPos fromPos = null;
        // A coordinate counts as given only when both parts are above zero. A missing extra reads
        // as 0 from the Bundle, so an absent point is skipped, and so is one with a zero or
        // negative part.
        if (getArguments().getDouble("FROM_X") > 0 && getArguments().getDouble("FROM_Y") > 0)
            fromPos = new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y"));
        // With From active, applyLocation stores the origin. Because TO has not been applied yet,
        // updateActiveField switches to To. If TO is present too, the next applyLocation stores it
        // and startRouting runs, all before the view first shows.
        if (fromPos != null)
            applyLocation(fromPos, StringUtils.isNotEmpty(from) ? from : StringUtils.formatPosition(fromPos));

        String to = getArguments().getString("TO", null);
        MapPos toPos = null;
        if (getArguments().getDouble("TO_X") > 0 && getArguments().getDouble("TO_Y") > 0)
            toPos = new MapPos(getArguments().getDouble("TO_X"), getArguments().getDouble("TO_Y"));
        if (toPos != null)
            applyLocation(toPos, StringUtils.isNotEmpty(to) ? to : StringUtils.formatPosition(toPos));

        autoNavigate = getArguments().getBoolean("AUTO_NAVIGATE");

        // A navigator running in the background is shown again (the navigator button and the
        // notification's open action land here).
        if (NavigatorServiceUtils.isServiceRunning(getActivity()))
            ((MainActivity2) getActivity()).addFragment(new NavigatorFragment(), NavArgs.oldRouteArgs(), "navigator");
    }

    /**
     * mutate gives each view its own drawable state, so the tint does not affect other users of
     * the same drawable resource.
     */
    @Override
    protected void onViewReady() {
        routingRightButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        routingLeftButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        navigateText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        routingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.text), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Inflates the layout with no parent, binds every view field, and sets the density-dependent
     * sizes. The state lists depend on the bound views, so initStateViews comes last.
     */
    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_routing_fragment, null);

        searchContainer = view.findViewById(R.id.flSearch);
        routingTypeContainer = view.findViewById(R.id.llRoutingType);
        touchArea = view.findViewById(R.id.vGetTouch);
        bottomRoutingPanel = view.findViewById(R.id.llBottomRouting);
        headerLayout = view.findViewById(R.id.rlHeader);
        routingStatusLayout = view.findViewById(R.id.rlRoutingStatus);
        reRoutingLayout = view.findViewById(R.id.rlReRouting);
        routingStatusText = view.findViewById(R.id.tvRoutingStatus);
        routingDistanceText = view.findViewById(R.id.tvRoutingDistance);
        routingStatusTypeText = view.findViewById(R.id.tvRoutingStatusType);
        routingRightButton = view.findViewById(R.id.ibRoutingRight);
        routingLeftButton = view.findViewById(R.id.ibRoutingLeft);
        fromText = view.findViewById(R.id.tvFrom);
        fromButton = view.findViewById(R.id.ibFrom);
        toText = view.findViewById(R.id.tvTo);
        toButton = view.findViewById(R.id.ibTo);
        swapButton = view.findViewById(R.id.ibSwap);
        settingButton = view.findViewById(R.id.ibSetting);
        routingTypeButton = view.findViewById(R.id.ibSelectRoutingType);
        navigateText = view.findViewById(R.id.tvNavigate);
        closeButton = view.findViewById(R.id.ibClose);
        reRoutingText = view.findViewById(R.id.tvReRouting);
        settingDetailText = view.findViewById(R.id.tvSearchSettingDetail);
        backgroundView = view.findViewById(R.id.vBackground);
        routingResultLayout = view.findViewById(R.id.rlRoutingResult);
        routingResultContainer = view.findViewById(R.id.llRoutingResult);
        routingResultScroll = view.findViewById(R.id.svRoutingResult);
        bottomDetailLayout = view.findViewById(R.id.llBottomDetail);
        bottomBaseLayout = view.findViewById(R.id.llBottomBase);
        routingRightContainer = view.findViewById(R.id.flRoutingRight);
        shadowView = view.findViewById(R.id.ivShadow);
        routingStatusIcon = view.findViewById(R.id.ivRoutingStatusIcon);
        warningView = view.findViewById(R.id.vWarning);
        warningText = view.findViewById(R.id.tvWarning);
        closeWarningButton = view.findViewById(R.id.ibCloseWarning);

        // The origin field starts active, which matches the first setActiveField call in
        // loadArguments.
        activeField = ActiveField.From;

        // The display metrics give the middle and full sheet heights and the bottom margin when
        // fitting the endpoint markers.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        sheetState = SheetState.Min;
        minSheetHeight = ViewUtils.dpToPx(getContext(), 188);

        touchSlop = ViewUtils.dpToPx(getContext(), 8);
        maxShadowHeight = ViewUtils.dpToPx(getContext(), 3);

        iconPaddingMin = ViewUtils.dpToPx(getContext(), 16);
        bottomPaddingMax = ViewUtils.dpToPx(getContext(), 21);
        iconPaddingMax = ViewUtils.dpToPx(getContext(), 28);
        buttonMinWidth = ViewUtils.dpToPx(getContext(), 56);
        routingLeftPaddingMax = ViewUtils.dpToPx(getContext(), 50);
        routingRightMaxWidth = ViewUtils.dpToPx(getContext(), 80);
        routingLeftMaxWidth = ViewUtils.dpToPx(getContext(), 112);
        detailPaddingMax = ViewUtils.dpToPx(getContext(), 480);

        sheetInteractive = false;

        // Platform short animation time, used for the header and retry row expand and collapse.
        // The sheet animations use a fixed 300 ms instead.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        initStateViews();

        return view;
    }

    /**
     * Handles actions sent by the search, the point chooser and the navigator. Each handled action
     * returns false, and unknown actions go to the base class.
     */
    @Override
    public boolean dispatchIntent(Intent intent, Runnable onStateChangeListener) {
        switch (intent.getAction()) {
            case "SELECT_POI":
                // A picked POI fills the active field. It is added to recent places only when it
                // was not picked from history.
                // The search fragment has already put the pick in its history.
                GamePoint poi = intent.getExtras().getParcelable("poiNode");
                // A POI without a position is ignored, so a field never gets a null tag from this
                // path.
                if (poi != null && poi.getPosition() != null) {
                    applyLocation(poi.getPosition(), poi.getDisplayName());
                }

                return false;

            // Opens the map point chooser with a title and pin matching the active field. With no
            // active field it gets an empty title and icon 0.
            case "SHOW_CHOOSE_ON_MAP":
                ((MainActivity2) getActivity()).addFragment(new PointSelectorFragment(),
                        NavArgs.markerArgs(activeField == ActiveField.From ? "انتخاب مبدا" : activeField == ActiveField.To ? "انتخاب مقصد" : "",
                                activeField == ActiveField.From ? R.drawable.ic_routing_new_a : activeField == ActiveField.To ? R.drawable.ic_routing_new_b : 0),
                        "chooser");

                return false;

            case "CHOOSE_MY_LOCATION":
                selectMyLocation();

                return false;

            // After the chooser closes, the map touch listener is replaced with one that notifies
            // the float map fragment and returns false, so the map still handles its own gestures.
            case "CLOSE_LOCATION_SELECTOR":
                ((MainActivity2) getActivity()).handleBackNavigation();

                ((MainActivity2) getActivity()).getMapView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isActivityReady())
                            ((MainActivity2) getActivity()).getFloatMapFragment().onMapTouched();

                        return false;
                    }
                });

                return false;

            case "SELECT_LOCATION":
                ((MainActivity2) getActivity()).handleBackNavigation();

                ((MainActivity2) getActivity()).getMapView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isActivityReady())
                            ((MainActivity2) getActivity()).getFloatMapFragment().onMapTouched();

                        return false;
                    }
                });

                // The chooser sends the picked point as x and y in map coordinates plus a title.
                // applyLocation falls back to formatted coordinates when the title is empty.
                applyLocation(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")),
                        intent.getExtras().getString("title"));

                searchFragment.hideAdditionalOption();

                // applyLocation may already have started a request, which set Loading. Restoring
                // then would hide the loading view, so the state is left alone.
                if (routingState != RoutingState.Loading)
                    restoreRoutingState();

                return false;

            case "SHOW_SEARCH":
                setRoutingState(RoutingState.Search);

                return false;
            case "CLOSE_SEARCH":
                if (routingState != RoutingState.Loading)
                    restoreRoutingState();

                return false;

            // Returning from the navigator makes the two layers visible again after
            // openNavigatorFragment hid them, and resets the map touch listener.
            case "CLOSE_NAVIGATOR":
                ((MainActivity2) getActivity()).handleBackNavigation();

                routeLayer.setVisible(true);
                markerLayer.setVisible(true);

                ((MainActivity2) getActivity()).getMapView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isActivityReady())
                            ((MainActivity2) getActivity()).getFloatMapFragment().onMapTouched();

                        return false;
                    }
                });

                // If the navigator service keeps running in the background, the routing screen
                // closes. Otherwise the route is drawn again and fitted to the view.
                if (NavigatorServiceUtils.isServiceRunning(getActivity())) {
                    clearRouteLayers();

                    ((MainActivity2) getActivity()).dispatchAction(FloatRoutingFragment.class.getName(), new Intent("CLOSE_ROUTING"));
                } else
                    showRouteOnMap(true);

                return false;

            // Handles a route JSON string sent to this fragment. It is parsed with the current
            // routingType, the raw JSON is kept as the tag for the navigator, and the route is
            // drawn without fitting the map. A parse exception is only printed, so the state stays
            // as it was.
            case "REROUTE":
                try {
                    JSONObject result = new JSONObject(intent.getExtras().getString("route"));

                    routeResult = RoutingHelper.parseRouteResponse(getActivity(), result, routingType);

                    selectedRouteIndex = 0;
                    if (routeResult != null && routeResult.getRouteInstructions() != null) {
                        routeResult.setTag(result);
                        updateRouteSelectionButtons();
                        setRoutingState(RoutingState.RoutingResult);
                        showRouteOnMap(false);

                        if (routingType == RoutingHelper.RoutingMode.ROUTING_TYPE_CAR)
                            updateNavigateAlpha();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;

            default:
                return super.dispatchIntent(intent, onStateChangeListener);
        }
    }

    /**
     * Fills the active field with the last known device position. It asks for GPS when location is
     * off and shows a toast while no position is known yet.
     */
    private void selectMyLocation() {
        if (AppUtils.checkLocationPermission(getActivity())) {
            if (!GpsSettingsChecker.isGpsEnabled(getActivity()))
                AppUtils.showLocationSettingsDialog(getActivity(), "برای انتخاب مکان فعالی خود، باید سرویس موقعیت\u200cیابی (GPS) را روشن کنید.");
            else {
                MapPos location = ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition();
                if (location == null)
                    Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                else if (applyLocation(new MapPos(location.getX(), location.getY()), getString(R.string.your_location)))
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (routingState != RoutingState.Loading)
                                restoreRoutingState();
                        }
                    }, routingState != RoutingState.Search ? 200 : 0);
            }
        }
    }

    /**
     * Stores the location and title in the active field, rejecting a point equal to the other
     * endpoint with a toast. Equality is exact on both coordinates. With no active field nothing
     * is stored, but updateActiveField still runs and starts routing.
     */
    private boolean applyLocation(MapPos location, String title) {
        if (activeField == ActiveField.From) {
            if (toText.getTag() != null && toText.getTag() instanceof MapPos) {
                MapPos toLoc = (MapPos) toText.getTag();
                if (location.getX() == toLoc.getX() && location.getY() == toLoc.getY()) {
                    Toast.makeText(getActivity(), "مبدا و مقصد نمی\u200cتواند یکی باشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            fromText.setTag(location);

            if (StringUtils.isNotEmpty(title))
                fromText.setText(title);
            else
                fromText.setText(StringUtils.formatPosition(location));
        } else if (activeField == ActiveField.To) {
            if (fromText.getTag() != null && fromText.getTag() instanceof MapPos) {
                MapPos fromLoc = (MapPos) fromText.getTag();
                if (location.getX() == fromLoc.getX() && location.getY() == fromLoc.getY()) {
                    Toast.makeText(getActivity(), "مبدا و مقصد نمی\u200cتواند یکی باشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            toText.setTag(location);

            if (StringUtils.isNotEmpty(title))
                toText.setText(title);
            else
                toText.setText(StringUtils.formatPosition(location));
        }

        // The navigate button and field focus are refreshed only after a point is accepted. A
        // rejected point returns early, so the current focus stays on the field being edited.
        updateNavigateButton();
        updateActiveField();
        return true;
    }

    /**
     * Decides what follows a filled field. From with no destination moves to To. To with no origin
     * moves to From. In every other case, including None, it calls startRouting. For example,
     * filling To while the origin is set starts a request.
     */
    private void updateActiveField() {
        if (activeField == ActiveField.From && toText.getTag() == null) {
            setActiveField(ActiveField.To);
        } else if (activeField == ActiveField.From && toText.getTag() != null) {
            startRouting();
        } else if (activeField == ActiveField.To && fromText.getTag() == null) {
            setActiveField(ActiveField.From);
        } else {
            startRouting();
        }
    }

    /**
     * Styles the two fields so the active one looks bold and bright and the other one dims. It
     * also updates the search hint and shows the my-location button only while neither field
     * already holds the current-location label.
     */
    private void setActiveField(ActiveField activeField) {
        this.activeField = activeField;
        if (activeField == ActiveField.From) {
            toText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            fromText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));

            toText.setTypeface(toText.getTypeface(), Typeface.NORMAL);
            fromText.setTypeface(fromText.getTypeface(), Typeface.BOLD);
            toText.setHintTextColor(Color.parseColor("#77ffffff"));
            fromText.setHintTextColor(Color.parseColor("#ffffff"));
            toText.setTextColor(Color.parseColor("#99ffffff"));
            fromText.setTextColor(Color.parseColor("#ffffff"));

            toButton.setAlpha(0.7f);
            fromButton.setAlpha(1.0f);

            searchFragment.setHintAndButtonText("جستجوی مبدا", "جستجوی مبدا");
        } else if (activeField == ActiveField.To) {
            toText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_active));
            fromText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));

            toText.setTypeface(toText.getTypeface(), Typeface.BOLD);
            fromText.setTypeface(fromText.getTypeface(), Typeface.NORMAL);
            toText.setHintTextColor(Color.parseColor("#ffffff"));
            fromText.setHintTextColor(Color.parseColor("#77ffffff"));
            toText.setTextColor(Color.parseColor("#ffffff"));
            fromText.setTextColor(Color.parseColor("#99ffffff"));

            toButton.setAlpha(1.0f);
            fromButton.setAlpha(0.7f);

            searchFragment.setHintAndButtonText("جستجوی مقصد", "جستجوی مقصد");
        } else {
            toText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));
            fromText.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded_deactive));

            toText.setTextColor(Color.parseColor("#ffffff"));
            fromText.setTextColor(Color.parseColor("#ffffff"));
            toText.setTypeface(toText.getTypeface(), Typeface.NORMAL);
            fromText.setTypeface(fromText.getTypeface(), Typeface.NORMAL);
            toText.setHintTextColor(Color.parseColor("#77ffffff"));
            fromText.setHintTextColor(Color.parseColor("#77ffffff"));

            toButton.setAlpha(0.85f);
            fromButton.setAlpha(0.85f);
        }
        // The label comparison means the button is hidden once one endpoint is the current
        // position, so the same current position cannot be picked for both fields.
        if (!fromText.getText().toString().equals(getString(R.string.your_location))
                && !toText.getText().toString().equals(getString(R.string.your_location)))
            searchFragment.showMyLocationButton();
        else
            searchFragment.hideMyLocationButton();
    }

    /**
     * Passes every activity result on to the inner search fragment found by its "innerSearch" tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity().getSupportFragmentManager().findFragmentByTag("innerSearch").onActivityResult(requestCode, resultCode, data);
        // A route picked from the saved routes (opened by the search's saved-routes button) is shown again.
        app.routing.model.RouteCache saved = requestCode == 9898 && resultCode == Activity.RESULT_OK
                ? RouteCache.getInstance(getContext()).getRoute(data.getLongExtra("id", 0)) : null;
        // The saved entry restores both endpoints, their labels and the travel mode. It then draws
        // the markers and replays the stored JSON through the REROUTE path, so no network request
        // is made.
        if (saved != null) {
            fromText.setTag(saved.posFrom);
            fromText.setText(saved.from);
            toText.setTag(saved.posTo);
            toText.setText(saved.to);
            routingType = RoutingHelper.RoutingMode.valueOf(saved.type);
            showEndpointMarkers(saved.posFrom, saved.posTo);
            dispatchIntent(new Intent("REROUTE").putExtra("route", saved.route), null);
        }
    }

    /**
     * Layered back handling. It returns true only when the screen itself may close: not in search,
     * not in the mode list, and the sheet already at Min. In that case it also removes the route
     * layers. Any other step is handled here and returns false.
     */
    @Override
    public boolean allowsBackNavigation() {
        if (searchFragment.canNavigate()) {
            if (routingState == RoutingState.Search)
                restoreRoutingState();
            else if (routingState == RoutingState.SelectRoutingType && previousRoutingState != null) {
                // The mode list is collapsed with an animation first, and the state change waits
                // so the collapse can play.
                collapseRoutingTypes();

                // The delay is the child count plus 300 ms, for example 305 ms with five modes.
                final int animDelay = routingTypeContainer.getChildCount() + 100 + 200;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRoutingState(previousRoutingState);
                    }
                }, animDelay);
            } else if (sheetState == SheetState.Med) {
                animateSheetToAndFit(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
            } else if (sheetState == SheetState.Max) {
                animateSheetToAndFit(getSheetHeight(), getMidSheetHeight(), SheetState.Med, true);
            } else {
                clearRouteLayers();

                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for null or for the current state, so repeated calls do not replay the show
     * animations. The previous state is saved before switching, except when leaving the mode list.
     */
    private synchronized void setRoutingState(final RoutingState state) {
        if (state != null && this.routingState != state) {
            if (this.routingState != RoutingState.SelectRoutingType)
                previousRoutingState = this.routingState;
            else
                previousRoutingState = null;

            this.routingState = state;
            switch (state) {
                case Default:
                    showDefaultState();
                    break;
                case Search:
                    showSearchState();
                    break;
                case SelectRoutingType:
                    showRoutingTypeSelection();
                    break;
                case Loading:
                    showLoadingState();
                    break;
                case RoutingResult:
                    showRoutingResultState();
                    break;
                case RoutingError:
                    showRoutingErrorState();
                    break;
            }
        }
    }

    /**
     * Lists the views that state changes may hide. searchContainer, headerLayout and the rest
     * outside this list keep whatever visibility they have.
     */
    private void initStateViews() {
        stateManagedViews = new ArrayList<>();
        stateManagedViews.add(searchContainer);
        stateManagedViews.add(bottomRoutingPanel);
        stateManagedViews.add(routingTypeContainer);
        stateManagedViews.add(touchArea);
        stateManagedViews.add(headerLayout);
        stateManagedViews.add(reRoutingLayout);
        stateManagedViews.add(navigateText);
        stateManagedViews.add(warningView);
        stateManagedViews.add(backgroundView);
    }

    /**
     * Makes exactly the given views visible among the managed ones and records them as the extra
     * managed views. Hidden views also get their alpha reset and their animations cancelled, so
     * the next time they show they start from a clean state. For example,
     * showOnlyViews(searchContainer) hides the other eight.
     */
    private synchronized void showOnlyViews(View... views) {
        ArrayList<View> arrayList = new ArrayList<>(Arrays.asList(views));
        setExtraManagedViews(arrayList);
        // hide every managed view that is not in the given list
        for (View v : Collections2.filter(stateManagedViews, Predicates.not(Predicates.in(arrayList)))) {
            v.setVisibility(View.GONE);
            v.setAlpha(1);
            v.clearAnimation();
            v.animate().cancel();
        }
        for (View v : views) {
            v.setVisibility(View.VISIBLE);

        }

    }

    public ArrayList<View> getExtraManagedViews() {
        return extraManagedViews;
    }

    public void setExtraManagedViews(ArrayList<View> extraManagedViews) {
        this.extraManagedViews = extraManagedViews;
    }

    /**
     * Shows the retry row on a collapsed sheet. The row expands when it is not yet shown, has no
     * height, or the previous state was Loading, so a retry after a failed load animates in again.
     */
    private void showRoutingErrorState() {

        bottomRoutingPanel.getLayoutParams().height = minSheetHeight;
        bottomRoutingPanel.requestLayout();

        showOnlyViews(bottomRoutingPanel, reRoutingLayout);
        if (!reRoutingLayout.isShown() || reRoutingLayout.getHeight() == 0 || previousRoutingState == RoutingState.Loading)
            ViewUtils.expand(reRoutingLayout, animDuration);

        ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomPx(minSheetHeight);
    }

    /**
     * Shows the result header on a collapsed sheet. For the car mode it may add a warning about
     * restricted areas.
     */
    private void showRoutingResultState() {

        ArrayList<View> extraViews = new ArrayList<>();
        // check navigation restriction

        int warningMode = 0;
        // car restriction
        try {
            // The car check reads the saved mode preference rather than routingType.
            String currentRoute = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", "ROUTING_TYPE_CAR");
            if (currentRoute.equals(RoutingHelper.RoutingMode.ROUTING_TYPE_CAR.name())) {
                // Each switch is read under the key made from its option label, the same key that
                // the settings dialog writes and that putRoutingOptions reads.
                boolean car_traffic_zone = getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(getResources().getString(R.string.car_options_texts_with_traffic_area_restriction)), false);
                boolean car_restriction = getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(getResources().getString(R.string.car_options_texts_odd_and_even)), false);
                // Warning codes from checkTrafficZone: 1 origin inside, -1 destination inside, 2
                // both, 0 none. The odd-even table is checked only when the traffic-zone check
                // found nothing. A SQL error leaves the code at 0, so no warning is shown.
                if (car_traffic_zone)
                    warningMode = checkTrafficZone("traffic_zone", ((MapPos) fromText.getTag()), ((MapPos) toText.getTag()));
                if (warningMode == 0 && car_restriction)
                    warningMode = checkTrafficZone("odd_even", ((MapPos) fromText.getTag()), ((MapPos) toText.getTag()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (warningMode != 0) {
            extraViews.add(warningView);
            switch (warningMode) {
                case -1:
                    warningText.setText("مقصد درون محدوده ترافیکی است");
                    break;
                case 1:
                    warningText.setText("مبدا درون محدوده ترافیکی است");
                    break;
                case 2:
                    warningText.setText("مبدا و مقصد درون محدوده ترافیکی است");
                    break;
            }
        }

        // The slide-in plays only when the panel was hidden, so switching between routes or states
        // with the panel already showing does not replay it.
        if (!bottomRoutingPanel.isShown())
            new AnimationHelper(getContext(), bottomRoutingPanel, R.anim.down_to_100, 300, 0).startAnimation();
        bottomRoutingPanel.getLayoutParams().height = minSheetHeight;
        bottomRoutingPanel.requestLayout();
        extraViews.add(bottomRoutingPanel);
        extraViews.add(headerLayout);
        showOnlyViews(extraViews.toArray(new View[extraViews.size()]));

        // Clearing the active field makes a later pick, swap or settings accept start a new
        // request right away.
        setActiveField(ActiveField.None);
        updateNavigateButton();

        if (!headerLayout.isShown() || headerLayout.getHeight() == 0 || previousRoutingState == RoutingState.Loading)
            ViewUtils.expand(headerLayout, animDuration);

        ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomPx(minSheetHeight);
    }

    /**
     * Tests the two points against every Polygon row of the given table in the local spatial
     * database. It returns 2 when both points are inside some polygon, 1 for only the first, -1
     * for only the last, and 0 otherwise. The MapPos x and y are used as they are, and rows with
     * other geometry types are skipped.
     */
    private int checkTrafficZone(String table, MapPos firstPoint, MapPos lastPoint) throws SQLException {
        Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

        PreparedStatement prepareStatement = connection
                .prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
        prepareStatement.setString(1, table);
        SpatialResultSet rs = prepareStatement.executeQuery().unwrap(SpatialResultSet.class);

        boolean firstPointInPolygon = false;
        boolean lastPointInPolygon = false;
        // Each polygon can set the flags independently, so the origin and destination may fall in
        // different polygons and still give 2.
        while (rs.next()) {
            Geometry geom = rs.getGeometry("GEOMETRY");
            if (geom instanceof Polygon) {
                if (geom.contains(new GeometryFactory().createPoint(new Coordinate(firstPoint.getX(), firstPoint.getY()))))
                    firstPointInPolygon = true;
                if (geom.contains(new GeometryFactory().createPoint(new Coordinate(lastPoint.getX(), lastPoint.getY()))))
                    lastPointInPolygon = true;

            }

        }
        if (firstPointInPolygon && lastPointInPolygon)
            return 2;
        if (firstPointInPolygon)
            return 1;
        if (lastPointInPolygon)
            return -1;
        return 0;

    }

    /**
     * Loading keeps only the panel visible and closes the float map's own routing panel, so the
     * two panels do not overlap.
     */
    private void showLoadingState() {
        showOnlyViews(bottomRoutingPanel);
        ((MainActivity2) getActivity()).getFloatMapFragment().getRoutingPanel().close();
    }

    /**
     * Overlays the mode list on whatever the current state showed by adding it to the recorded
     * extra views. The rows animate in from the last child to the first.
     */
    private void showRoutingTypeSelection() {
        ArrayList<View> extraViews = getExtraManagedViews();
        extraViews.add(routingTypeContainer);
        extraViews.add(touchArea);
        showOnlyViews(extraViews.toArray(new View[extraViews.size()]));
        int lastChildIndex = routingTypeContainer.getChildCount() - 1;
        View v;
        TextView tv;
        ImageView iv;
        for (int i = lastChildIndex; i > -1; i--) {
            v = routingTypeContainer.getChildAt(i);
            tv = v.findViewById(R.id.tv);
            iv = v.findViewById(R.id.iv);
            // Delays grow from the last row: with three rows, row 2 gets icon 0 ms and text 40 ms,
            // and row 0 gets icon 100 ms and text 120 ms.
            new AnimationHelper(getContext(), iv, R.anim.expand_bottom, 50, (lastChildIndex - i) * 50).startAnimation();
            new AnimationHelper(getContext(), tv, R.anim.expand_left, 100, (lastChildIndex - i + 1) * 40).startAnimation();
        }
    }

    private void showSearchState() {
        showOnlyViews(searchContainer);
    }

    /**
     * Shows the search bar, the panel and the background. The panel and mode button animate in
     * only when they are not already shown.
     */
    private void showDefaultState() {
        if (!bottomRoutingPanel.isShown())
            new AnimationHelper(getContext(), bottomRoutingPanel, R.anim.down_to_100, 300, 0).startAnimation();

        if (!routingTypeButton.isShown())
            new AnimationHelper(getContext(), routingTypeButton, R.anim.routing_main_items, 350, 300).startAnimation();

        showOnlyViews(searchContainer, bottomRoutingPanel, backgroundView);
    }

    /**
     * Drives the sheet from drags on the header and arrows. Down records the start and disables
     * the panel's buttons so a drag cannot click them. Move resizes the sheet to no less than
     * minSheetHeight. Up either snaps it to a state or treats the touch as a tap.
     */
    private void onSheetTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sheetDragged = false;

            touchStartY = event.getY();
            touchStartHeight = getSheetHeight();

            draggedUp = false;
            draggedDown = false;

            routingTypeButton.setClickable(false);
            navigateText.setClickable(false);
            swapButton.setClickable(false);
            settingButton.setClickable(false);
            fromText.setClickable(false);
            toText.setClickable(false);
            routingRightButton.setClickable(false);
            routingLeftButton.setClickable(false);
            sheetInteractive = false;

            // The result list is made visible at touch start, so it is there as the sheet grows.
            // onSheetCollapsed hides it again.
            routingResultLayout.setVisibility(View.VISIBLE);
        }
        //If we're already dragging
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            sheetDragged = true;
            float y = event.getY();
            float dy = touchStartY - y;
            // Positive dy means the finger moved up, which grows the sheet by the same number of
            // pixels.
            int newHeight = (int) (bottomRoutingPanel.getLayoutParams().height + dy);

            //If we've reached the minimum height
            if (newHeight < minSheetHeight) {
                bottomRoutingPanel.getLayoutParams().
                        height = minSheetHeight;
                bottomRoutingPanel.requestLayout();
                // At the floor the progress is set to 0 directly, so the header shows its
                // collapsed look.
                updateSheetProgress(0);
            }
            //If we haven't reached the minimum height
            else {
                bottomRoutingPanel.getLayoutParams().height = newHeight;
                bottomRoutingPanel.requestLayout();
                updateSheetProgress(-1);
            }

            //Tracking the Scrolling Direction
            if (dy < 0) {
                draggedDown = true;
                draggedUp = false;
            } else if (dy > 0) {
                draggedDown = false;
                draggedUp = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The snap rules: below Min snaps to Min. Above the middle height, up goes to Max,
            // down to Med, and no direction goes to the nearer of the two. Between Min and the
            // middle, up goes to Med and down to Min.
            if (Math.abs(touchStartHeight - getSheetHeight()) > touchSlop) {

                if (!sheetDragged)
                    v.performClick();
                else
                    //If we're below the minimum subHeight
                    if (getSheetHeight() < getMinSheetHeight())
                        animateSheetTo(getSheetHeight(), getMinSheetHeight(), SheetState.Min);

                        //If we're above the minimum subHeight
                    else if (getSheetHeight() > getMidSheetHeight()) {
                        //If the user is dragging up
                        if (draggedUp) {
                            animateSheetTo(getSheetHeight(), getMaxSheetHeight(), SheetState.Max);
                        }
                        //If the user is dragging down
                        else if (draggedDown) {
                            animateSheetToAndFit(getSheetHeight(), getMidSheetHeight(), SheetState.Med, true);
                        }
                        //If the user is just pulling it up or down
                        else {
                            // With a 2000 px screen the middle is 1000 and this midpoint is 1500,
                            // so a release at 1600 without a direction opens to Max.
                            int sheetMedium = (getMaxSheetHeight() + getMidSheetHeight()) / 2;
                            if (getSheetHeight() > sheetMedium)
                                animateSheetTo(getSheetHeight(), getMaxSheetHeight(), SheetState.Max);
                            else
                                animateSheetToAndFit(getSheetHeight(), getMidSheetHeight(), SheetState.Med, true);
                        }
                    } else {
                        //If the user is dragging up
                        if (draggedUp)
                            animateSheetTo(getSheetHeight(), getMidSheetHeight(), SheetState.Med);
                            //If the user is dragging down
                        else if (draggedDown)
                            animateSheetToAndFit(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
                            //If the user is just pulling it up or down
                        else {
                            // For example, with a 500 px minimum and a 1000 px middle, this
                            // midpoint is 750. A release at 700 collapses to Min.
                            int sheetMedium = (getMidSheetHeight() + getMinSheetHeight()) / 2;
                            if (getSheetHeight() > sheetMedium) {
                                animateSheetTo(getSheetHeight(), getMidSheetHeight(), SheetState.Med);
                            } else
                                animateSheetToAndFit(getSheetHeight(), getMinSheetHeight(), SheetState.Min, true);
                        }
                    }
            } else {
                // A tap puts the height back to the exact value for the current state, undoing the
                // few pixels moved, and then clicks the touched view. That is how the header click
                // cycle and the arrow clicks run.
                switch (sheetState) {
                    case Min:
                        bottomRoutingPanel.getLayoutParams().height = getMinSheetHeight();
                        bottomRoutingPanel.requestLayout();
                        break;
                    case Med:
                        bottomRoutingPanel.getLayoutParams().height = getMidSheetHeight();
                        bottomRoutingPanel.requestLayout();
                        break;
                    case Max:
                        bottomRoutingPanel.getLayoutParams().height = getMaxSheetHeight();
                        bottomRoutingPanel.requestLayout();
                        break;
                }
                v.performClick();
            }

            // The buttons are enabled again on every release, and the result rows start accepting
            // taps.
            routingTypeButton.setClickable(true);
            navigateText.setClickable(true);
            swapButton.setClickable(true);
            settingButton.setClickable(true);
            fromText.setClickable(true);
            toText.setClickable(true);
            routingRightButton.setClickable(true);
            routingLeftButton.setClickable(true);
            sheetInteractive = true;
        }
    }

    /**
     * Animates the sheet height linearly over 300 ms. sheetState is set at the start, so taps
     * during the animation already see the target state. For example, from 400 to 1000, halfway
     * gives 700. The last frame sets the exact target to avoid a rounding gap.
     */
    private void animateSheetTo(final int from, final int to, final SheetState nextSheetState) {
        if (bottomRoutingPanel.getAnimation() != null) {
            bottomRoutingPanel.getAnimation().cancel();
        }

        bottomRoutingPanel.clearAnimation();

        sheetState = nextSheetState;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                bottomRoutingPanel.getLayoutParams().height = (interpolatedTime == 1) ? to : from
                        + (int) ((to - from) * interpolatedTime);

                bottomRoutingPanel.requestLayout();
                updateSheetProgress(-1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end callbacks finish the state. Med always fits the map to the route here.
                switch (nextSheetState) {
                    case Min:
                        onSheetCollapsed();
                        break;
                    case Med:
                        onSheetHalfExpanded(true);
                        break;
                    case Max:
                        onSheetExpanded();
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //Set the animation's parameters
        animation.setDuration(300);

        bottomRoutingPanel.startAnimation(animation);
    }

    /**
     * Same animation counted down from the start height. For example, from 1000 to 400, a quarter
     * of the way gives 850. fit is passed to the Med callback, so a step tap can open to Med
     * without moving the map.
     */
    private void animateSheetToAndFit(final int from, final int to, final SheetState nextSheetState, final boolean fit) {
        if (bottomRoutingPanel.getAnimation() != null) {
            bottomRoutingPanel.getAnimation().cancel();
        }

        bottomRoutingPanel.clearAnimation();

        sheetState = nextSheetState;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                bottomRoutingPanel.getLayoutParams().height = (interpolatedTime == 1) ? to : from
                        - (int) ((from - to) * interpolatedTime);

                bottomRoutingPanel.requestLayout();
                updateSheetProgress(-1);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (nextSheetState) {
                    case Min:
                        onSheetCollapsed();
                        break;
                    case Med:
                        onSheetHalfExpanded(fit);
                        break;
                    case Max:
                        onSheetExpanded();
                        break;
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //Set the animation's parameters
        animation.setDuration(300);

        bottomRoutingPanel.startAnimation(animation);
    }

    /**
     * At full height the header is in its open look. lastCenterPos is cleared so the next step tap
     * recenters even on the same spot.
     */
    private void onSheetExpanded() {
        updateSheetProgress(100);
        lastCenterPos = null;
    }

    private void onSheetHalfExpanded(boolean fit) {
        updateSheetProgress(100);
        if (fit)
            fitMapToRoute();
    }

    /**
     * When collapsed, the result list is hidden and its scroll reset to the top. The panel gets
     * new bottom-aligned, wrap-content layout params, and the map is fitted around the route.
     */
    private void onSheetCollapsed() {
        updateSheetProgress(0);
        routingResultLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomRoutingPanel.setLayoutParams(params);
        fitMapToRoute();
        routingResultScroll.fullScroll(ScrollView.FOCUS_UP);

        lastCenterPos = null;
    }

    /**
     * Fades the header between its collapsed and open looks. percent -1 means it is computed from
     * the height as (height - min) / (mid - min) * 100. For example, with min 500, mid 1000 and
     * height 750, that gives 50. Values above 100 are capped, and a negative value skips every
     * update.
     */
    private void updateSheetProgress(int percent) {
        if (percent == -1) {
            percent = (int) ((((float) (getSheetHeight() - getMinSheetHeight()) / (getMidSheetHeight() - getMinSheetHeight())) * 100));
        }

        percent = percent > 100 ? 100 : percent;

        if (percent >= 0 && percent <= 100) {
            // pr runs from 100 when collapsed to 0 at the middle height, and each interpolate and
            // interpolateColor call receives pr, so every value tracks the sheet position.
            int pr = 100 - percent;
            // The mode button shows only in the first 10 percent of opening, pr 90 and above, and
            // so does the navigate button when a route can be navigated.
            if (pr < 90)
                routingTypeButton.setVisibility(View.GONE);
            else
                routingTypeButton.setVisibility(View.VISIBLE);

            if (isRouteAvailable()) {
                if (pr >= 90) {
                    navigateText.setVisibility(View.VISIBLE);
                    updateNavigateAlpha();
                } else
                    navigateText.setVisibility(View.GONE);
            } else
                navigateText.setVisibility(View.GONE);

            if (pr < 50)
                routingStatusIcon.setImageDrawable(getResources().getDrawable(routingTypeIcon));
            else
                routingStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_routing_result_list_white_24dp));

            shadowView.getLayoutParams().height = ViewUtils.interpolate(0, maxShadowHeight, pr);
            shadowView.requestLayout();

            // Scale goes from 1 at pr 100 to 0 at pr 90. For example, pr 95 gives 0.5. Outside
            // that band the last applied scale is kept.
            float opacity = pr / 10.0f - 9;
            if (opacity >= 0 && opacity <= 1.0f) {
                routingTypeButton.setScaleX(opacity);
                routingTypeButton.setScaleY(opacity);
                navigateText.setScaleX(opacity);
                navigateText.setScaleY(opacity);
            }

            // Alpha is |pr/50 - 1|. It is 1 when collapsed, 0 at pr 50 and 1 again at the middle,
            // so the icon swap at pr 50 happens while the icon is invisible.
            opacity = pr / 50.0f - 1.0f;
            routingStatusIcon.setAlpha(Math.abs(opacity));

            routingStatusLayout.setBackgroundColor(ViewUtils.interpolateColor(getContext(), R.color.theme_color, R.color.white, pr));
            routingStatusTypeText.setTextColor(ViewUtils.interpolateColor(getContext(), R.color.theme_color_trans_2, R.color.white, pr));
            routingStatusText.setTextColor(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.black, pr));
            routingDistanceText.setTextColor(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.black, pr));
            routingStatusIcon.getDrawable().mutate().setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.black, pr), PorterDuff.Mode.SRC_ATOP);

            ViewGroup.LayoutParams params = routingRightButton.getLayoutParams();
            params.width = ViewUtils.interpolate(buttonMinWidth, routingRightMaxWidth, pr);
            routingRightContainer.requestLayout();

            params = routingLeftButton.getLayoutParams();
            params.width = ViewUtils.interpolate(buttonMinWidth, routingLeftMaxWidth, pr);
            routingLeftButton.setPadding(ViewUtils.interpolate(0, routingLeftPaddingMax, pr), 0, 0, 0);

            bottomBaseLayout.setPadding(0, ViewUtils.interpolate(0, bottomPaddingMax, pr), 0, 0);
            bottomDetailLayout.setPadding(0, 0, 0, ViewUtils.interpolate(-detailPaddingMax, 0, pr));

            // With several routes the arrow tints depend on whether the first, last or a middle
            // route is selected. With one route the arrows are hidden and only the icon padding
            // changes.
            if (routeResult.getRouteInstructions().size() > 1) {
                if (selectedRouteIndex == 0) {
                    routingRightButton.setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.theme_color, R.color.white, pr), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, pr), PorterDuff.Mode.SRC_ATOP);
                } else if (selectedRouteIndex == routeResult.getRouteInstructions().size() - 1) {
                    routingRightButton.setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, pr), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.theme_color, R.color.white, pr), PorterDuff.Mode.SRC_ATOP);
                } else {
                    routingRightButton.setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, pr), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, pr), PorterDuff.Mode.SRC_ATOP);
                }
            } else
                routingStatusIcon.setPadding(0, 0, ViewUtils.interpolate(iconPaddingMin, iconPaddingMax, pr), 0);
        }
    }

    private int getSheetHeight() {
        return bottomRoutingPanel.getLayoutParams().height;
    }

    private int getMinSheetHeight() {
        return minSheetHeight;
    }

    /**
     * Half the screen height in pixels from the display metrics read at view creation.
     */
    private int getMidSheetHeight() {
        return displayMetrics.heightPixels / 2;
    }

    private int getMaxSheetHeight() {
        return displayMetrics.heightPixels;
    }

    /**
     * Plays the rows' hide animations from the first row to the last. The text waits i*40 ms and
     * the icon (i+1)*50 ms, so with four rows the last text starts at 120 ms.
     */
    private void collapseRoutingTypes() {
        int collapseDuration = 100;
        int collapseDelay = 40;
        int count = routingTypeContainer.getChildCount();
        View v;
        TextView tv;
        ImageView iv;
        for (int i = 0; i < count; i++) {
            v = routingTypeContainer.getChildAt(i);
            tv = v.findViewById(R.id.tv);
            iv = v.findViewById(R.id.iv);
            new AnimationHelper(getContext(), tv, R.anim.collapse_left, collapseDuration, i * collapseDelay).startAnimation();
            new AnimationHelper(getContext(), iv, R.anim.collapse_bottom, collapseDuration / 2, (i + 1) * 50).startAnimation();
        }

    }

    /**
     * Builds one row for each routing option and marks the saved mode as current. The saved name
     * must be a RoutingMode constant, because valueOf is used on it.
     */
    private void populateRoutingTypes() {
        routingTypes = RoutingHelper.createRoutingOptions(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 40));

        routingType = RoutingHelper.RoutingMode.valueOf(getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", "ROUTING_TYPE_CAR"));

        for (final RoutingOption routingTypeItem : routingTypes) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_type_item, null);

            v.setTag(routingTypeItem);
            TextView tv = v.findViewById(R.id.tv);
            tv.setText(routingTypeItem.getLabelRes());
            tv.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            tv.setTextColor(getResources().getColor(routingTypeItem.getColorRes()));
            ImageView iv = v.findViewById(R.id.iv);
            iv.setImageResource(routingTypeItem.getIconSmallRes());
            iv.setColorFilter(getResources().getColor(routingTypeItem.getColorRes()), PorterDuff.Mode.SRC_ATOP);
            // A row tap makes its mode current and saves it. It shows or hides the settings button
            // depending on whether the mode has option texts, collapses the list, and after the
            // delay either routes again or restores the earlier state.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof RoutingOption) {

                        final RoutingOption item = (RoutingOption) v.getTag();

                        routingTypeButton.setImageResource(item.getIconLargeRes());
                        routingTypeButton.setColorFilter(getResources().getColor(item.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                        routingType = item.getMode();
                        getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("routing_type_2", routingType.name()).apply();
                        routingStatusTypeText.setText(getResources().getString(item.getLabelRes()));

                        routingTypeIcon = item.getIconLargeRes();
                        routingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

                        if (getResources().obtainTypedArray(item.getOptionTextsRes()).length() == 0) {
                            if (settingButton.isShown()) {
                                new AnimationHelper(getContext(), settingButton, R.anim.fade_out, 150, 0).startAnimation();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        settingButton.setVisibility(View.GONE);
                                    }
                                }, 200);
                            }
                        } else if (!settingButton.isShown()) {
                            settingButton.setVisibility(View.VISIBLE);
                            new AnimationHelper(getContext(), settingButton, R.anim.fade_in, 150, 0).startAnimation();
                        }

                        collapseRoutingTypes();

                        final int animDelay = routingTypeContainer.getChildCount() + 100 + 200;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With no active field a route was already requested, so the new
                                // mode gets its own request. Otherwise the previous screen comes
                                // back unless a request is loading.
                                if (activeField == ActiveField.None)
                                    startRouting();
                                else if (routingState != RoutingState.Loading)
                                    restoreRoutingState();
                            }
                        }, animDelay);

                        updateSettingsSummary(getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
                    }
                }
            });

            routingTypeContainer.addView(v, params);

            // The saved mode's row applies the same button icon, label and summary without
            // animations, so the screen opens already showing the current mode.
            if (routingTypeItem.getMode() == routingType) {
                updateSettingsSummary(getResources().obtainTypedArray(routingTypeItem.getOptionTextsRes()), getResources().obtainTypedArray(routingTypeItem.getOptionDefaultsRes()), getResources().getBoolean(routingTypeItem.getSelectionModeRes()));
                routingTypeButton.setImageResource(routingTypeItem.getIconLargeRes());
                routingTypeButton.setColorFilter(getResources().getColor(routingTypeItem.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                if (getResources().obtainTypedArray(routingTypeItem.getOptionDefaultsRes()).length() == 0)
                    settingButton.setVisibility(View.GONE);
                routingStatusTypeText.setText(getResources().getString(routingTypeItem.getLabelRes()));
                routingTypeIcon = routingTypeItem.getIconLargeRes();
                routingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }

        }
    }

    /**
     * Offline variant. Each option whose isShowOptions is true and whose car or bus plugin is
     * active is drawn in color with an offline suffix and made the current mode. Others are drawn
     * gray. When several qualify, the last one processed is current, and each applies its summary
     * in turn.
     */
    private void populateRoutingTypesWithAvailability() {
        routingTypes = RoutingHelper.createRoutingOptions(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ViewUtils.dpToPx(getContext(), 40));

        routingType = RoutingHelper.RoutingMode.ROUTING_TYPE_BUS;
        for (RoutingOption routingTypeItem : routingTypes) {
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_type_item, null);
            v.setTag(routingTypeItem);
            TextView tv = v.findViewById(R.id.tv);
            tv.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            ImageView iv = v.findViewById(R.id.iv);
            iv.setImageResource(routingTypeItem.getIconSmallRes());

            // Only car and bus map to a plugin tag. Other modes pass null as the tag.
            if (routingTypeItem.isShowOptions() && PluginManager.isPluginActive(getContext(),
                    routingTypeItem.getMode().name().equals("ROUTING_TYPE_CAR") ? PluginManager.CAR_TAG
                            : routingTypeItem.getMode().name().equals("ROUTING_TYPE_BUS") ? PluginManager.BUS_TAG : null)) {
                routingType = routingTypeItem.getMode();
                tv.setTextColor(getResources().getColor(routingTypeItem.getColorRes()));
                iv.setColorFilter(getResources().getColor(routingTypeItem.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                tv.setText(getResources().getString(routingTypeItem.getLabelRes()) + " (آفلاین)");
            } else {
                tv.setTextColor(getResources().getColor(R.color.gray));
                iv.setColorFilter(getResources().getColor(R.color.gray));
                tv.setText(routingTypeItem.getLabelRes());
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is accepted when the option's isShowOptions is true, and then runs the
                    // same selection steps as online with the offline summary. Otherwise a server
                    // access error toast is shown.
                    if (v.getTag() != null && v.getTag() instanceof RoutingOption) {
                        final RoutingOption item = (RoutingOption) v.getTag();
                        if (item.isShowOptions()) {
                            routingTypeButton.setImageResource(item.getIconLargeRes());
                            routingTypeButton.setColorFilter(getResources().getColor(item.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                            routingType = item.getMode();
                            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("routing_type_2", routingType.name()).apply();
                            routingStatusTypeText.setText(getResources().getString(item.getLabelRes()));

                            routingTypeIcon = item.getIconLargeRes();
                            routingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

                            if (getResources().obtainTypedArray(item.getOptionTextsRes()).length() == 0) {
                                if (settingButton.isShown()) {
                                    new AnimationHelper(getContext(), settingButton, R.anim.fade_out, 150, 0).startAnimation();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            settingButton.setVisibility(View.GONE);
                                        }
                                    }, 200);
                                }
                            } else if (!settingButton.isShown()) {
                                settingButton.setVisibility(View.VISIBLE);
                                new AnimationHelper(getContext(), settingButton, R.anim.fade_in, 150, 0).startAnimation();
                            }

                            collapseRoutingTypes();

                            final int animDelay = routingTypeContainer.getChildCount() + 100 + 200;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activeField == ActiveField.None)
                                        startRouting();
                                    else if (routingState != RoutingState.Loading)
                                        restoreRoutingState();
                                }
                            }, animDelay);

                            updateOfflineSettingsSummary(getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
                        } else {
                            Toast.makeText(getActivity(), R.string.server_access_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            routingTypeContainer.addView(v, params);

            if (routingTypeItem.getMode() == routingType) {
                updateOfflineSettingsSummary(getResources().obtainTypedArray(routingTypeItem.getOptionTextsRes()), getResources().obtainTypedArray(routingTypeItem.getOptionDefaultsRes()), getResources().getBoolean(routingTypeItem.getSelectionModeRes()));
                routingTypeButton.setImageResource(routingTypeItem.getIconLargeRes());
                routingTypeButton.setColorFilter(getResources().getColor(routingTypeItem.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                if (getResources().obtainTypedArray(routingTypeItem.getOptionDefaultsRes()).length() == 0)
                    settingButton.setVisibility(View.GONE);
                routingStatusTypeText.setText(getResources().getString(routingTypeItem.getLabelRes()));
                routingTypeIcon = routingTypeItem.getIconLargeRes();
                routingStatusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }

        }


    }

    /**
     * Goes back to the stored previous state, or to Default when none is stored.
     */
    private void restoreRoutingState() {
        if (previousRoutingState != null) {
            setRoutingState(previousRoutingState);
        } else
            setRoutingState(RoutingState.Default);
    }

    /**
     * Dialog of options for the current mode. Every toggle is written to the ROUTING preferences
     * at once, so Cancel does not undo changes. Accept, shown only when no field is active, also
     * routes again, while Cancel, shown otherwise, only refreshes the summary.
     */
    private void showRoutingSettingsDialog() {

        final Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_routing_settings);

        TextView titleTV = dialog.findViewById(R.id.tvTitle);
        TextView cancelTV = dialog.findViewById(R.id.tvCancel);
        TextView acceptTV = dialog.findViewById(R.id.tvAccept);

        LinearLayout settingLayout = dialog.findViewById(R.id.llSetting);

        if (activeField != ActiveField.None)
            acceptTV.setVisibility(View.GONE);
        else
            cancelTV.setVisibility(View.GONE);

        titleTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        acceptTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        cancelTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        // Only the option matching routingType fills the title and the option rows.
        for (RoutingOption item : routingTypes) {
            if (item.getMode() == routingType) {
                titleTV.setText(getResources().getString(item.getLabelRes()));
                titleTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.getIconLargeRes()), null);
                titleTV.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(item.getColorRes()), PorterDuff.Mode.SRC_ATOP);
                titleTV.setTextColor(getResources().getColor(item.getColorRes()));

                populateSettingOptions(settingLayout, getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
            }
        }

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                for (RoutingOption item : routingTypes) {
                    if (item.getMode() == routingType) {
                        updateSettingsSummary(getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
                    }
                }
            }
        });

        acceptTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                for (RoutingOption item : routingTypes) {
                    if (item.getMode() == routingType) {
                        updateSettingsSummary(getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
                    }
                }

                startRouting();
            }
        });

        dialog.show();
    }

    /**
     * Adds one checkbox or radio row for each option label and checks it from the ROUTING
     * preferences, keyed by toKey of the label with the array default as fallback. An empty option
     * list hides the settings button instead.
     */
    private void populateSettingOptions(final LinearLayout linearLayout, TypedArray settings, TypedArray defValues, boolean isCheckBox) {
        linearLayout.removeAllViews();

        if (settings.length() == 0)
            settingButton.setVisibility(View.GONE);
        else {
            for (int i = 0; i < settings.length(); i++) {
                final String item = settings.getString(i);

                if (isCheckBox) {
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_setting_check_box_item, linearLayout, false);
                    TextView tv = v.findViewById(R.id.tv);
                    tv.setText(item);
                    tv.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                    final CheckBox checkBox = v.findViewById(R.id.chk);
                    checkBox.setChecked(getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(item), defValues.getBoolean(i, false)));
                    // A tap on the row flips the box and saves it. A tap on the box itself has
                    // already flipped it, so its listener only saves.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkBox.setChecked(!checkBox.isChecked());
                            getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.toKey(item), checkBox.isChecked()).apply();
                        }
                    });

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.toKey(item), checkBox.isChecked()).apply();
                        }
                    });

                    linearLayout.addView(v);
                } else {
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_routing_setting_radio_button_item, linearLayout, false);
                    TextView tv = v.findViewById(R.id.tv);
                    tv.setText(item);
                    tv.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                    final RadioButton radioButton = v.findViewById(R.id.chk);
                    radioButton.setChecked(getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(item), defValues.getBoolean(i, false)));
                    radioButton.setTag(item);
                    // Radio rows clear and save false for every other row first, then check and
                    // save this one, so at most one option stays true.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            uncheckOtherRadios(linearLayout, radioButton);
                            radioButton.setChecked(true);
                            getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.toKey(item), radioButton.isChecked()).apply();
                        }
                    });


                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            uncheckOtherRadios(linearLayout, view);
                            getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                                    .putBoolean(StringUtils.toKey(item), radioButton.isChecked()).apply();
                        }
                    });

                    linearLayout.addView(v);
                }
            }
        }
    }

    /**
     * Expects each row to be a LinearLayout with its radio at child index 1, as in the radio item
     * layout. Rows whose radio tag differs from the tapped one are unchecked and saved as false.
     * Any exception is printed and ignored.
     */
    private void uncheckOtherRadios(LinearLayout linearLayout, View checkedRadio) {
        try {
            View tmp;
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                tmp = linearLayout.getChildAt(i);
                if (tmp instanceof LinearLayout) {
                    tmp = ((LinearLayout) tmp).getChildAt(1);
                    if (tmp instanceof RadioButton && tmp.getTag() != checkedRadio.getTag()) {
                        ((RadioButton) tmp).setChecked(false);
                        getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit()
                                .putBoolean(StringUtils.toKey((String) tmp.getTag()), false).apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the enabled options below the fields and sizes the sheet for them. Enabled labels are
     * joined with a comma and a space, and the last two characters are removed. For example, A and
     * B give "A، B". A non-empty list raises minSheetHeight to 220dp.
     */
    private void updateSettingsSummary(TypedArray settings, TypedArray defValues, boolean isCheckBox) {
        settingDetailText.setVisibility(View.GONE);
        minSheetHeight = ViewUtils.dpToPx(getContext(), 188);
        String settingText = "";
        if (settings.length() > 0) {
            for (int i = 0; i < settings.length(); i++) {
                final String item = settings.getString(i);
                if (isCheckBox && getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(item), defValues.getBoolean(i, false)))
                    settingText += item + "، ";
                else if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(item), defValues.getBoolean(i, false)))
                    settingText += item + "، ";
            }


            if (settingText.length() > 0) {
                settingDetailText.setVisibility(View.VISIBLE);
                minSheetHeight = ViewUtils.dpToPx(getContext(), 220);
                settingDetailText.setText(settingText.substring(0, settingText.length() - 2));
            }
        }

        // The sheet height changes here only in the result and error states, because other states
        // set the height themselves.
        if (routingState == RoutingState.RoutingResult || routingState == RoutingState.RoutingError) {
            bottomRoutingPanel.getLayoutParams().height = minSheetHeight;
            bottomRoutingPanel.requestLayout();
        }
    }

    /**
     * Offline summary. For checkbox options a label is listed when its stored value differs from
     * its default or is true. The offline prefix keeps the text non-empty, so a mode with options
     * always shows the line at 220dp, and a mode without options shows the fixed offline text.
     */
    private void updateOfflineSettingsSummary(TypedArray settings, TypedArray defValues, boolean isCheckBox) {
        settingDetailText.setVisibility(View.GONE);
        minSheetHeight = ViewUtils.dpToPx(getContext(), 188);
        String settingText = "";
        if (settings.length() > 0) {
            for (int i = 0; i < settings.length(); i++) {
                final String item = settings.getString(i);
                if (isCheckBox && getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(item), defValues.getBoolean(i, false)) != defValues.getBoolean(i, false))
                    settingText += item + "، ";
                else if (getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(item), defValues.getBoolean(i, false)))
                    settingText += item + "، ";
            }

            // the trailing separator is only present when options were listed
            settingText = "آفلاین" + (settingText.length() > 0 ? ": " + settingText.substring(0, settingText.length() - 2) : "");

            if (settingText.length() > 0) {
                settingDetailText.setVisibility(View.VISIBLE);
                minSheetHeight = ViewUtils.dpToPx(getContext(), 220);
                settingDetailText.setText(settingText);
            }
        } else {
            settingDetailText.setVisibility(View.VISIBLE);
            minSheetHeight = ViewUtils.dpToPx(getContext(), 220);
            settingDetailText.setText("Offline");
        }

        if (routingState == RoutingState.RoutingResult || routingState == RoutingState.RoutingError) {
            bottomRoutingPanel.getLayoutParams().height = minSheetHeight;
            bottomRoutingPanel.requestLayout();
        }
    }

    /**
     * Refreshes current-location endpoints, clears the active field and checks both endpoints. It
     * then draws the markers and requests routes, collapsing the visible header or retry row first
     * so the request starts after the animation. The summary is refreshed for the current mode
     * even when the checks fail.
     */
    private void startRouting() {
        refreshYourLocationFieldsIfNeeded();

        setActiveField(ActiveField.None);
        final MapPos from = (MapPos) fromText.getTag();
        final MapPos to = (MapPos) toText.getTag();

        if (from == null)
            Toast.makeText(getActivity(), "مبدا را انتخاب نکرده اید", Toast.LENGTH_SHORT).show();
        else if (to == null)
            Toast.makeText(getActivity(), "مقصد را انتخاب نکرده اید", Toast.LENGTH_SHORT).show();
        else {
            // Exact coordinate equality, the same test applyLocation uses, so two distinct but
            // very close points are still routed.
            if (from.getX() == to.getX() && from.getY() == to.getY())
                Toast.makeText(getActivity(), "مبدا و مقصد نمیتواند یکی باشد", Toast.LENGTH_SHORT).show();
            else {
                showEndpointMarkers(from, to);
                routingResultLayout.setVisibility(View.GONE);

                if (routingState == RoutingState.RoutingError) {
                    ViewUtils.collapse(reRoutingLayout, animDuration, new Runnable() {
                        @Override
                        public void run() {
                            fetchRoute(from, to);
                        }
                    });
                } else if (routingState == RoutingState.RoutingResult) {
                    ViewUtils.collapse(headerLayout, animDuration, new Runnable() {
                        @Override
                        public void run() {
                            fetchRoute(from, to);
                        }
                    });
                } else if (routingState == RoutingState.SelectRoutingType && reRoutingLayout.isShown()) {
                    ViewUtils.collapse(reRoutingLayout, animDuration, new Runnable() {
                        @Override
                        public void run() {
                            fetchRoute(from, to);
                        }
                    });
                } else if (routingState == RoutingState.SelectRoutingType && headerLayout.isShown()) {
                    ViewUtils.collapse(headerLayout, animDuration, new Runnable() {
                        @Override
                        public void run() {
                            fetchRoute(from, to);
                        }
                    });
                } else
                    fetchRoute(from, to);
            }
        }

        if (routingTypes != null) {
            for (RoutingOption item : routingTypes)
                if (item != null && item.getMode() == routingType) {
                    if (AppUtils.isPingOnline(getContext()))
                        updateSettingsSummary(getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
                    else
                        updateOfflineSettingsSummary(getResources().obtainTypedArray(item.getOptionTextsRes()), getResources().obtainTypedArray(item.getOptionDefaultsRes()), getResources().getBoolean(item.getSelectionModeRes()));
                }
        }
    }

    /**
     * A field showing the current-location label gets the latest device position as its tag, so a
     * route requested later starts from where the device is now. When no position is known, the
     * older tag is kept.
     */
    private void refreshYourLocationFieldsIfNeeded() {
        if (fromText.getText().equals(getString(R.string.your_location))) {
            setCurrentLocationTag(fromText);
        }

        if (toText.getText().equals(getString(R.string.your_location))) {
            setCurrentLocationTag(toText);
        }
    }

    private void setCurrentLocationTag(TextView textView) {
        MapPos currentLocationPos = ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition();
        if (currentLocationPos != null)
            textView.setTag(currentLocationPos);
    }

    /**
     * Enters Loading, removes the old route line and shows a loading dialog. Touching outside does
     * not close it, but back or the cancel text does, which marks the request cancelled and
     * switches to the error state. Online requests go to the server. Offline ones need an active
     * plugin for car or bus, and every other case fails at once.
     */
    private void fetchRoute(final MapPos from, final MapPos to) {

        setRoutingState(RoutingState.Loading);

        if (routeLayer != null)
            ((MainActivity2) getActivity()).getMapView().getLayers().remove(routeLayer);

        final Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_routing_loading);
        TextView titleTV = dialog.findViewById(R.id.tvTitle);
        titleTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        TextView cancelTV = dialog.findViewById(R.id.tvCancel);
        cancelTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                routingCancelled = true;
                reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
                reRoutingText.setText(getResources().getString(R.string.routing_get_data_refresh));
                setRoutingState(RoutingState.RoutingError);
            }
        });

        // The flag is cleared before the dialog shows, so a cancel from an earlier request cannot
        // drop this result.
        routingCancelled = false;

        dialog.show();

        if (AppUtils.isPingOnline(getContext())) {
            fetchRouteFromServer(from, to, dialog);
        } else {
            if (routingType == RoutingHelper.RoutingMode.ROUTING_TYPE_CAR) {
                if (PluginManager.isPluginActive(getContext(), PluginManager.CAR_TAG))
                    fetchRouteInBackground(from, to, dialog);
                else
                    onRouteRequestFailed(dialog);
            } else if (routingType == RoutingHelper.RoutingMode.ROUTING_TYPE_BUS) {
                if (PluginManager.isPluginActive(getContext(), PluginManager.BUS_TAG))
                    fetchRouteInBackground(from, to, dialog);
                else
                    onRouteRequestFailed(dialog);
            } else {
                onRouteRequestFailed(dialog);
            }
        }
    }

    /**
     * Shows the no-internet dialog, closes the loading dialog and puts the access error on the
     * retry row.
     */
    private void onRouteRequestFailed(Dialog dialog) {
        AppUtils.showNoInternetDialog(getActivity());
        dialog.dismiss();
        reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_cancel));
        reRoutingText.setText(R.string.server_access_error);
        setRoutingState(RoutingState.RoutingError);
    }

    /**
     * Computes the route on a new thread so the router does not block the UI. Results return to
     * the UI thread and are dropped when cancelled or when the activity is no longer ready.
     */
    private void fetchRouteInBackground(final MapPos from, final MapPos to, final Dialog dialog) {
        Thread offlineRoute = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject offlineRouteJsonObject = null;
                MapPos start = null;
                MapPos end = null;
                if (routingType.equals(RoutingHelper.RoutingMode.ROUTING_TYPE_BUS)) {
                    // The bus router takes latitude and longitude, so the map points are converted
                    // to WGS84 and passed as y, x pairs.
                    start = MapView.PROJECTION.toWgs84(from);
                    end = MapView.PROJECTION.toWgs84(to);
                } else if (routingType.equals(RoutingHelper.RoutingMode.ROUTING_TYPE_CAR)) {
                    start = from;
                    end = to;
                }

                if (start != null && end != null) {
                    try {
                        String strOfflineRoute = "";
                        if (routingType.equals(RoutingHelper.RoutingMode.ROUTING_TYPE_BUS)) {
                            BusRouter offlineBusRouter = new BusRouter(getActivity());
                            ArrayList offlineRoutes = offlineBusRouter.findRoutes(start.getY(), start.getX(), end.getY(), end.getX());
                            // The router output is wrapped as {"res":{"data":...,"error":0}}, the
                            // same "res" name that buildRouteParams sends as resName, so
                            // parseRouteResponse reads offline and online results the same way.
                            strOfflineRoute = "{\"res\":{\"data\":" + new ObjectMapper().writeValueAsString(offlineRoutes) + " , \"error\":0}}";
                            offlineRouteJsonObject = new JSONObject(strOfflineRoute);
                        } else if (routingType.equals(RoutingHelper.RoutingMode.ROUTING_TYPE_CAR))
                            ;

                        // The raw route JSON is stored under LAST_ROUTES_JSON, the same key the
                        // server path writes.
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                        editor.putString("LAST_ROUTES_JSON", strOfflineRoute);
                        editor.apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (isActivityReady()) {
                        final JSONObject finalOfflineRouteJsonObject = offlineRouteJsonObject;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                                if (routingCancelled)
                                    return;
                                else {
                                    dialog.dismiss();

                                    routeResult = RoutingHelper.parseRouteResponse(getActivity(), finalOfflineRouteJsonObject, routingType);

                                    selectedRouteIndex = 0;
                                    // An unusable parse result shows the data error on the retry
                                    // row instead of a route.
                                    if (routeResult != null && routeResult.getRouteInstructions() != null) {
                                        updateRouteSelectionButtons();
                                        setRoutingState(RoutingState.RoutingResult);
                                        showRouteOnMap(true);
                                    } else if (!routingCancelled) {
                                        reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
                                        reRoutingText.setText(getResources().getString(R.string.routing_get_data_error));
                                        setRoutingState(RoutingState.RoutingError);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        offlineRoute.start();

    }

    /**
     * Sends the request through HttpClient.requestOnUiThread. On success it stores the JSON,
     * parses it, caches it as a saved route, and shows and fits the result. Any exception while
     * handling it, or a request failure, leads to the error state unless the request was
     * cancelled.
     */
    private void fetchRouteFromServer(final MapPos from, MapPos to, final Dialog dialog) {
        Map<String, String> params = buildRouteParams(from, to, routingType);
        HttpClient.requestOnUiThread(getActivity(), params, new HttpClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

                // A response that arrives after the fragment lost its activity, or after a cancel,
                // is ignored before anything is changed.
                if (isActivityReady()) {
                    if (routingCancelled)
                        return;
                    try {
                        dialog.dismiss();

                        SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                        editor.putString("LAST_ROUTES_JSON", response.toString());
                        editor.apply();

                        routeResult = RoutingHelper.parseRouteResponse(getActivity(), response, routingType);

                        selectedRouteIndex = 0;
                        if (routeResult != null && routeResult.getRouteInstructions() != null) {
                            routeResult.setTag(response);
                            // Kept for the saved routes, which also let the routing screen open offline.
                            RouteCache.getInstance(getContext()).addRoute(new app.routing.model.RouteCache(response.toString(), routingType.name(),
                                    fromText.getText().toString(), (MapPos) fromText.getTag(), toText.getText().toString(), (MapPos) toText.getTag()));
                            updateRouteSelectionButtons();
                            setRoutingState(RoutingState.RoutingResult);
                            showRouteOnMap(true);

                            // The navigate button opacity depends on the first marker of the new
                            // route, so it is recomputed for car results.
                            if (routingType == RoutingHelper.RoutingMode.ROUTING_TYPE_CAR)
                                updateNavigateAlpha();
                        } else if (!routingCancelled) {
                            reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
                            reRoutingText.setText(getResources().getString(R.string.routing_get_data_error));
                            setRoutingState(RoutingState.RoutingError);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
                        reRoutingText.setText(getResources().getString(R.string.routing_get_data_error));
                        setRoutingState(RoutingState.RoutingError);
                    }
                }
            }
        }, new HttpClient.FailureCallback() {
            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                dialog.dismiss();
                if (!routingCancelled) {
                    reRoutingText.setBackgroundColor(getResources().getColor(R.color.routing_error));
                    reRoutingText.setText(getResources().getString(R.string.routing_get_data_error));
                    setRoutingState(RoutingState.RoutingError);
                }
            }
        });
    }

    /**
     * Builds the request form: both endpoints as WGS84 lng and lat under the p1 and p2 names, the
     * login token as uuid, a method name for each mode, one 0 or 1 flag per mode option, and a
     * fixed module name. A mode outside the five cases gets no method and no option flags.
     */
    private Map<String, String> buildRouteParams(MapPos from, MapPos to, RoutingHelper.RoutingMode routingType) {
        Map<String, String> params = new HashMap<>();
        Projection projection = MapView.PROJECTION;
        String p1 = "p1[lng]";
        params.put(p1, String.valueOf(projection.toWgs84(from).getX()));
        p1 = "p1[lat]";
        params.put(p1, String.valueOf(projection.toWgs84(from).getY()));
        p1 = "p2[lng]";
        params.put(p1, String.valueOf(projection.toWgs84(to).getX()));
        p1 = "p2[lat]";
        params.put(p1, String.valueOf(projection.toWgs84(to).getY()));
        p1 = "uuid";
        params.put(p1, AppUtils.getLoginToken(getActivity()));
        p1 = "resName";
        params.put(p1, "res");
        switch (routingType) {
            case ROUTING_TYPE_WALK:
                p1 = "method";
                params.put(p1, "getWalkRoute");
                putRoutingOptions(R.array.walk_options, R.array.walk_options_texts, R.array.walk_options_defaults, params);
                break;
            case ROUTING_TYPE_BIKE:
                p1 = "method";
                params.put(p1, "getBicycleRoute");
                putRoutingOptions(R.array.bike_options, R.array.bike_options_texts, R.array.bike_options_defaults, params);
                break;
            case ROUTING_TYPE_CAR:
                p1 = "method";
                params.put(p1, "getCarRoute");
                putRoutingOptions(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, params);
                break;
            case ROUTING_TYPE_TAXI:
                p1 = "method";
                params.put(p1, "getTaxiRoute");
                putRoutingOptions(R.array.taxi_options, R.array.taxi_options_texts, R.array.taxi_options_defaults, params);
                break;
            case ROUTING_TYPE_BUS:
                p1 = "method";
                params.put(p1, "getBusRoute");
                putRoutingOptions(R.array.bus_options, R.array.bus_options_texts, R.array.bus_options_defaults, params);
                break;
        }

        p1 = "module";
        params.put(p1, "NativeV6");
        return params;
    }

    /**
     * The three arrays run in parallel: entry i of the first is the request parameter name, entry
     * i of the second is the label whose toKey is the preference key, and entry i of the third is
     * the default. For example, a stored true for the second label sends the second name as "1".
     */
    private void putRoutingOptions(int carOptionsRes, int carOptionsTextsRes, int carOptionsDefsRes, Map<String, String> params) {
        String[] carOptions = getResources().getStringArray(carOptionsRes);
        String[] carOptionsTexts = getResources().getStringArray(carOptionsTextsRes);
        TypedArray carOptionsDefaults = getResources().obtainTypedArray(carOptionsDefsRes);
        for (int i = 0; i < carOptions.length; i++)
            params.put(carOptions[i], getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(carOptionsTexts[i]), carOptionsDefaults.getBoolean(i, false)) ? "1" : "0");
        carOptionsDefaults.recycle();
    }


    /**
     * Redraws the route layer for the current selection. For car results, the other alternatives
     * are added first as their alternate lines tagged with their index, then the selected route's
     * lines, then one duration balloon for each route. Non-car results add their step markers too.
     * It ends by listing the steps and then either starting navigation or fitting the map.
     */
    public void showRouteOnMap(final boolean fitRoute) {
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        if (routeElements == null) {
            routeElements = new MapBaseLayer() {
                @Override
                public boolean onElementClick(VectorElement vectorElement) {
                    // A tap on a car element whose "LN" metadata holds a route index selects that
                    // route, but only when more than one route exists. The redraw is posted to the
                    // UI thread. Returning false lets the map keep handling the click.
                    if (routeResult != null && routeResult.getRouteInstructions() != null && routeResult.getRouteInstructions().size() > 1 && routeResult.getRoutingType() == RouteDetails.RouteType.Car && StringUtils.isNotEmpty(vectorElement.getMetaDataElement("LN").getString())) {
                        Integer intRouteIndex = Integer.valueOf(vectorElement.getMetaDataElement("LN").getString());
                        if (selectedRouteIndex != intRouteIndex) {
                            selectedRouteIndex = intRouteIndex;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateRouteSelectionButtons();
                                    showRouteOnMap(true);
                                }
                            });
                        }
                    }

                    return false;
                }
            };
        } else
            routeElements.removeAll();

        if (routeLayer != null)
            mapView.getLayers().remove(routeLayer);

        List<List<RouteStep>> routes = routeResult.getRouteInstructions();
        if (routeResult.getRoutingType() == RouteDetails.RouteType.Car) {
            for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
                if (routeIndex != selectedRouteIndex) {
                    for (int i = 0; i < routes.get(routeIndex).size(); i++) {
                        if (routes.get(routeIndex).get(i).getLine() != null) {
                            Line inactiveRoute = ((CarInstruction) routes.get(routeIndex).get(i)).alterRoutingLine;
                            inactiveRoute.setMetaDataElement("LN", String.valueOf(routeIndex));
                            routeElements.add(inactiveRoute);
                        }
                    }
                }
            }
        }

        // Steps without a line add no line, so the selected route can include marker-only steps.
        for (int i = 0; i < routes.get(selectedRouteIndex).size(); i++) {
            // add markers
            if (routeResult.getRoutingType() != RouteDetails.RouteType.Car && routes.get(selectedRouteIndex).get(i).getMarkers() != null) {
                for (Marker marker : routes.get(selectedRouteIndex).get(i).getMarkers()) {
                    routeElements.add(marker);
                }
            }

            // add main route line
            Line line = routes.get(selectedRouteIndex).get(i).getLine();
            if (line != null) {
                if (routeResult.getRoutingType() == RouteDetails.RouteType.Car)
                    line.setMetaDataElement("LN", String.valueOf(selectedRouteIndex));

                routeElements.add(line);
            }
        }

        if (routeResult.getRoutingType() == RouteDetails.RouteType.Car) {
            for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
                CarInstruction firstSegment = (CarInstruction) routes.get(routeIndex).get(0);
                BalloonPopupStyle style = buildPriceBalloonStyle(firstSegment.totalDuration, routeIndex == selectedRouteIndex);
                if (style != null) {
                    // The balloon sits on the center of the middle step's line when there are more
                    // than two steps. For example, 7 steps use step 3, while one or two use step
                    // 0.
                    int routePointIndex = routes.get(routeIndex).size() > 2 ? routes.get(routeIndex).size() / 2 : 0;
                    BalloonPopup balloonPopup = new BalloonPopup(routes.get(routeIndex).get(routePointIndex).getLine().getGeometry().getCenterPos(), style, "", "");
                    balloonPopup.setMetaDataElement("LN", String.valueOf(routeIndex));
                    routeElements.add(balloonPopup);
                }
            }
        }

        routeLayer = new VectorLayer(routeElements);
        mapView.getLayers().add(routeLayer);

        showRouteSummaryList();

        // Auto navigation checks the saved mode preference, not routingType. When it runs, the map
        // is not fitted, because navigation takes over.
        if (autoNavigate && getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", "ROUTING_TYPE_CAR").equals(RoutingHelper.RoutingMode.ROUTING_TYPE_CAR.name()))
            startNavigation(false);
        else if (fitRoute)
            fitMapToRoute();
    }

    /**
     * Builds the balloon for a car route. The text is parsed as a number, rounded to the nearest
     * multiple of 60 and divided by it, with 1 as the floor. For example, "150" gives (150+30)/60
     * = 3, and "20" gives 0, which becomes 1. An empty text returns null, so no balloon is added.
     */
    private BalloonPopupStyle buildPriceBalloonStyle(String price, boolean active) {
        BalloonPopupStyle resStyle = null;
        if (StringUtils.isNotEmpty(price)) {
            BalloonPopupStyleBuilder onlineStyleBuilder = new BalloonPopupStyleBuilder();
            // The fill is one color for the selected route and another for the others, and the
            // left and right sides of the balloon use the same color.
            onlineStyleBuilder.setColor(active ? new com.carto.graphics.Color(-16347917) : new com.carto.graphics.Color(-4669242));
            onlineStyleBuilder.setStrokeColor(new com.carto.graphics.Color(-1));
            onlineStyleBuilder.setStrokeWidth(1);
            onlineStyleBuilder.setCornerRadius(10);
            onlineStyleBuilder.setLeftColor(active ? new com.carto.graphics.Color(-16347917) : new com.carto.graphics.Color(-4669242));
            onlineStyleBuilder.setRightColor(active ? new com.carto.graphics.Color(-16347917) : new com.carto.graphics.Color(-4669242));
            onlineStyleBuilder.setCausesOverlap(true);
            onlineStyleBuilder.setTriangleHeight(3);
            onlineStyleBuilder.setTriangleWidth(4);
            onlineStyleBuilder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
            onlineStyleBuilder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));
            price = String.valueOf(Math.max(1, (int) ((Float.valueOf(price) + 30) / 60)));
            Bitmap bmRight = ImageUtils.createTextBitmapCompact(price, ViewUtils.dpToPx(getActivity(), 10), getResources().getColor(R.color.white), TypefaceHelper.getInstance(getActivity()).getBoldTypeface());
            onlineStyleBuilder.setRightImage(BitmapUtils.createBitmapFromAndroidBitmap(bmRight));
            Bitmap bmLeft = ImageUtils.createTextBitmap("دقیقه", ViewUtils.dpToPx(getActivity(), 8), getResources().getColor(R.color.white), TypefaceHelper.getInstance(getActivity()).getRegularTypeface());
            onlineStyleBuilder.setLeftImage(BitmapUtils.createBitmapFromAndroidBitmap(bmLeft));
            resStyle = onlineStyleBuilder.buildStyle();
        }

        return resStyle;
    }

    /**
     * Replaces the endpoint pins with new A and B markers and moves the map to fit both. The fit
     * keeps 24dp from each edge and stays above the panel's current height. An empty extent
     * reports infinite bounds, and then the map is not moved.
     */
    private void showEndpointMarkers(MapPos from, MapPos to) {
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        if (mapView == null) return;

        if (markerLayer != null)
            mapView.getLayers().remove(markerLayer);

        markerElements = new PointMarkerSource(MapView.PROJECTION);

        markerElements.add(new Marker(from, buildMarkerStyle(R.drawable.ic_routing_new_a)));
        markerElements.add(new Marker(to, buildMarkerStyle(R.drawable.ic_routing_new_b)));

        markerLayer = new VectorLayer(markerElements);

        if (mapView.getLayers() != null) {
            mapView.getLayers().add(markerLayer);

            if (!Double.isInfinite(markerElements.getDataExtent().getMin().getX()))
                mapView.moveToFitBounds(new MapBounds(markerElements.getDataExtent().getMin(), markerElements.getDataExtent().getMax()),
                        new ScreenBounds(new ScreenPos(ViewUtils.dpToPx(getContext(), 24), ViewUtils.dpToPx(getContext(), 24))
                                , new ScreenPos(displayMetrics.widthPixels - ViewUtils.dpToPx(getContext(), 24), displayMetrics.heightPixels - bottomRoutingPanel.getHeight() - ViewUtils.dpToPx(getContext(), 24))),
                                true, 0.5f);
        }
    }

    /**
     * Pin style from a drawable resource at size 20, kept visible even when it overlaps other
     * elements.
     */
    private MarkerStyle buildMarkerStyle(int pinNode) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20f);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                DrawableConverter.toBitmap(getResources().getDrawable(pinNode))));
        markerStyleBuilder.setHideIfOverlapped(false);

        return markerStyleBuilder.buildStyle();
    }

    /**
     * Rebuilds the list under the header for the selected route. For bus routes with a price or
     * duration it starts with a fare and total time summary; otherwise with the route's price
     * table. One row per step follows.
     */
    private void showRouteSummaryList() {
        routingResultContainer.removeAllViews();

        int routePrice = 0;
        int routeDuration = 0;

        // The first note of each transit leg holds its fare, which is parsed as an integer and
        // summed. Each step's weight and duration are added to the total time.
        for (RouteStep step : routeResult.getRouteInstructions().get(selectedRouteIndex)) {
            if (step.getNotes() != null && step.getNotes().size() > 0 && step instanceof TransitLeg)
                routePrice += Integer.parseInt(step.getNotes().get(0).value);

            if (step.getWeight() > 0)
                routeDuration += step.getWeight();

            if (step.getDuration() > 0)
                routeDuration += step.getDuration();
        }

        if (routingType == RoutingHelper.RoutingMode.ROUTING_TYPE_BUS && (routePrice > 0 || routeDuration > 0)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result_price, null);

            TextView textView = new TextView(getContext());
            textView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            textView.setTextColor(getResources().getColor(R.color.text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            textView.setText(Html.fromHtml(String.format("<font color='#10c074'><b>هزینه سفر</b></font>: %s تومان", routePrice)));

            layout.addView(textView, params);

            textView = new TextView(getContext());
            textView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            textView.setTextColor(getResources().getColor(R.color.text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            textView.setText(Html.fromHtml(String.format("<font color='#10c074'><b>زمان سفر</b></font>: حدود %s دقیقه", routeDuration)));
            layout.addView(textView, params);
            routingResultContainer.addView(layout);
        } else if (routeResult.getPrices() != null && routeResult.getPrices().size() > 0) {
            List<String[]> priceTypes = routeResult.getPrices().get(selectedRouteIndex);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView textView;
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result_price, null);
            for (String[] strings : priceTypes) {
                textView = new TextView(getContext());
                textView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                textView.setTextColor(getResources().getColor(R.color.text));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                // Each price entry has its label in strings[0] as two parts separated by "-" and
                // the amount in strings[1].
                textView.setText(Html.fromHtml(String.format("%s <font color='#10c074'><b>%s</b></font>: %s تومان", strings[0].split("-")[0], strings[0].split("-")[1], strings[1])));

                layout.addView(textView, params);
            }
            routingResultContainer.addView(layout);
        }

        TextView titleTV;
        ImageView iconIV;
        TextView priceTV;
        LinearLayout priceContainer;
        for (final RouteStep step : routeResult.getRouteInstructions().get(selectedRouteIndex)) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_result, null);

            titleTV = v.findViewById(R.id.tvTitle);
            iconIV = v.findViewById(R.id.ivIcon);
            priceTV = v.findViewById(R.id.tvPrice);
            priceContainer = v.findViewById(R.id.llPrice);

            // Steps with notes show them as price rows. Non-transit steps also reveal their price
            // text view.
            if (step.getNotes() != null && step.getNotes().size() > 0) {
                if (step instanceof TransitLeg)
                    routePrice += Integer.parseInt(step.getNotes().get(0).value);
                else {
                    priceTV.setVisibility(View.VISIBLE);
                    priceTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                }
                priceContainer.setVisibility(View.VISIBLE);
                addPriceRows(priceContainer, step.getNotes());
            }
            // Transit legs add rows for their route time (the weight) and their average waiting
            // time (the duration).
            if (step instanceof TransitLeg && step.getWeight() > 0) {

                titleTV = new TextView(getContext());
                titleTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                titleTV.setTextColor(getResources().getColor(R.color.text));
                titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                titleTV.setText(Html.fromHtml(String.format("<font color='#10c074'><b>زمان مسیر</b></font>: %s دقیقه", (int) step.getWeight())));

                priceContainer.addView(titleTV);
                routeDuration += step.getWeight();
            }
            if (step instanceof TransitLeg && step.getDuration() > 0) {
                titleTV = new TextView(getContext());
                titleTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                titleTV.setTextColor(getResources().getColor(R.color.text));
                titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                titleTV.setText(Html.fromHtml(String.format("<font color='#10c074'><b>میانگین زمان انتظار</b></font>: %s دقیقه", step.getDuration())));

                priceContainer.addView(titleTV);
                routeDuration += step.getDuration();
            }

            titleTV = v.findViewById(R.id.tvTitle);
            titleTV.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            titleTV.setText(Html.fromHtml(step.getInstruction()));
            iconIV.setImageResource(step.getIcon());
            iconIV.setColorFilter(step.getColor2(), PorterDuff.Mode.SRC_ATOP);
            v.setTag(step);
            // A step tap moves the map to the step's first marker, but only after a release on the
            // sheet, when the sheet is not at Min, and when the step has markers. At Max the sheet
            // first drops to Med without fitting, and the move waits 250 ms for that.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int delay = 0;
                    if (sheetInteractive && sheetState != SheetState.Min && v.getTag() != null && v.getTag() instanceof RouteStep) {
                        final RouteStep tagStep = (RouteStep) v.getTag();
                        if (tagStep.getMarkers().size() > 0) {
                            if (sheetState == SheetState.Max) {
                                animateSheetToAndFit(getSheetHeight(), getMidSheetHeight(), SheetState.Med, false);
                                delay = 250;
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollMapToPosition(tagStep.getMarkers().get(0).getGeometry().getCenterPos(), routingResultLayout.getHeight(), false);
                                }
                            }, delay);
                        }
                    }
                }
            });

            routingResultContainer.addView(v);
        }
    }

    /**
     * Adds one fare row per note, skipping empty values and "0".
     */
    private void addPriceRows(LinearLayout priceContainer, List<FareInfo> prices) {
        for (FareInfo item : prices) {
            if (StringUtils.isNotEmpty(item.value) && !item.value.equals("0")) {
                TextView title = new TextView(getContext());
                title.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                title.setTextColor(getResources().getColor(R.color.text));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                title.setText(Html.fromHtml(String.format("<font color='#10c074'><b>%s</b></font>: %s تومان", item.title, item.value)));
                priceContainer.addView(title);
            }
        }

    }

    /**
     * Fits the map to the union of the route and endpoint extents. The min and max corners are
     * added as points to a temporary source so their combined extent gives one box. It runs after
     * 500 ms and only while a result is shown, and it leaves 12dp at the sides, 48dp at the top
     * and 16dp above the panel.
     */
    private void fitMapToRoute() {
        if (!Double.isInfinite(routeElements.getDataExtent().getMin().getX())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityReady()) {
                        MapView map = ((MainActivity2) getActivity()).getMapView();
                        PointStyle pointNormal = new PointStyleBuilder().buildStyle();
                        LocalVectorDataSource vectorDataSource = new LocalVectorDataSource(MapView.PROJECTION);
                        vectorDataSource.add(new com.carto.vectorelements.Point(routeElements.getDataExtent().getMin(), pointNormal));
                        vectorDataSource.add(new com.carto.vectorelements.Point(routeElements.getDataExtent().getMax(), pointNormal));
                        if (markerElements != null) {
                            vectorDataSource.add(new Point(markerElements.getDataExtent().getMin(), pointNormal));
                            vectorDataSource.add(new Point(markerElements.getDataExtent().getMax(), pointNormal));
                        }
                        MapBounds mapBounds = new MapBounds(vectorDataSource.getDataExtent().getMin(), vectorDataSource.getDataExtent().getMax());
                        if (routingState == RoutingState.RoutingResult) {
                            map.moveToFitBounds(mapBounds,
                                    new ScreenBounds(new ScreenPos(ViewUtils.dpToPx(getContext(), 12), ViewUtils.dpToPx(getContext(), 48))
                                            , new ScreenPos(map.getWidth() - ViewUtils.dpToPx(getContext(), 12), map.getHeight() - bottomRoutingPanel.getHeight() - ViewUtils.dpToPx(getContext(), 16))),
                                    false, false, true, 0.5f);
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Moves to the next alternative, stopping at the last one. With one route or none, it does
     * nothing.
     */
    private void nextRoute() {
        if (routeResult == null || routeResult.getRouteInstructions() == null || routeResult.getRouteInstructions().size() <= 1) ;
        else if (selectedRouteIndex < routeResult.getRouteInstructions().size() - 1) {
            selectedRouteIndex++;
            updateRouteSelectionButtons();
            showRouteOnMap(true);
        }
    }

    /**
     * Moves to the previous alternative, stopping at index 0.
     */
    private void previousRoute() {
        if (routeResult == null || routeResult.getRouteInstructions() == null || routeResult.getRouteInstructions().size() <= 1) ;
        else if (selectedRouteIndex > 0) {
            selectedRouteIndex--;
            updateRouteSelectionButtons();
            showRouteOnMap(true);
        }
    }

    /**
     * Hides both arrows unless there are at least two routes. Otherwise it tints them by position:
     * the first route, the last route and any middle route each get their own pair, and the pair
     * is reversed between Min and the other states to match the header background that
     * updateSheetProgress fades.
     */
    private void updateRouteSelectionButtons() {
        if (routeResult == null || routeResult.getRouteInstructions() == null || routeResult.getRouteInstructions().size() == 0) {
            routingRightButton.setVisibility(View.GONE);
            routingLeftButton.setVisibility(View.GONE);
        } else {
            routingRightButton.setVisibility(View.VISIBLE);
            routingLeftButton.setVisibility(View.VISIBLE);
            routingStatusIcon.setPadding(0, 0, 0, 0);
            if (routeResult.getRouteInstructions().size() == 1) {
                routingRightButton.setVisibility(View.GONE);
                routingLeftButton.setVisibility(View.GONE);
                // With one route the arrows are hidden, and the icon gets a 28dp right padding in
                // their place.
                routingStatusIcon.setPadding(0, 0, ViewUtils.dpToPx(getContext(), 28), 0);
            } else if (selectedRouteIndex == 0) {
                if (sheetState == SheetState.Min) {
                    routingRightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                } else {
                    routingRightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            } else if (selectedRouteIndex == routeResult.getRouteInstructions().size() - 1) {
                if (sheetState == SheetState.Min) {
                    routingRightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                } else {
                    routingRightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                if (sheetState == SheetState.Min) {
                    routingRightButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                } else {
                    routingRightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    routingLeftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        updateRouteTitle();
    }

    /**
     * Titles the header with an ordinal word for the selected index 0 through 9, or an empty
     * ordinal beyond that, and uses one fixed title when only one route exists.
     */
    private void updateRouteTitle() {
        String count = "";
        switch (selectedRouteIndex) {
            case 0:
                count = "اول";
                break;
            case 1:
                count = "دوم";
                break;
            case 2:
                count = "سوم";
                break;
            case 3:
                count = "چهارم";
                break;
            case 4:
                count = "پنجم";
                break;
            case 5:
                count = "ششم";
                break;
            case 6:
                count = "هفتم";
                break;
            case 7:
                count = "هشتم";
                break;
            case 8:
                count = "نهم";
                break;
            case 9:
                count = "دهم";
                break;
        }

        if (routeResult.getRouteInstructions().size() > 1)
            routingStatusText.setText("مسیر " + count);
        else
            routingStatusText.setText("مسیر پیشنهادی");

        routingDistanceText.setText("");
        routingDistanceText.setVisibility(View.GONE);

        // Car routes show the first step's totalDistance in parentheses next to the title. The
        // distance line stays hidden when that text is empty.
        if (routeResult.getRoutingType() == RouteDetails.RouteType.Car) {
            String toll = ((CarInstruction) routeResult.getRouteInstructions().get(selectedRouteIndex).get(0)).totalDistance;

            if (StringUtils.isNotEmpty(toll)) {
                routingDistanceText.setText("(" + toll + ")");
                routingDistanceText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Centers the map on a position so it sits above the sheet. It zooms instantly to the target
     * level, projects the point to the screen, moves down by half the sheet height, turns that
     * back into a map position, restores the zoom, and then animates to that position. The same
     * position twice in a row is skipped.
     */
    public void scrollMapToPosition(final MapPos pos, final int bottomSheetHeight, final boolean keepZoom) {
        final MapView mapView = ((MainActivity2) getActivity()).getMapView();

        if (lastCenterPos == null || lastCenterPos.getX() != pos.getX() || lastCenterPos.getY() != pos.getY()) {
            mapView.setTilt(90, 0.4f);
            final int zoom = 16;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastCenterPos = pos;

                    float oldZoom = mapView.getZoom();
                    mapView.setZoom(!keepZoom ? zoom : Math.max(zoom, oldZoom), 0);

                    int height = (int) mapView.mapToScreen(pos).getY() + bottomSheetHeight / 2;
                    int width = (int) mapView.mapToScreen(pos).getX();

                    MapPos fakePos = mapView.screenToMap(new ScreenPos(width, height));

                    mapView.setZoom(oldZoom, 0);
                    mapView.focusAndZoom(fakePos, keepZoom ? Math.max(zoom, oldZoom) : zoom, 0.5f);

                }
            }, mapView.getTilt() != 90 ? 500 : 0);

        }
    }

    /**
     * Checks whether navigation can start and then starts it. An external or plugin navigator that
     * is missing, inactive or of the wrong version leads to a dialog offering a store page or the
     * plugin manager. Otherwise the start must be within 200 of the first route's first marker and
     * must be the current-location label. Dialogs appear only for manual clicks, so an automatic
     * start fails silently.
     */
    private void startNavigation(boolean manualClick) {

        updateNavigateButton();

        if (AppConfig.navigationMode == NavigationMode.external && !AppUtils.isAppInstalled(getContext(), "org.zenvevex.neshan.traffic.tehran.navigator")) {
            if (manualClick)
                new MessageDialog(getActivity(), null, "برای استفاده از نویگیتور با فرامین فارسی" +
                        "، ابتدا باید «مسیریاب سخن\u200cگو تهران» را دانلود و نصب کنید.",
                        null, null,
                        new MessageDialog.DialogButton("انصراف",
                                new MessageDialog.DialogAction() {
                                    @Override
                                    public void run() {
                                        getDialog().dismiss();
                                    }
                                }),
                        new MessageDialog.DialogButton("نصب نرم\u200cافزار",
                                R.color.theme_color,
                                new MessageDialog.DialogAction() {
                                    @Override
                                    public void run() {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.zenvevex.neshan.traffic.tehran.navigator"));
                                        startActivity(marketIntent);
                                        getDialog().dismiss();
                                    }
                                }),
                        null);
        } else if (AppConfig.navigationMode == NavigationMode.plugin && PluginManager.hasPlugin(getContext(), PluginManager.NAVIGATOR_TAG) && !PluginManager.isPluginActive(getContext(), PluginManager.NAVIGATOR_TAG)) {
            if (!AppUtils.isAppInstalled(getContext(), "org.zenvevex.neshan.traffic.tehran.navigator")) {
                if (manualClick)
                    new MessageDialog(getActivity(), null, "با دریافت افزونه «مسیریاب سخنگو فارسی» در مسیر خود تا مقصد از راهنمای صوتی لذت ببرید.",
                            null, null,
                            new MessageDialog.DialogButton("انصراف",
                                    new MessageDialog.DialogAction() {
                                        @Override
                                        public void run() {
                                            getDialog().dismiss();
                                        }
                                    }),
                            new MessageDialog.DialogButton("نصب افزونه",
                                    R.color.theme_color,
                                    new MessageDialog.DialogAction() {
                                        @Override
                                        public void run() {
                                            ActivityNavigator.startPluginManager(getContext());
                                            getDialog().dismiss();
                                        }
                                    }),
                            null);
            } else if (AppUtils.getAppVersionCode(getContext(), "org.zenvevex.neshan.traffic.tehran.navigator") != 13) {
                if (manualClick)
                    new MessageDialog(getActivity(), null, "برای استفاده از نویگیتور با فرامین فارسی افزونه «مسیریاب سخنگو فارسی» را دانود و یا «مسیریاب سخن\u200cگو تهران» را به\u200cروز کنید.",
                            null, null,
                            new MessageDialog.DialogButton("به\u200cروز\u200cرسانی نرم\u200cافزار",
                                    R.color.theme_color,
                                    new MessageDialog.DialogAction() {
                                        @Override
                                        public void run() {
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.zenvevex.neshan.traffic.tehran.navigator"));
                                            startActivity(marketIntent);
                                            getDialog().dismiss();
                                        }
                                    }),
                            new MessageDialog.DialogButton("نصب افزونه",
                                    R.color.theme_color,
                                    new MessageDialog.DialogAction() {
                                        @Override
                                        public void run() {
                                            ActivityNavigator.startPluginManager(getContext());
                                            getDialog().dismiss();
                                        }
                                    }),
                            null);
            } else if (isLocationEnabled()) {
                MapPos fromPos = (MapPos) fromText.getTag();
                MapPos firstMarker = routeResult.getRouteInstructions().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos();
                // The distance is measured to the first marker of route 0, whichever route is
                // selected.
                if (fromPos.distanceFromPoint(firstMarker) > 200) {
                    if (manualClick)
                        new MessageDialog(getActivity(), null, "فاصله شما از ابتدای مسیر برای استفاده از مسیریاب سخنگو زیاد است.",
                                null, null,
                                null,
                                new MessageDialog.DialogButton("باشه",
                                        R.color.theme_color,
                                        new MessageDialog.DialogAction() {
                                            @Override
                                            public void run() {
                                                getDialog().dismiss();
                                            }
                                        }),
                                null);
                    updateNavigateAlpha();
                } else if (!fromText.getText().equals(getResources().getString(R.string.your_location))) {
                    if (manualClick)
                        new MessageDialog(getActivity(), null, "برای استفاده از مسیریاب سخن\u200cگو، نقطه\u200cی ابتدای مسیر باید «موقعیت فعلی شما» باشد.",
                                null, null,
                                null,
                                new MessageDialog.DialogButton("باشه",
                                        R.color.theme_color,
                                        new MessageDialog.DialogAction() {
                                            @Override
                                            public void run() {
                                                getDialog().dismiss();
                                            }
                                        }),
                                null);
                } else if (AppConfig.navigationMode == NavigationMode.internal || AppConfig.navigationMode == NavigationMode.external || AppConfig.navigationMode == NavigationMode.plugin) {
                    try {
                        openNavigatorFragment();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (AppConfig.navigationMode == NavigationMode.any) {
                    GeoParser routeUriBuilder = new GeoParser((MapPos) fromText.getTag(), fromText.getText().toString(),
                            (MapPos) toText.getTag(), toText.getText().toString(), selectedRouteIndex);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(routeUriBuilder.buildRouteUrl()));

                    startActivity(intent);
                } else if (AppConfig.navigationMode == NavigationMode.none) {
                    navigateText.setVisibility(View.GONE);
                }
            }

        } else if (isLocationEnabled()) {
            MapPos fromPos = (MapPos) fromText.getTag();
            MapPos firstMarker = routeResult.getRouteInstructions().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos();
            if (fromPos.distanceFromPoint(firstMarker) > 200) {
                if (manualClick)
                    new MessageDialog(getActivity(), null, "فاصله شما از ابتدای مسیر برای استفاده از مسیریاب سخنگو زیاد است.",
                            null, null,
                            null,
                            new MessageDialog.DialogButton("باشه",
                                    R.color.theme_color,
                                    new MessageDialog.DialogAction() {
                                        @Override
                                        public void run() {
                                            getDialog().dismiss();
                                        }
                                    }),
                            null);
                updateNavigateAlpha();
            } else if (!fromText.getText().equals(getResources().getString(R.string.your_location))) {
                if (manualClick)
                    new MessageDialog(getActivity(), null, "برای استفاده از مسیریاب سخن\u200cگو، نقطه\u200cی ابتدای مسیر باید «موقعیت فعلی شما» باشد.",
                            null, null,
                            null,
                            new MessageDialog.DialogButton("باشه",
                                    R.color.theme_color,
                                    new MessageDialog.DialogAction() {
                                        @Override
                                        public void run() {
                                            getDialog().dismiss();
                                        }
                                    }),
                            null);
            } else if (AppConfig.navigationMode == NavigationMode.internal || AppConfig.navigationMode == NavigationMode.external || AppConfig.navigationMode == NavigationMode.plugin) {
                try {
                    openNavigatorFragment();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (AppConfig.navigationMode == NavigationMode.any) {
                GeoParser routeUriBuilder = new GeoParser((MapPos) fromText.getTag(), fromText.getText().toString(),
                        (MapPos) toText.getTag(), toText.getText().toString(), selectedRouteIndex);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(routeUriBuilder.buildRouteUrl()));

                startActivity(intent);
            } else if (AppConfig.navigationMode == NavigationMode.none) {
                navigateText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the navigator with both endpoints, their labels, the raw route JSON and the selected
     * index. It then hides the route and marker layers until CLOSE_NAVIGATOR shows them again.
     */
    private void openNavigatorFragment() throws JSONException {
        ((MainActivity2) getActivity()).addFragment(new NavigatorFragment(), NavArgs.savedRouteArgs((MapPos) fromText.getTag(), fromText.getText().toString(),
                (MapPos) toText.getTag(), toText.getText().toString(), new JSONObject(routeResult.getTag().toString()), selectedRouteIndex), "navigator");

        routeLayer.setVisible(false);
        markerLayer.setVisible(false);
    }


    /**
     * Returns false, after showing the GPS dialog, only when location permission is granted but
     * GPS is off. Without the permission it returns true.
     */
    private boolean isLocationEnabled() {
        if (AppUtils.checkLocationPermission(getActivity()) && !GpsSettingsChecker.isGpsEnabled(getActivity())) {
            AppUtils.showLocationSettingsDialog(getActivity(), "برای به کارگیری مسیریاب سخن\u200cگو فارسی، باید سرویس موقعیت\u200cیابی (GPS) را روشن کنید.");
            return false;
        }

        return true;
    }

    /**
     * The navigate button appears only for navigable car routes, and updateNavigateAlpha then sets
     * how strong it looks.
     */
    private void updateNavigateButton() {
        if (isRouteAvailable()) {
            navigateText.setVisibility(View.VISIBLE);
            updateNavigateAlpha();
        } else
            navigateText.setVisibility(View.GONE);
    }

    /**
     * A route can be navigated only in car mode, when the parsed result allows a navigator and
     * navigation is not turned off.
     */
    private boolean isRouteAvailable() {
        return routingType == RoutingHelper.RoutingMode.ROUTING_TYPE_CAR && routeResult != null && routeResult.isNavigator()
                && AppConfig.navigationMode != NavigationMode.none;
    }

    /**
     * Full opacity only when the origin is the current-location label, it lies within 200 of the
     * first marker, and some navigator is usable. Otherwise the button shows at 0.4 but stays
     * clickable, so startNavigation can explain why.
     */
    private void updateNavigateAlpha() {
        boolean startPointAvailable = fromText.getText().equals(getResources().getString(R.string.your_location));
        MapPos fromPos = (MapPos) fromText.getTag();
        MapPos firstMarker = routeResult.getRouteInstructions().get(0).get(0).getMarkers().get(0).getGeometry().getCenterPos();
        boolean isNotNearFirstPoint = fromPos.distanceFromPoint(firstMarker) > 200;
        boolean isPluginAvailable = AppConfig.navigationMode == NavigationMode.plugin && PluginManager.hasPlugin(getContext(), PluginManager.NAVIGATOR_TAG) && PluginManager.isPluginActive(getContext(), PluginManager.NAVIGATOR_TAG);
        boolean isInternalAvailable = AppUtils.isAppInstalled(getContext(), "org.zenvevex.neshan.traffic.tehran.navigator") && AppUtils.getAppVersionCode(getContext(), "org.zenvevex.neshan.traffic.tehran.navigator") == 13;
        boolean appNavigationIsAvailable = AppConfig.navigationMode == NavigationMode.internal || AppConfig.navigationMode == NavigationMode.any;


        if (startPointAvailable && !isNotNearFirstPoint && (isPluginAvailable || isInternalAvailable || appNavigationIsAvailable))
            navigateText.setAlpha(1f);
        else
            navigateText.setAlpha(0.4f);
    }

    /**
     * The search fragment was added through the activity's fragment manager, so it is removed
     * there explicitly when this view goes. Any exception during the removal is printed and
     * ignored.
     */
    @Override
    public void onDestroyView() {
        if (searchFragment != null && searchFragment.isAdded()) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

}
