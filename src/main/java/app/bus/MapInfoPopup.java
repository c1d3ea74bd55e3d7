/*
 * Shows a map bottom sheet either for a named place, when the arguments carry a title, type and
 * positive zoom, or for any tapped point. For a point, showPointActions records the position in
 * poiData and fills the share row, popup menu and coordinate button, then starts a background
 * neighborhood lookup. showPointMenu then adds buttons, creates a fresh PopupHandler and starts
 * PanoramaLoader, which posts road lookups back to that handler. A RoadEntity result reaches
 * showRoadInfo, which names the road and reveals the measure and report buttons. The cannotExpand
 * flag, set by whichever path opened the sheet, controls the camera zoom in onSheetState and
 * whether "add place" is offered.
 */
package app.bus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.carto.core.MapPos;
import com.carto.ui.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.data.ServiceFactory;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.maptiles.LayerHelper;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import app.routing.model.PointCache;
import app.map.ui.PoiDetailFragment;
import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.RoadNameHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class MapInfoPopup extends PoiDetailFragment {

    public MapPos wgsPos;
    public RoadEntity road;
    public View measureButton;
    public View reportButton;
    public View unnamedLabel;
    public PopupHandler handler;
    public boolean cannotExpand=false;
    public float zoomLevel=0;

    @Override
    public void initScrollState() {

        super.initScrollState();

        // Bundle getters return 0 for missing keys, so a bundle without "zoom" fails the zoom>0
        // test below and falls back to the point view.
        MapPos pos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        String title = getArguments().getString("title");
        String logoPath = getArguments().getString("type");
        float zoom = getArguments().getFloat("zoom");

        // All three must be present: for example, a title, type "cafe" and zoom 15 open the place
        // view; the same bundle with zoom 0 opens the point view.
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(logoPath) && zoom>0){
            showPlace(pos, title, logoPath, zoom);
        } else {
            showPointInfo(pos);
        }
    }

    @Override
    public void resetViews() {
        super.resetViews();

        if (isAttachedToMainActivity()) {
            ((MainActivity2)getActivity()).dispatchIntentToTop(new Intent("HIDE_PANORAMA"));
        }

        // Clearing wgsPos makes the next onPointSelected rebuild the sheet even when the same
        // point is tapped again.
        wgsPos = null;
    }

    @Override
    public void onPeekHeightChanged(int state) {

        super.onPeekHeightChanged(state);

        // The state values are the ids given to ActionPopupItem in showPointActions; id 2 is only
        // offered when cannotExpand is false.
        switch (state) {
            case 0:
                showNearbyPlaces();
                break;
            case 1:
                openLocationInMap();
                break;
            case 2:
                addPlaceAtPos();
                break;
            case 3:
                sharePosition();
                break;
            case 4:
                ((MainActivity2)getActivity()).showMeasure((MapPos)poiData.get("pos"));
                break;
            case 5:
                ActivityNavigator.startEventReport(getContext(), (MapPos)poiData.get("pos"));
        }
    }

    /**
     * Moves the pin and centres the map on pos at the current zoom, then builds the point-specific
     * buttons and starts the road lookup.
     */
    public final void showPointMenu(final MapPos pos) {

        ((MainActivity2) getActivity()).getFloatMapFragment().replacePin(pos);
        ((MainActivity2) getActivity()).getMapView().focusAndZoom(pos, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);

        setHeaderTextWithColor("نقطه انتخاب شده", R.color.theme_color, R.color.white);
        setIconTinted(this.getResources().getDrawable(R.drawable.ic_marker), null, 1);

        addSimpleButton(new BottomSheetLayoutSimpleButtonItem("اضافه کردن مکان جدید", R.drawable.ic_add_location_white_18dp, () -> {
            MapView mapView = getMapView();

            ActivityNavigator.startAddPoint(getContext(), 1,
                    pos.getX(), pos.getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
        }), true);

        measureButton = addDivider(true);
        measureButton.setVisibility(View.GONE);

        addSimpleButton(new BottomSheetLayoutSimpleButtonItem("اندازه\u200cگیری", R.drawable.ic_straighten_white_18dp, () -> {
            ((MainActivity2)getActivity()).showMeasure((MapPos)poiData.get("pos"));
        }), true);
        measureButton.setVisibility(View.VISIBLE);

        addPeekHeight(17);

        // The report lambda reads the road field when clicked, so it reports whichever road
        // showRoadInfo last stored; the button stays hidden until then.
        reportButton = addSimpleButton(new BottomSheetLayoutSimpleButtonItem("گزارش اشکال برای این معبر", R.drawable.ic_report_white_18dp, () -> {
            ActivityNavigator.startErrorRoadReport(getActivity(), road, pos);
        }), false);
        reportButton.setVisibility(View.GONE);

        // The panorama is only requested when a panorama service address is set
        if (StringUtils.isNotEmpty("http://panorama.example/GisProxy_/PanoService/")) {
            Intent intent = new Intent("SHOW_PANORAMA");
            intent.putExtra("x", pos.getX());
            intent.putExtra("y", pos.getY());

            ((MainActivity2)getActivity()).dispatchIntentToTop(intent);
            // The WGS84 position is kept so onPointSelected can ignore a repeat selection of the
            // same point.
            wgsPos = org.zenvevex.carto.map.android.view.MapView.PROJECTION.toWgs84(pos);
        }

        reloadPeekSize();

        // The handler must be replaced before PanoramaLoader is built, because the loader captures
        // it and later compares it with this field to drop replies from earlier selections.
        handler = new PopupHandler(this);
        showLoading();

        addActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> ((MainActivity2)getActivity()).showRouting(null, null, pos, getHeaderText(), false, true, true));

        new PanoramaLoader(pos).start();
    }

    /**
     * showPointActions runs first because it stores pos in poiData, which the menu buttons and
     * sheet states read.
     */
    public final void showPointInfo(final MapPos pos) {
        cannotExpand = false;

        showPointActions(pos);

        showPointMenu(pos);

        ((MainActivity2)getActivity()).dispatchIntentToTop(new Intent("CAN_EXPAND"));
    }

    /**
     * Opens the add-point screen for the stored position, passing the map's current zoom, rotation
     * and focus so that screen can match the camera.
     */
    public final void addPlaceAtPos() {
        MapPos pos = (MapPos)poiData.get("pos");

        MapView mapView = getMapView();

        ActivityNavigator.startAddPoint(getContext(), 1,
                pos.getX(), pos.getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    public void sharePosition() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        StringBuilder message = new StringBuilder();

        if (poiData.get("title") != null) {
            message.append(poiData.get("title")).append('\n');
        }

        // MapPos x is longitude and y latitude, so the query is written y first: a WGS84 point
        // x=51.4, y=35.7 gives q=35.7,51.4.
        MapPos wgsPos = org.zenvevex.carto.map.android.view.MapView.PROJECTION.toWgs84((MapPos)poiData.get("pos"));

        shareIntent.putExtra(Intent.EXTRA_TEXT, message.append("http://maps.google.com/maps?")
                .append("q=")
                .append(wgsPos.getY())
                .append(",")
                .append(wgsPos.getX())
                .toString());

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    public void showPlaceDetails(MapPos pos, String title, String logoPath, float zoom) {

        // Clears the previous sheet content so the place buttons are not added on top of the old
        // ones.
        resetViews();
        showPlace(pos, title, logoPath, zoom);
    }

    public final void showPlace(MapPos pos, String title, String logoPath, float zoom) {

        // Must be set before showPointActions, which skips the "add place" item when it is true.
        cannotExpand = true;

        this.zoomLevel = zoom;

        addPeekHeight(16);

        showPointActions(pos);

        setHeaderTextWithColor(title, R.color.theme_color, R.color.white);

        setIconTinted(LayerHelper.getLayerDrawable(getContext(), logoPath), null, 1);

        ((MainActivity2)getActivity()).dispatchIntentToTop(new Intent("CAN_NOT_EXPAND"));

        // No road lookup is started for a place, so loading is hidden right away.
        hideLoading();

        addActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> ((MainActivity2)getActivity()).showRouting(null, null, pos, getHeaderText(), false, true, true));
    }

    @Override
    public void onSheetState(int state) {

        super.onSheetState(state);

        // The two branches differ only in state 0: a point keeps the map's current zoom, while a
        // place returns to the zoom it was opened with.
        if (!cannotExpand) {
            switch(state) {
                case 0:
                    if (poiData.get("pos") != null) {
                        ((MainActivity2)getActivity()).getMapView().focusAndZoom((MapPos)poiData.get("pos"), ((MainActivity2)getActivity()).getMapView().getZoom(), 0.5f);
                    }
                    break;

                case 1:
                    if (poiData.get("pos") != null) {
                        // The map is offset by the peek height minus 56 dp, converted to pixels;
                        // for example, a 200 dp peek gives a 144 dp offset.
                        flyToPosition((MapPos)poiData.get("pos"), ViewUtils.dpToPx(getContext(), currentPeekHeight - 56), true);
                    }
                    break;
            }
        } else {
            switch(state) {
                case 0:
                    if (poiData.get("pos") != null) {
                        ((MainActivity2)getActivity()).getMapView().focusAndZoom((MapPos)poiData.get("pos"), zoomLevel, 0.5f);
                    }
                    break;

                case 1:
                    if (poiData.get("pos") != null) {
                        flyToPosition((MapPos)poiData.get("pos"), ViewUtils.dpToPx(getContext(), currentPeekHeight - 56), true);
                    }
                    break;
            }
        }
    }

    public final void showPointActions(MapPos pos) {

        // Without the main activity there is no map or pin to update, so the sheet closes instead.
        if (isMainActivityUnavailable()) {
            closeBottomSheet(); return;
        }

        ((MainActivity2)getActivity()).getFloatMapFragment().replacePin(pos);
        poiData.put("pos", pos);

        List frequents = new ArrayList<>();

        if (AppUtils.isAppInstalled(getActivity(), "org.telegram.messenger")) {
            frequents.add(frequentItems.get("telegram"));
        }

        frequents.add(frequentItems.get("share"));
        frequents.add(frequentItems.get("personal"));

        showFrequentActions(frequents);

        popupItems.add(new ActionPopupItem(0, "این دوروبرها"));
        popupItems.add(new ActionPopupItem(1, "ذخیره در مکان\u200cهای شخصی"));

        if (!cannotExpand) {
            popupItems.add(new ActionPopupItem(2, "اضافه کردن مکان"));
        }

        popupItems.add(new ActionPopupItem(3, "اشتراک گذاری"));
        popupItems.add(new ActionPopupItem(4, "اندازه\u200cگیری"));

        // Runs on the thread pool so several lookups can overlap; onPostExecute fills the
        // secondary header.
        new AddressLookupTask(getActivity(), pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The button label is the formatted position, and tapping it copies the normalized form of
        // the same text.
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(pos), R.drawable.ic_gps_fixed_white_18dp, () ->
                AppUtils.copyToClipboard(getActivity(), StringUtils.normalize(StringUtils.formatPosition(pos)), "موقعیت")), true);

        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            onPanelReset();
        }

        addPeekHeight(8);

        showMenuButton();
        reloadPeekSize();
    }

    public void onPointSelected(MapPos pos) {

        MapPos mapPos = org.zenvevex.carto.map.android.view.MapView.PROJECTION.toWgs84(pos);

        // Positions are compared exactly in WGS84; a tap that projects to the stored panorama
        // point keeps the current sheet.
        if (wgsPos == null || mapPos.getX() != wgsPos.getX() || mapPos.getY() != wgsPos.getY()) {
            resetViews();
            showPointInfo(pos);
        }
    }

    public final void showRoadInfo(RoadEntity road){

        // Results can arrive after the fragment detaches, so detached calls and null roads are
        // ignored.
        if (!isAttachedToMainActivity() || road == null) {
            return;
        }
        try{

            if (this.getContext() == null) {
                return;
            }

            this.road = road;

            measureButton.setVisibility(View.VISIBLE);
            reportButton.setVisibility(View.VISIBLE);

            addPeekHeight(32);

            String roadTypeName = "";

            // The type label is chosen in priority order: bridge, then tunnel, then the label for
            // the highway class.
            if (this.road.bridge != null && this.road.bridge == 1) {
                roadTypeName = "پل";
            } else if (this.road.tunnel != null && this.road.tunnel == 1) {
                roadTypeName = "تونل";
            } else {
                roadTypeName = RoadNameHelper.getRoadTypeLabel(this.road.highway);
            }

            if (!this.road.hasName(getContext())) {
                // Unnamed roads get a synthetic name from the type label, and the sheet grows by
                // an extra 32 to fit the unnamed notice.
                this.road.name = roadTypeName + " بدون نام";
                if (unnamedLabel != null) {
                    unnamedLabel.setVisibility(View.VISIBLE);
                }

                addPeekHeight(32);

            } else {
                // Arabic yeh is replaced with Persian yeh so the contains checks below match names
                // written either way.
                String name = this.road.name.replace("ي", "ی");

                if (!name.contains("میدان")
                        && !name.contains(roadTypeName)
                        && !name.contains("بلوار")
                        && !name.contains("بولوار")) {
                    // The type label is prefixed unless the name already contains it or a square
                    // or boulevard word: label T and name N become "T N".
                    name = roadTypeName + " " + name;
                }

                this.road.name = name;
            }

            setHeaderText(this.road.name);

            poiData.put("title", this.road.name);

            // Squares get a dedicated icon; other roads use the icon for their highway category.
            if (!this.road.name.contains("میدان")) {
                setIconTinted(LayerHelper.getLayerDrawable(getContext(), RoadNameHelper.getRoadCategory(this.road.highway)), null, 1);
            } else {
                setIconTinted(LayerHelper.getLayerDrawable(getContext(), "square"), null, 1);
            }

            reloadPeekSize();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Receives lookup results on the thread the handler was created on. The weak reference lets a
     * closed popup be collected even while messages are still queued.
     */
    public static class PopupHandler extends Handler {

        /**
         * Becomes true once a road has been shown; each showPointMenu creates a new handler, so
         * the flag starts false for each point.
         */
        public boolean handled = false;

        public WeakReference<MapInfoPopup> owner;

        public PopupHandler(MapInfoPopup parent) {
            owner = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {

            final MapInfoPopup popup = owner.get();

            if (popup != null) {

                // Every result, including a null body, hides the loading indicator.
                popup.hideLoading();

                if (msg.obj instanceof PointCache && !handled) {
                    return;
                }

                // Only road results from the online lookup update the sheet
                if (msg.obj instanceof RoadEntity) {
                    handled = true;

                    popup.showRoadInfo((RoadEntity)msg.obj);
                }
            }
        }
    }

    /**
     * Looks up the neighborhood name off the main thread and shows it as the secondary header.
     */
    public class AddressLookupTask extends AsyncTask<Void, Void, String> {

        public Context context;
        public MapPos pos;

        public AddressLookupTask(Context context, MapPos pos) {
            this.context = context;
            this.pos = pos;
        }

        @Override
        public String doInBackground(Void... params) {
            return RoadNameHelper.getNeighborhoodName(context, pos);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // The task can finish after the sheet closed, so views are only touched while
            // attached.
            if (isAttachedToMainActivity()) {
                if (StringUtils.isNotEmpty(result)) {
                    setH2TextWithColor(result, R.color.dark_gray, R.color.white);
                }
            }
        }
    }

    /**
     * On its own thread, enqueues the online road lookup and then synchronously looks up the
     * nearest road from local data. Both results are posted to the popup's handler.
     */
    public class PanoramaLoader extends Thread {

        public MapPos pos;
        public PopupHandler target;

        public PanoramaLoader(MapPos pos) {
            this.pos = pos;
            // Captures the handler current at construction; the response callback compares it with
            // the field to detect a newer selection.
            this.target = handler;
        }

        @Override
        public void run() {
            ServiceFactory.getApiService().lookupPlace(pos.getX(), pos.getY()).enqueue(new Callback<RoadEntity>() {
                @Override
                public void onResponse(Call<RoadEntity> call, Response<RoadEntity> response) {

                    // A null body is still posted; the handler ignores it because it is not a
                    // RoadEntity.
                    if (target != handler) {
                        return;
                    }
                    Message msg = target.obtainMessage(0, response.body());
                    msg.sendToTarget();
                }

                @Override
                public void onFailure(Call<RoadEntity> call, Throwable t) {
                    t.printStackTrace();
                    // A failed lookup only clears the loading indicator; the sheet keeps its point
                    // content.
                    hideLoading();
                }
            });

            // The local lookup result is sent through the handler field as it is at this moment.
            PointCache road = RoadNameHelper.findNearestRoad(getActivity(), pos);
            Message message = handler.obtainMessage(0, road);
            message.sendToTarget();
        }
    }
}
