/*
 * Hosts a bottom sheet over the map and fills it with one of many detail fragments: points, bus
 * lines, stations and buses, metro lines and stations, taxis, cameras, events, graves, messages
 * and measurements. initListeners passes the fragment arguments to dispatchAction, which picks a
 * show method by the "BST" key. Each show method either reuses the inner fragment already on
 * screen or builds a new sheet through BottomSheetBuilder. handleIntent lets other screens drive
 * the sheet's peek state, lock, menu and panorama. dismissSheet resets the map and overlay views,
 * and the sheetDismissed and backPressed flags control what the listeners and dismissal do.
 */
package app.ixlafen.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.carto.core.MapPos;

import com.squareup.picasso.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.bus.BusLineFragment;
import app.bus.BusLineSheetFragment;
import app.bus.BusStationSheet;
import app.bus.CameraDetailFragment;
import app.bus.CultureEventSheet;
import app.bus.EventDetailFragment;
import app.bus.GraveDetailSheet;
import app.bus.MeasureDetailFragment;
import app.bus.MessageDetailFragment;
import app.bus.MetroLineFragment;
import app.bus.MetroStationFragment;
import app.bus.CapacityInfoSheet;
import app.bus.PoiDetailSheet;
import app.bus.PlayerLocationSheet;
import app.bus.MapInfoPopup;
import app.bus.TaxiInfoPopup;
import app.map.ui.PoiDetailFragment;
import app.map.ui.PoiBottomSheetBase;
import app.map.ui.PoiBottomSheet;
import app.navigation.args.BaseTrackedScreen;
import transit.overlay.GamePoint;
import app.map.GeoUtils;
import app.map.StringUtils;
import app.network.ImageCache;
import app.bottomsheet.ui.BottomSheetBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.PanoramaServerResultModel;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

/**
 * Every show method reads bottomSheet.getInnerFragment() to decide whether to reuse the current
 * sheet, so the inner fragment's type is the state that ties dispatchAction, handleIntent and the
 * click handlers together.
 */
public class FloatBottomSheetFragment extends BaseTrackedScreen {

    /**
     * Set in inflateView and used by every other method; it holds the inner fragment, peek heights
     * and lock state that the rest of the class queries.
     */
    public BottomSheetLayout bottomSheet;
    public View helperView;
    public View helperShadowView;
    public View frequentLinkView;
    public TextView expandText;
    public TextView nearbyTransportText;
    public TextView nearbyText;
    public TextView routingText;
    public View userHelperView;
    public TextView helperText;
    public TextView actionText;
    public View moreActionView;
    public ImageButton menuButton;
    public ImageButton closeButton;
    public ImageView centerScreenImage;
    public RelativeLayout streetViewLayout;
    public ImageView streetViewImage;
    public LinearLayout frequentLinkBackLayout;

    /**
     * dismissSheet sets this to true and the sheet's show listener sets it back to false. While it
     * is true, the slide listener returns at once, so the labels are not rewritten during a close.
     */
    public boolean sheetDismissed;
    /**
     * canNavigate sets this before it dismisses the sheet. Once it is true, dismissSheet no longer
     * sends CLOSE_BOTTOM_SHEET back to the activity, and a second back press does not dismiss
     * again.
     */
    public boolean backPressed = false;

    @Override
    public View inflateView(LayoutInflater layoutInflater) {
        // A null root means the layout's top-level params are not resolved against a parent; the
        // caller attaches the returned view.
        View view = layoutInflater.inflate(R.layout.float_bottom_sheet_fragment, null);
        // The casts depend on the view types in float_bottom_sheet_fragment. If an id points at a
        // different widget type, inflation fails here with ClassCastException.
        bottomSheet = (BottomSheetLayout) view.findViewById(R.id.bslMain);
        helperView = view.findViewById(R.id.vBSLHelper);
        helperShadowView = view.findViewById(R.id.vBSLHelperShadow);
        frequentLinkView = view.findViewById(R.id.vFrequentLink);
        expandText = (TextView) view.findViewById(R.id.tvExpand);
        nearbyTransportText = (TextView) view.findViewById(R.id.tvNearbyTransportation);
        nearbyText = (TextView) view.findViewById(R.id.tvNearby);
        routingText = (TextView) view.findViewById(R.id.tvRouting);
        userHelperView = view.findViewById(R.id.vUserHelper);
        helperText = (TextView) view.findViewById(R.id.tvHelper);
        actionText = (TextView) view.findViewById(R.id.tvAction);
        moreActionView = view.findViewById(R.id.vMoreAction);
        menuButton = (ImageButton) view.findViewById(R.id.ibMenu);
        closeButton = (ImageButton) view.findViewById(R.id.ibClose);
        centerScreenImage = (ImageView) view.findViewById(R.id.ivCenterScreen);
        streetViewLayout = (RelativeLayout) view.findViewById(R.id.rlStreetView);
        streetViewImage = (ImageView) view.findViewById(R.id.ivStreetView);
        frequentLinkBackLayout = (LinearLayout) view.findViewById(R.id.llFrequentLinkBack);
        return view;
    }

    @Override
    public void initViews() {
        // The listener receives the slide index and an offset. All work is limited to
        // PoiDetailFragment inners, so other sheet types leave the helper, expand text and
        // more-action view as they are.
        bottomSheet.setSheetSlideListener((index, offset) -> {
            // A slide that arrives after dismissSheet has run is ignored, so the close animation
            // cannot bring back the shadow or change the labels.
            if (sheetDismissed)
                return;
            if (bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailFragment) {
                // The shadow under the helper shows at every slide index except the first.
                if (index != 0) {
                    helperShadowView.setVisibility(View.VISIBLE);
                } else {
                    helperShadowView.setVisibility(View.GONE);
                }

                // The labels follow the peek active index, not the slide index. At index 0 they
                // get the first string together with the info icon and an up arrow. At any higher
                // index they get the second string with the map icon and a down arrow.
                if (bottomSheet.getPeekActiveIndex() == 0) {
                    helperText.setText("\u0646\u0645\u0627\u06cc\u0634 \u062c\u0632\u06cc\u06cc\u0627\u062a");
                    helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
                    // Compound drawables come back in left, top, right, bottom order, so [2] is
                    // the end icon set just above. mutate() keeps the tint from spreading to other
                    // views that share the same drawable resource.
                    helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    expandText.setText("\u0646\u0645\u0627\u06cc\u0634 \u062c\u0632\u06cc\u06cc\u0627\u062a");
                    expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, null);
                    // [1] is the top arrow set on the line above; it is tinted with the main color
                    // so it stands apart from the gray helper icon.
                    expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);

                } else {
                    helperText.setText("\u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647");
                    helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_map_white_24dp), null);
                    helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    expandText.setText("\u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647");
                    expandText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, null);
                    expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
                }

                // Fades the more-action view only at slide index 2: offset 0 gives alpha 1.0,
                // offset 25 gives 0.75, and offset 100 makes it fully transparent.
                if (index == 2) {
                    moreActionView.setAlpha((100 - offset) / 100f);
                }
            }
        });

        // Passing false makes the dismissal notify bus inner sheets and tell the activity, which a
        // dismissal from onDestroy skips.
        bottomSheet.setOnDismissSheetListener(() -> dismissSheet(false));

        // Each time a sheet is shown, the map view becomes the touch dispatcher if none is set
        // yet. The stay-on-location mode is reset, and the dismissed flag is cleared so slide
        // events count again.
        bottomSheet.setOnShowSheetListener(() -> {
            if (getMapFragment() != null && getMapFragment().getMapView() != null) {
                // Only the first show assigns the dispatcher; later shows keep whatever view is
                // already set.
                if (bottomSheet.getTouchDispatcherView() == null)
                    bottomSheet.setTouchDispatcherView(getMapFragment().getMapView());

                getMapFragment().resetStayOnLocation();
            }
            sheetDismissed = false;
        });

        // The menu exists only for PoiDetailFragment inners; with any other inner the tap does
        // nothing.
        menuButton.setOnClickListener(v -> {
            if (bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailFragment) {
                ((PoiDetailFragment) bottomSheet.getInnerFragment()).showMenu(menuButton);
            }
        });

        closeButton.setOnClickListener(v -> bottomSheet.dismiss());

        helperText.setOnClickListener(v -> {
            // Toggles between the first two peek states. From index 0 it moves to index 1 only
            // when the sheet has at least one peek height. From any other index it returns to 0,
            // so at index 2 one tap goes straight back to 0.
            if (bottomSheet.getPeekActiveIndex() == 0) {
                if (bottomSheet.getPeekSheetSize() > 0)
                    bottomSheet.setPeekActiveIndex(1);
            } else {
                bottomSheet.setPeekActiveIndex(0);
            }
        });

        // The tag is the WGS84 position that showStreetView stored, with X as longitude and Y as
        // latitude. After hideStreetView the tag is null, and the resulting exception is caught,
        // so no activity starts.
        streetViewLayout.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(getActivity(), PanoramaActivity.class);

                MapPos mapPos = ((MapPos) v.getTag());

                intent.putExtra("lng", mapPos.getX());
                intent.putExtra("lat", mapPos.getY());

                startActivityForResult(intent, 5050);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Same toggle as the helper label: it moves to index 1 only when a peek height exists, and
        // otherwise back to 0.
        expandText.setOnClickListener(v -> {
            if (bottomSheet.getPeekActiveIndex() == 0) {
                if (bottomSheet.getPeekSheetSize() > 0)
                    bottomSheet.setPeekActiveIndex(1);
            } else {
                bottomSheet.setPeekActiveIndex(0);
            }
        });

        // Forwards to showPositionOnMap on a PoiDetailFragment inner; with any other inner the tap
        // is ignored.
        nearbyTransportText.setOnClickListener(v -> {
            Fragment fragment = bottomSheet.getInnerFragment();
            if (fragment != null && fragment instanceof PoiDetailFragment) {
                ((PoiDetailFragment) fragment).showPositionOnMap();
            }
        });

        // Forwards to showNearbyPlaces on a PoiDetailFragment inner; with any other inner the tap
        // is ignored.
        nearbyText.setOnClickListener(v -> {
            Fragment fragment = bottomSheet.getInnerFragment();
            if (fragment != null && fragment instanceof PoiDetailFragment) {
                ((PoiDetailFragment) fragment).showNearbyPlaces();
            }
        });

        // Forwards to openReportForm on a PoiDetailFragment inner; with any other inner the tap is
        // ignored.
        routingText.setOnClickListener(v -> {
            Fragment fragment = bottomSheet.getInnerFragment();
            if (fragment != null && fragment instanceof PoiDetailFragment) {
                ((PoiDetailFragment) fragment).openReportForm();
            }
        });
    }

    @Override
    public void initListeners() {
        // The arguments carry the "BST" key that selects which detail sheet to open first. Without
        // arguments the fragment starts with no inner sheet.
        if (getArguments() != null) {
            dispatchAction(getArguments());
        }

        // An empty routing_types resource hides both the routing label and the frequent-link back
        // row.
        TypedArray ta = getResources().obtainTypedArray(R.array.routing_types);
        if (ta.length() == 0) {
            routingText.setVisibility(View.GONE);
            frequentLinkBackLayout.setVisibility(View.GONE);
        }
        // A TypedArray must be recycled once read so its shared storage can be reused.
        ta.recycle();
    }

    @Override
    public void initData() {
        // Tints the top icon of three labels with the main color. This relies on the layout giving
        // each of them a top drawable; otherwise [1] is null and the call throws.
        expandText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyTransportText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyText.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean canNavigate() {
        // Returning false keeps navigation from going ahead while the sheet is raised. The
        // synthetic back key lets the sheet drop one peek level instead.
        if (bottomSheet.getPeekActiveIndex() > 0) {
            // Let the sheet step back to its previous peek state
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
            bottomSheet.onKeyPreIme(KeyEvent.KEYCODE_BACK, event);
            return false;
        }
        // At peek index 0 the first back press dismisses the sheet and marks backPressed, so
        // dismissSheet does not echo CLOSE_BOTTOM_SHEET. True then lets navigation continue.
        if (!backPressed) {
            backPressed = true;
            dismissSheet(false);
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, Runnable runnable) {
        // Switches on the intent action, so an intent with a null action throws. Each handled
        // action returns false, and unknown actions go to the base class. The runnable is used
        // only by MORE_ACTION.
        switch (intent.getAction()) {
            case "CLOSE_BOTTOM_SHEET":
                dismissSheet(false);
                break;
            case "SET_PEEK_ACTIVE_INDEX":
                // The extra is read with getInt, so a missing "index" gives 0 and moves the sheet
                // to its first peek state.
                bottomSheet.setPeekActiveIndex(intent.getExtras().getInt("index"));
                break;
            case "ADD_PEEK_INDEX":
                // The int peek extra is widened to float for addPeekHeight.
                bottomSheet.addPeekHeight((float) intent.getExtras().getInt("peek"));
                break;
            case "HEADER_CLICK_HANDLER":
                // With at least two peek heights, a header tap moves to the second one. With a
                // single height it expands the sheet instead, but only when expanding is allowed.
                if (bottomSheet.getPeekSheetSize() > 1)
                    bottomSheet.setPeekActiveIndex(1);
                else if (bottomSheet.canExpand())
                    bottomSheet.animateExpand();
                break;
            case "RELOAD_SECOND_SIZE":
                // Replaces the peek height in slot 1, the second height that the detail sheets
                // with two heights register.
                bottomSheet.replacePeekHeight(1, intent.getExtras().getInt("peek"));
                break;
            case "HIDE_MENU":
                hideMenuButton();
                break;
            case "SHOW_MENU":
                showMenuButton();
                break;
            case "MORE_ACTION":
                // Needs "title" and "resId" extras; the runnable given to handleIntent becomes the
                // action label's click task.
                showMoreAction(intent.getExtras().getString("title"), intent.getExtras().getInt("resId"), runnable);
                break;
            case "LOCK":
                bottomSheet.lock();
                break;
            case "UNLOCK":
                bottomSheet.unlock();
                break;
            case "SHOW_CENTER_SCREEN":
                showCenterScreen();
                break;
            case "ACTIVE_INNER_CLOSE":
                bottomSheet.setInnerCloser(true);
                break;
            case "SHOW_HELPER":
                showHelper();
                break;
            case "CAN_EXPAND":
                bottomSheet.setCanExpand(true);
                break;
            case "CAN_NOT_EXPAND":
                bottomSheet.setCanExpand(false);
                break;
            case "SHOW_PANORAMA":
                // x and y are map-projection coordinates; showStreetView converts them to WGS84
                // before the lookup.
                showStreetView(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")));
                break;
            case "HIDE_PANORAMA":
                hideStreetView();
                break;
            default:
                return super.handleIntent(intent, runnable);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true skips the inner-sheet notifications and the CLOSE_BOTTOM_SHEET dispatch;
        // the map cleanup and view resets still run.
        dismissSheet(true);
    }

    public final void dismissSheet(boolean sheetClosed) {
        // Map layers, search results, pins and polygons are cleared and the map buttons come back
        // only when the activity reports fewer than two fragments. It also requires a ready
        // fragment, because getMapFragment returns null otherwise.
        if (((MainActivity2) getActivity()).getFragmentCount() < 2 && getMapFragment() != null) {
            getMapFragment().clearPoiLayer();
            getMapFragment().clearSearchResult();
            getMapFragment().clearPinLayers();
            getMapFragment().updateMapActionMargins();
            getMapFragment().clearPolygonLayer();
            getMapFragment().showMapButtons();
        }

        // Both overlays are hidden on every dismissal. hideStreetView also clears the street-view
        // tag, so a panorama lookup still in flight drops its result.
        hideStreetView();
        hideCenterScreen();

        // Set before the inner sheets are notified, so any slide events they trigger during the
        // close are ignored by the slide listener.
        sheetDismissed = true;
        // Inner sheets are notified only on a dismissal not started by onDestroy(), while the sheet is
        // still showing and holds an inner fragment.
        if (!sheetClosed && bottomSheet != null && bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null) {
            // BusLineSheetFragment and BusLineFragment inners each get onSheetDismissed, and only
            // while the sheet is still showing.
            if (bottomSheet.getInnerFragment() instanceof BusLineSheetFragment) {
                ((BusLineSheetFragment) bottomSheet.getInnerFragment()).onSheetDismissed();
            }
        }
        if (!sheetClosed && bottomSheet != null && bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null) {
            if (bottomSheet.getInnerFragment() instanceof BusLineFragment) {
                ((BusLineFragment) bottomSheet.getInnerFragment()).onSheetDismissed();
            }
        }
        // Tells the activity, with this class name as sender, that the sheet closed. This is
        // skipped for an onDestroy dismissal and for one started by a back press.
        if (!sheetClosed && !backPressed) {
            ((MainActivity2) getActivity()).dispatchAction(FloatBottomSheetFragment.class.getName(), new Intent("CLOSE_BOTTOM_SHEET"));
        }
        // Casting a null activity gives null rather than throwing, so the check that follows is
        // enough to guard the flag write.
        MainActivity2 mainActivity2 = (MainActivity2) getActivity();
        if (getActivity() != null)
            mainActivity2.detailOpening = false;
    }

    public void dispatchAction(Bundle arguments) {
        // A missing "BST" key makes the string switch throw NullPointerException. An unknown value
        // matches no case and does nothing.
        switch (arguments.getString("BST")) {
            case "showPointDetail":
                showPointDetail(arguments);
                break;
            case "showTaxiDetail":
                showTaxiDetail(arguments);
                break;
            case "showBusLineDetail":
                showBusLineDetail(arguments);
                break;
            case "showBusStationDetail":
                showBusStationDetail(arguments);
                break;
            case "showBusDetail":
                showBusDetail(arguments);
                break;
            case "showRoadDetailByPos":
                showRoadDetailByPos(arguments);
                break;
            case "showRoadDetailByNode":
                showRoadDetailByNode(arguments);
                break;
            case "showEventDetail":
                showEventDetail(arguments);
                break;
            case "showCameraDetail":
                showCameraDetail(arguments);
                break;
            case "showMeasure":
                showMeasure(arguments);
                break;
            case "showMessage":
                showMessage(arguments);
                break;
            case "showOnlinePointDetail":
                showOnlinePointDetail(arguments);
                break;
            case "showOnlineRealtimePointDetail":
                showOnlineRealtimePointDetail(arguments);
                break;
            case "showPersonWhereIs":
                showPersonWhereIs(arguments);
                break;
            case "showCultureEventDetail":
                showCultureEventDetail(arguments);
                break;
            case "showMetroLineDetail":
                showMetroLineDetail(arguments);
                break;
            case "showMetroStationDetail":
                showMetroStationDetail(arguments);
                break;
            case "showGraveDetail":
                showGraveDetail(arguments);
                break;

        }
    }

    /**
     * The same pattern runs through most show methods. If the same type of inner sheet is already
     * showing, the same id raises it to peek index 1 and a different id is loaded into it.
     * Otherwise a new sheet is built.
     */
    public void showPointDetail(Bundle arguments) {
        try {
            // Bundle.getInt returns 0 for a missing key, so a bundle without "point_id" is handled
            // as point 0.
            int pointId = arguments.getInt("point_id");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheet) {
                GamePoint gamePoint = ((PoiBottomSheet) bottomSheet.getInnerFragment()).getPoi();

                if (gamePoint != null && gamePoint.getPointId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheet) bottomSheet.getInnerFragment()).loadPoi(pointId);
                }
                // Only the reuse branch clears the activity's detailOpening flag here; the
                // new-sheet branch leaves it as it is.
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                // The new sheet can be hidden and expanded and gets two peek heights. Its inner
                // fragment receives the same arguments bundle.
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, app.client.core.ui.sheet.PoiBottomSheet.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();
                // showHelper runs after show so the sheet already has its two peek heights; it
                // then finds more than one and makes the helper row visible.
                showHelper();
                showFrequentLinkView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMetroLineDetail(Bundle arguments) {
        try {
            // A missing "lineNumber" reads as 0. Exceptions in this method are swallowed without
            // logging.
            int lineNumber = arguments.getInt("lineNumber");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroLineFragment) {
                if (((MetroLineFragment) bottomSheet.getInnerFragment()).getLineNumber() == lineNumber) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroLineFragment) bottomSheet.getInnerFragment()).loadLine(lineNumber);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                // Built with a single peek height; the reuse branch compares line numbers and
                // otherwise calls loadLine on the existing fragment.
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, MetroLineFragment.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception ignored) {
        }
    }

    // Looks up a street-view panorama near the given WGS84 position
    public class PanoramaLookupTask extends AsyncTask<Void, Void, PanoramaServerResultModel> {
        /**
         * baseUrl and pathSuffix are joined in doInBackground to form the POST endpoint.
         */
        public String baseUrl = "https://streetview.city.example/GisProxy_/PanoService/";
        public String pathSuffix = "GetPanoDataInLayers?prefetch=true&fillxml=false";
        /**
         * lat and lng stay in WGS84 degrees. onPostExecute compares them against the street-view
         * layout's tag to tell whether this result is still wanted.
         */
        public double lat;
        public double lng;
        /**
         * Holds the POST body built in the constructor. If building the JSON throws, it stays
         * null.
         */
        public String requestJson;

        /**
         * Takes longitude first, then latitude, matching MapPos X then Y. The body has the form
         * {"lng":x,"lat":y,"layers":[...]}, with the layer ids in the given order.
         */
        public PanoramaLookupTask(double lng, double lat, int[] layers) {
            this.lat = lat;
            this.lng = lng;
            try {
                JSONArray layersJson = new JSONArray();
                for (int l : layers) {
                    layersJson.put(l);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lng", lng);
                jsonObject.put("lat", lat);
                jsonObject.put("layers", layersJson);
                requestJson = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public PanoramaServerResultModel doInBackground(Void... params) {
            try {
                String url = baseUrl + pathSuffix;

                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(JSON, requestJson);
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();
                // Reads the whole response body as a string before handing it to
                // PanoramaServerResultModel.pars.
                String result = client.newCall(request).execute().body().string();
                return PanoramaServerResultModel.pars(result);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(PanoramaServerResultModel model) {
            super.onPostExecute(model);
            if (isActivityAttached(FloatBottomSheetFragment.this) && model != null) {
                // Both the requested point and the panorama centre are put in map projection
                // before GeoUtils.haversineDistance compares them. Results farther than 15 are
                // dropped.
                MapPos selfPos = MapView.PROJECTION.fromWgs84(new MapPos(lng, lat));
                MapPos feedPos = MapView.PROJECTION.fromWgs84(new MapPos(model.feature.CenterX, model.feature.CenterY));
                if (GeoUtils.haversineDistance(selfPos, feedPos) <= 15) {
                    // The image URL is the provider base plus the feature's CD, with x, y and z
                    // all formatted as 0.
                    final String url = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d",
                            model.panoProvider,
                            model.feature.CD,
                            0,
                            0,
                            0);
                    // Drops stale results. If a newer showStreetView retagged the layout with
                    // another position, or hideStreetView cleared the tag, the exact comparison of
                    // lng and lat fails and nothing is shown.
                    if (getStreetViewLayout(FloatBottomSheetFragment.this).getTag() != null && getStreetViewLayout(FloatBottomSheetFragment.this).getTag() instanceof MapPos) {
                        MapPos pos = (MapPos) getStreetViewLayout(FloatBottomSheetFragment.this).getTag();
                        if (pos.getX() == lng && pos.getY() == lat) {
                            // The URL is used only if StringUtils.checkUrl accepts it.
                            if (StringUtils.checkUrl(url)) {
                                // The layout becomes visible right away but not clickable. The
                                // Picasso callback makes it clickable once the image loads, or
                                // hides it on error if it is still on screen.
                                getStreetViewLayout(FloatBottomSheetFragment.this).setVisibility(View.VISIBLE);
                                getStreetViewLayout(FloatBottomSheetFragment.this).setClickable(false);
                                ImageCache.getSingleCache(getActivity()).load(url).into(getStreetViewImage(FloatBottomSheetFragment.this), new Callback() {
                                    @Override
                                    public void onError() {
                                        if (getStreetViewLayout(FloatBottomSheetFragment.this).isShown()) {
                                            hideStreetView();
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        if (getStreetViewLayout(FloatBottomSheetFragment.this).isShown()) {
                                            getStreetViewLayout(FloatBottomSheetFragment.this).setClickable(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    /**
     * Shows the action label with the given text and end icon, and replaces any earlier click
     * listener. A tap posts the runnable to a Handler on the calling thread's looper, and a null
     * runnable makes the tap do nothing.
     */
    public void showMoreAction(String text, int iconResId, Runnable runnable) {
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(text);
        actionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(iconResId), null);
        actionText.setOnClickListener(v -> {
            if (runnable != null) {
                new Handler().post(runnable);
            }
        });
    }

    public void showBusStationDetail(Bundle arguments) {
        try {
            // The station id comes from "sid" and reads as 0 when missing. The same id raises the
            // sheet to peek index 1; a different one goes to changeStation.
            int busLineId = arguments.getInt("sid");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusStationSheet) {
                if (((BusStationSheet) bottomSheet.getInnerFragment()).getStationId() == busLineId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusStationSheet) bottomSheet.getInnerFragment()).changeStation(busLineId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, BusStationSheet.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();

                showHelper();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A bus line is matched by its long "bid". A different line is set in place together with its
     * "ln" number and srx/sry origin.
     */
    public void showBusLineDetail(Bundle arguments) {
        try {
            // "bid" is read with getLong, so it has to be stored as a long. "ln" is null when
            // absent.
            long busLineId = arguments.getLong("bid");
            String lineNumber = arguments.getString("ln");

            // The same line id only raises the sheet to peek index 1. A different one replaces the
            // line along with its "ln" number and srx/sry origin.
            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineSheetFragment) {
                if (((BusLineSheetFragment) bottomSheet.getInnerFragment()).getLineId() == busLineId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineSheetFragment) bottomSheet.getInnerFragment())
                            .setLine(busLineId, lineNumber, new MapPos(arguments.getDouble("srx"), arguments.getDouble("sry")));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, BusLineSheetFragment.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();

                showHelper();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBusDetail(Bundle arguments) {
        try {
            // Reads bus id, line id, accessibility flag and position up front. The same bus id
            // raises the sheet; any other id passes all four to setLineData.
            int busId = arguments.getInt("busId");
            long mapLinesId = arguments.getLong("lineId");
            boolean isAccessibility = arguments.getBoolean("is_accessibility");
            MapPos busPos = new MapPos(arguments.getDouble("x"), arguments.getDouble("y"));

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineFragment) {
                if (((BusLineFragment) bottomSheet.getInnerFragment()).getBusId() == busId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineFragment) bottomSheet.getInnerFragment()).setLineData(busId,
                            mapLinesId, isAccessibility, busPos);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                // Unlike most sheets, this one is not set as expandable and gets a single peek
                // height. Exceptions are swallowed without logging.
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, BusLineFragment.class);
                builder.canHide = true;
                builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception ignored) {
        }
    }

    public void showGraveDetail(Bundle arguments) {
        try {
            int pointId = arguments.getInt("point_id");

            // Reuse checks for the broader PoiBottomSheetBase type, so any POI-style inner can
            // take a grave. A different id reloads the whole arguments bundle through
            // restoreFromBundle.
            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheetBase) {
                GamePoint gamePoint = ((PoiBottomSheetBase) bottomSheet.getInnerFragment()).getPoi();

                if (gamePoint != null && gamePoint.getPointId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheetBase) bottomSheet.getInnerFragment()).restoreFromBundle(arguments);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, GraveDetailSheet.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();
                showHelper();
                showFrequentLinkView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMetroStationDetail(Bundle arguments) {
        try {
            int stationId = arguments.getInt("stationId");

            // A missing "stationId" reads as 0. The same station raises the sheet; otherwise
            // loadStation switches it.
            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroStationFragment) {
                if (((MetroStationFragment) bottomSheet.getInnerFragment()).getStationId() == stationId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroStationFragment) bottomSheet.getInnerFragment()).loadStation(stationId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, MetroStationFragment.class);
                builder.canHide = true;
                builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception ignored) {
        }
    }

    public void showCameraDetail(Bundle arguments) {
        try {
            int camId = arguments.getInt("cam_id");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CameraDetailFragment) {
                // For cameras, the same id recentres the map with showOnMap instead of changing
                // the peek state. A different id updates the camera, title and position in place.
                if (((CameraDetailFragment) bottomSheet.getInnerFragment()).getCamId() == camId) {
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).showOnMap();
                } else {
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).updateCamera(camId,
                            arguments.getString("title"), new MapPos(arguments.getDouble("x"), arguments.getDouble("y")));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, CameraDetailFragment.class);
                builder.canHide = true;
                // The sheet's only peek height is CameraDetailFragment.imageSize.
                builder.setPeekHeights(new float[]{CameraDetailFragment.imageSize});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCultureEventDetail(Bundle arguments) {
        try {
            int eventId = arguments.getInt("event_id");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CultureEventSheet) {
                // The same event id raises the sheet. Otherwise updateEvent receives the position
                // and five string fields, and any missing string key passes null.
                if (((CultureEventSheet) bottomSheet.getInnerFragment()).getEventId() == eventId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((CultureEventSheet) bottomSheet.getInnerFragment())
                            .updateEvent(eventId,
                                    new MapPos(arguments.getDouble("x"), arguments.getDouble("y")),
                                    arguments.getString("name"),
                                    arguments.getString("description"),
                                    arguments.getString("unit"),
                                    arguments.getString("date"),
                                    arguments.getString("link"));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, CultureEventSheet.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showEventDetail(Bundle arguments) {
        try {
            MapPos eventPos = new MapPos(arguments.getDouble("x"), arguments.getDouble("y"));

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof EventDetailFragment) {
                MapPos currentPos = ((EventDetailFragment) bottomSheet.getInnerFragment()).getPosition();
                // Events have no id, so identity is exact equality of both coordinates. The same
                // position recentres the map; any other position rewrites title, description, icon
                // and position.
                if (currentPos.getX() == eventPos.getX() && currentPos.getY() == eventPos.getY()) {
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).showOnMap();
                } else {
                    ((EventDetailFragment) bottomSheet.getInnerFragment())
                            .updateEvent(arguments.getString("title"),
                                    arguments.getString("description"),
                                    arguments.getInt("icon"),
                                    eventPos);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, EventDetailFragment.class);
                builder.canHide = true;
                builder.setPeekHeights(new float[]{EventDetailFragment.offset});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRoadDetailByPos(Bundle arguments) {
        try {
            // No identity check here: an existing MapInfoPopup always receives the new point
            // through onPointSelected.
            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MapInfoPopup) {
                ((MapInfoPopup) bottomSheet.getInnerFragment()).onPointSelected(new MapPos(arguments.getDouble("x"), arguments.getDouble("y")));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, MapInfoPopup.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();
                showHelper();
                showFrequentLinkView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRoadDetailByNode(Bundle arguments) {
        try {
            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MapInfoPopup) {
                MapInfoPopup roadDetail = ((MapInfoPopup) bottomSheet.getInnerFragment());
                MapPos mapPos = new MapPos(arguments.getDouble("x"), arguments.getDouble("y"));
                // Refreshes the existing popup with position, title, type and zoom; a missing
                // "zoom" reads as 0.0f.
                roadDetail.showPlaceDetails(mapPos, arguments.getString("title"), arguments.getString("type"), arguments.getFloat("zoom"));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, MapInfoPopup.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();
                showHelper();
                showFrequentLinkView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOnlineRealtimePointDetail(Bundle arguments) {
        try {
            // This sheet uses the "id" key, not "point_id". A different id also passes the "icon"
            // string and position to setItem.
            int pointId = arguments.getInt("id");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiDetailSheet) {
                if (((PoiDetailSheet) bottomSheet.getInnerFragment()).getPoiId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiDetailSheet) bottomSheet.getInnerFragment()).setItem(pointId, arguments.getString("icon"),
                            new MapPos(arguments.getDouble("x"), arguments.getDouble("y")));
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, PoiDetailSheet.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOnlinePointDetail(Bundle arguments) {
        try {
            int pointId = arguments.getInt("point_id");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null &&
                    bottomSheet.getInnerFragment() instanceof CapacityInfoSheet) {
                // A null result from getPoi throws here, and the catch below only logs it. The
                // same point id raises the sheet; otherwise the inner sheet is asked to load the
                // new point.
                if (((CapacityInfoSheet) bottomSheet.getInnerFragment()).getPoi().getPointId() == pointId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheet) bottomSheet.getInnerFragment()).loadPoi(pointId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, CapacityInfoSheet.class);
                builder.canHide = true;
                builder.setCanExpand(true);
                builder.setPeekHeights(PoiDetailFragment.defaultPeekHeight, PoiDetailFragment.currentPeekHeight);
                builder.setFragmentArgs(arguments);
                builder.build().show();
                showHelper();
                showFrequentLinkView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No reuse check: every call builds and shows a new sheet with one peek height.
     */
    public void showPersonWhereIs(Bundle arguments) {
        try {
            BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, PlayerLocationSheet.class);
            builder.canHide = true;
            builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
            builder.setFragmentArgs(arguments);
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTaxiDetail(Bundle arguments) {
        try {
            // A missing "tid" reads as 0. The same taxi raises the sheet; otherwise loadTaxi
            // switches it.
            int taxiId = arguments.getInt("tid");

            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof TaxiInfoPopup) {
                if (((TaxiInfoPopup) bottomSheet.getInnerFragment()).getTaxiId() == taxiId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((TaxiInfoPopup) bottomSheet.getInnerFragment()).loadTaxi(taxiId);
                }
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, TaxiInfoPopup.class);
                builder.canHide = true;
                builder.setPeekHeights(new float[]{PoiDetailFragment.defaultPeekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMeasure(Bundle arguments) {
        try {
            // No reuse check: every call builds a new sheet whose single peek height is
            // MeasureDetailFragment.peekHeight.
            BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, MeasureDetailFragment.class);
            builder.canHide = true;
            builder.setPeekHeights(new float[]{MeasureDetailFragment.peekHeight});
            builder.setFragmentArgs(arguments);
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMessage(Bundle arguments) {
        try {
            // An existing message sheet only has its text replaced from "message"; there is no id
            // to compare.
            if (bottomSheet.isShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MessageDetailFragment) {
                ((MessageDetailFragment) bottomSheet.getInnerFragment()).setMessage(arguments.getString("message"));
                if (getActivity() != null && getActivity() instanceof MainActivity2) {
                    MainActivity2 main = (MainActivity2) getActivity();
                    main.detailOpening = false;
                }
            } else {
                BottomSheetBuilder.Builder builder = new BottomSheetBuilder.Builder<>(getActivity(), bottomSheet, MessageDetailFragment.class);
                builder.canHide = true;
                builder.setPeekHeights(new float[]{MessageDetailFragment.peekHeight});
                builder.setFragmentArgs(arguments);
                builder.build().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showHelper() {
        // The helper row appears only when the sheet has two or more peek heights. When shown, it
        // is reset to its first-state label and info icon, whatever the current index.
        if (bottomSheet.getPeekSheetSize() <= 1) {
            helperView.setVisibility(View.GONE);
        } else if (bottomSheet.getPeekSheetSize() > 1) {
            helperView.setVisibility(View.VISIBLE);
            helperText.setText("\u0646\u0645\u0627\u06cc\u0634 \u062c\u0632\u06cc\u06cc\u0627\u062a");
            helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * The frequent-link row and the user helper row are mutually exclusive here; showing one hides
     * the other.
     */
    public final void showFrequentLinkView() {
        frequentLinkView.setVisibility(View.VISIBLE);
        userHelperView.setVisibility(View.GONE);
    }

    public void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
    }

    public void hideMenuButton() {
        menuButton.setVisibility(View.GONE);
    }

    public void showCenterScreen() {
        centerScreenImage.setVisibility(View.VISIBLE);
    }

    public void hideCenterScreen() {
        centerScreenImage.setVisibility(View.GONE);
    }

    public void showStreetView(MapPos pos) {
        // Converts from map projection to WGS84. The converted value is stored as the tag on both
        // the layout and the image, and that tag is what the lookup result and the click handler
        // read.
        MapPos posWGS84 = MapView.PROJECTION.toWgs84(pos);
        getStreetViewLayout(this).setTag(posWGS84);
        getStreetViewImage(this).setTag(posWGS84);
        // Runs on the thread pool rather than the default serial executor, so a slow lookup does
        // not queue behind other AsyncTasks. The layout stays hidden until a result passes the
        // checks in onPostExecute.
        new PanoramaLookupTask(posWGS84.getX(), posWGS84.getY(), getPanoramaLayerIds()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void hideStreetView() {
        // Clearing the tag makes any lookup still in flight discard its result.
        getStreetViewLayout(this).setVisibility(View.GONE);
        getStreetViewLayout(this).setTag(null);
    }

    public final FloatMapFragment getMapFragment() {
        // Returns null when the fragment is not ready; dismissSheet and the show listener check
        // for null before touching the map.
        if (isReady())
            return ((MainActivity2) getActivity()).getFloatMapFragment();
        return null;
    }

    /**
     * Static accessors that the inner PanoramaLookupTask calls with the outer instance.
     */
    public static boolean isActivityAttached(FloatBottomSheetFragment fragment) {
        return fragment.isReady();
    }

    public static RelativeLayout getStreetViewLayout(FloatBottomSheetFragment fragment) {
        return fragment.streetViewLayout;
    }

    public static ImageView getStreetViewImage(FloatBottomSheetFragment fragment) {
        return fragment.streetViewImage;
    }

    // Layer ids sent with the panorama lookup
    public final int[] getPanoramaLayerIds() {
        // Builds a new array of 25 consecutive ids on every call, sent in this order in the lookup
        // body.
        return new int[]{
                201,
                202,
                203,
                204,
                205,
                206,
                207,
                208,
                209,
                210,
                211,
                212,
                213,
                214,
                215,
                216,
                217,
                218,
                219,
                220,
                221,
                222,
                223,
                224,
                225
        };
    }
}
