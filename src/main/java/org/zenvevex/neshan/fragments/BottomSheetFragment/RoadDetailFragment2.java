/*
 * Shows a bottom sheet for a tapped map position in one of two modes: road mode, when the
 * arguments carry a title, a type and a positive zoom, and point mode otherwise. Both modes go
 * through showPlaceDetails, which selects the point, builds the menu and action list, and starts
 * an address lookup. Point mode then adds its own rows, posts a panorama event and starts a
 * RoadFetchThread. That thread posts a network road reply and a local point cache to the current
 * EntityHandler, which applies them on the main thread through applyRoadEntity. showRoad and
 * onMapMoved call resetState before they show a new road or point.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.handler.ActivityHandler;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.HighwayNameFormatter;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.model.BottomSheetLayout.ActionItem;
import org.zenvevex.neshan.model.PanelAction;
import org.zenvevex.neshan.routing.V2.PointCache;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import com.carto.core.MapPos;

public class RoadDetailFragment2 extends MapBottomSheetFragment {

    /**
     * True while the sheet is in road mode; showPlaceDetails reads it to leave out the
     * personal-place entries, and onMenuSelected reads it to choose the zoom.
     */
    private boolean fromRoadData = false;
    /**
     * Zoom passed in for road mode; onMenuSelected recenters at this zoom instead of the map's
     * current zoom.
     */
    private float zoomLevel = 0;
    /**
     * Last road applied by applyRoadEntity; the name and report rows pass it to the road editor,
     * and it stays null until a reply arrives.
     */
    private RoadEntity roadEntity;

    /**
     * Rows that showPointMenu creates hidden; applyRoadEntity makes them visible once a road is
     * known.
     */
    private View addPlaceView, nameItemView, reportItemView;
    /**
     * WGS84 form of the position whose panorama was requested; onMapMoved compares against it, and
     * resetState clears it.
     */
    private MapPos panoramaPos;
    /**
     * Handler that the latest RoadFetchThread reports to; EntityHandler drops messages that reach
     * any older handler.
     */
    private EntityHandler entityHandler;

    @Override
    protected void setupViews() {
        super.setupViews();
        // Bundle.getFloat returns 0 for a missing key, so a bundle without a zoom falls through to
        // point mode even when it has a title and a type.
        final MapPos pos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        String title = getArguments().getString("title");
        String type = getArguments().getString("type");
        float zoom = getArguments().getFloat("zoom");
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(type) && zoom > 0) {
            showRoadInfo(pos, title, type, zoom);
        } else {
            showPoint(pos);
        }

    }

    private void showRoadInfo(final MapPos pos, String title, String type, final float zoom) {
        // fromRoadData must be set before showPlaceDetails runs, because that method reads it to
        // drop the personal-place menu entry and actions.
        fromRoadData = true;
        zoomLevel = zoom;
        increasePeekHeight(16);
        showPlaceDetails(pos);
        setHeader1(title, R.color.theme_color, R.color.white);
        setIcon(IconLoader.getIcon(getContext(), type), null, 1);
        ((MainActivity2) getActivity()).sendEvent(new Intent("CAN_NOT_EXPAND"));
        hideLoading();
        // Routing targets pos and uses the current first header text as the destination name.
        setActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).startRouting(null, null, pos, getHeader1Text(), false, true);
            }
        });
    }

    private void showPoint(MapPos pos) {
        fromRoadData = false;
        showPlaceDetails(pos);
        showPointMenu(pos);
        final Intent i = new Intent("CAN_EXPAND");

        ((MainActivity2) getActivity()).sendEvent(i);
    }

    public void onMapMoved(MapPos p) {
        // The incoming position is projected to WGS84 so it can be compared with panoramaPos. Only
        // an exact match of both coordinates counts as the same point. Any other position, or no
        // panorama yet, resets the sheet and reopens point mode at p.
        MapPos pos = MapView.projection.toWgs84(p);
        if (panoramaPos == null || pos.getX() != panoramaPos.getX() || pos.getY() != panoramaPos.getY()) {
            resetState();
            showPoint(p);
        }
    }

    public void showRoad(MapPos p, String title, String type, float zoom) {
        // Clears the previous point's state before switching to road mode.
        resetState();
        showRoadInfo(p, title, type, zoom);
    }

    @Override
    protected void onMenuItemSelected(int option) {
        super.onMenuItemSelected(option);
        // Option numbers match the PanelAction ids added in showPlaceDetails; in road mode, ids 1
        // and 2 are never offered.
        switch (option) {
            case 0:
                focusOnPosition();
                break;
            case 1:
                addPersonalPlace();
                break;
            case 2:
                openMetroTiming();
                break;
            case 3:
                openMetroPrice();
                break;
            // Measurement starts from the position that showPlaceDetails stored in extras.
            case 4:
                ((MainActivity2) getActivity()).startMeasurement((MapPos) extras.get("pos"));
                break;

        }
    }

    /**
     * Shares the selected position as plain text: an optional title line, then a maps query with
     * latitude before longitude. For a WGS84 position x=51.4, y=35.7, the text ends in
     * q=35.7,51.4.
     */
    private void openMetroPrice() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        StringBuilder stringBuilder = new StringBuilder();
        // A title is present only after applyRoadEntity has stored a road name.
        if (extras.get("title") != null) {
            stringBuilder.append(extras.get("title")).append('\n');
        }

        MapPos mapPos = MapView.projection.toWgs84((MapPos) extras.get("pos"));
        stringBuilder.append("http://maps.google.com/maps?");
        stringBuilder.append("q=").append(mapPos.getY()).append(",").append(mapPos.getX());
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringBuilder.toString());
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
    }

    /**
     * Opens the add-place screen for the stored position and passes along the current map zoom,
     * rotation and focus coordinates.
     */
    private void openMetroTiming() {
        MapPos mapPos = (MapPos) extras.get("pos");
        MapView mView = getMapView();
        ActivityHandler.openAddPlace(getContext(), 1, mapPos.getX(), mapPos.getY(), -1, -1, mView.getZoom(), mView.getMapRotation(), mView.getFocusPos().getX(), mView.getFocusPos().getY());
    }

    /**
     * Common setup for both modes. If the main activity is not attached, the sheet closes and
     * nothing else runs.
     */
    private void showPlaceDetails(final MapPos pos) {
        if (isNotMainActivityAttached()) {
            closeBottomSheet();
            return;
        }
        ((MainActivity2) getActivity()).getMapLayers().setSelectedPoint(pos);
        // The stored pos is read later by the menu handlers, the measurement action and sharing.
        extras.put("pos", pos);
        List menuList = new ArrayList<>();
        menuList.add(menuItems.get("near"));
        menuList.add(menuItems.get("share"));
        if (!fromRoadData) {
            menuList.add(menuItems.get("personal"));
        }
        setFrequentActions(menuList);

        // These action ids are the option numbers that onMenuItemSelected handles.
        actionList.add(new PanelAction(0, "این دوربرها"));
        if (!fromRoadData) actionList.add(new PanelAction(1, "ذخیره در مکان‌های شخصی"));
        if (!fromRoadData) actionList.add(new PanelAction(2, "اضافه کردن مکان"));
        actionList.add(new PanelAction(3, "اشتراک گذاری"));
        actionList.add(new PanelAction(4, "اندازه‌گیری"));
        // Runs on the thread pool, so it does not queue behind other AsyncTasks; its result fills
        // the second header.
        new AddressLookupTask(getActivity(), pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Coordinate row; tapping it copies the formatted, normalized position to the clipboard.
        addItem(new ActionItem(StringUtils.formatPosition(pos), R.drawable.ic_gps_fixed_white_18dp, new Runnable() {
            @Override
            public void run() {
                DeviceUtils.copyToClipboard(getActivity(), StringUtils.normalize(StringUtils.formatPosition(pos)), "موقعیت");
            }
        }), true);

        // A Telegram button is offered only when that app is installed.
        if (DeviceUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            showTelegramButton();
        }
        increasePeekHeight(8);
        showMenuButton();
        reloadPeekSize();
    }

    /**
     * Looks up an address off the main thread. It shows the result as the second header only if
     * the fragment is still attached and the result is non-empty.
     */
    private class AddressLookupTask extends AsyncTask<Void, Void, String> {
        private MapPos pos;
        private Context context;

        public AddressLookupTask(Context context, MapPos pos) {
            this.context = context;
            this.pos = pos;
        }

        protected String doInBackground(Void... voids) {
            return HighwayNameFormatter.getAddress(context, pos);
        }

        protected void onPostExecute(String admin) {
            super.onPostExecute(admin);
            if (isMainActivityAttached() && StringUtils.isNotEmpty(admin)) {
                setHeader2(admin, R.color.dark_gray, R.color.white);
            }
        }
    }


    /**
     * Point-mode setup that runs after showPlaceDetails. It recenters the map on pos at the
     * current zoom, adds the point rows, requests a panorama and starts the road lookup.
     */
    private void showPointMenu(final MapPos pos) {
        ((MainActivity2) getActivity()).getMapLayers().setSelectedPoint(pos);
        ((MainActivity2) getActivity()).getMap().moveTo(pos, ((MainActivity2) getActivity()).getMap().getZoom(), 0.5f);
        setHeader1("نقطه انتخاب شده", R.color.theme_color, R.color.white);
        setIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1);
        // The name row is needed only for unnamed roads, so it starts hidden and applyRoadEntity
        // reveals it.
        nameItemView = addItem(new ActionItem("اضافه کردن نام معبر", R.drawable.ic_location_on_white_18dp, new Runnable() {
            @Override
            public void run() {
                ActivityHandler.openRoadEditor(getActivity(), roadEntity, pos);
            }
        }), false);
        nameItemView.setVisibility(View.GONE);
        addItem(new ActionItem("اضافه کردن مکان جدید", R.drawable.ic_add_location_white_18dp, new Runnable() {
            @Override
            public void run() {
                MapView mView = getMapView();
                ActivityHandler.openAddPlace(getContext(), 1, pos.getX(), pos.getY(), -1, -1, mView.getZoom(), mView.getMapRotation(), mView.getFocusPos().getX(), mView.getFocusPos().getY());
            }
        }), true);
        addPlaceView = addSeparator(true);
        addPlaceView.setVisibility(View.GONE);
        addItem(new ActionItem("اندازه‌گیری", R.drawable.ic_straighten_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).startMeasurement((MapPos) extras.get("pos"));
            }
        }), true);
        addPlaceView.setVisibility(View.VISIBLE);
        increasePeekHeight(17);
        // The report row also starts hidden, because it needs roadEntity, which stays null until a
        // road arrives.
        reportItemView = addItem(new ActionItem("گزارش اشکال برای این معبر", R.drawable.ic_report_white_18dp, new Runnable() {
            @Override
            public void run() {
                ActivityHandler.openRoadEditor(getActivity(), roadEntity, pos);
            }
        }), false);
        reportItemView.setVisibility(View.GONE);

        if (StringUtils.isNotEmpty("http://panorama.example/GisProxy_/PanoService/")) {
            // The panorama request carries map-projection coordinates, while panoramaPos keeps the
            // WGS84 form for onMapMoved.
            Intent intent = new Intent("SHOW_PANORAMA");
            intent.putExtra("x", pos.getX());
            intent.putExtra("y", pos.getY());
            ((MainActivity2) getActivity()).sendEvent(intent);
            panoramaPos = MapView.projection.toWgs84(pos);
        }
        reloadPeekSize();

        // Replaced on every call, so replies from an earlier RoadFetchThread go to the old
        // handler, which drops them because it is no longer current.
        entityHandler = new EntityHandler(this);
        // Loading stays visible until the first message reaches the current EntityHandler.
        showLoading();
        setActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).startRouting(null, null, pos, getHeader1Text(), false, true);
            }
        });
        // Started after entityHandler is replaced, because the thread copies that field when it is
        // constructed.
        new RoadFetchThread(pos).start();
    }

    @Override
    protected void resetState() {
        // Besides the base reset, this hides the panorama and the float map's loading indicator
        // when attached. It also forgets panoramaPos, so the next onMapMoved always reopens point
        // mode.
        super.resetState();
        if (isMainActivityAttached()) {
            ((MainActivity2) getActivity()).sendEvent(new Intent("HIDE_PANORAMA"));
            if (getFloatMapFragment() != null) {
                getFloatMapFragment().hideLoading();
            }
        }
        panoramaPos = null;
    }

    /**
     * Delivers fetch results on the main thread. It holds the fragment weakly, so a pending
     * message does not keep a closed fragment alive. It ignores messages once a newer handler has
     * replaced it.
     */
    private static class EntityHandler extends Handler {
        private WeakReference<RoadDetailFragment2> fragmentRef;
        /**
         * Set once this handler has applied a road entity.
         */
        boolean entityLoaded = false;

        EntityHandler(RoadDetailFragment2 fragment) {
            fragmentRef = new WeakReference<RoadDetailFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RoadDetailFragment2 fragment = fragmentRef.get();
            if (fragment != null && fragment.entityHandler == this) {
                // Every message to the current handler hides loading, even one that is then
                // ignored, such as a null response body.
                fragment.hideLoading();
                Object obj = msg.obj;
                // A message is applied only when its object is a RoadEntity and either is not a
                // PointCache or this handler has already applied an entity. Null objects fail both
                // instanceof checks.
                if ((!(obj instanceof PointCache) || entityLoaded) && obj instanceof RoadEntity) {
                    entityLoaded = true;
                    fragment.applyRoadEntity((RoadEntity) obj);
                }
            }
        }
    }

    /**
     * Fills the header, icon and rows from a road. It runs only while attached with a non-null
     * entity and context. Any exception is printed, which can leave the rows partly updated.
     */
    private void applyRoadEntity(final RoadEntity entity) {
        boolean isAttached = isMainActivityAttached();
        try {
            if (isAttached && entity != null && getContext() != null) {
                roadEntity = entity;
                addPlaceView.setVisibility(View.VISIBLE);
                reportItemView.setVisibility(View.VISIBLE);
                increasePeekHeight(32);

                String typeTitle;
                // A bridge flag takes precedence over a tunnel flag, and both take precedence over
                // the highway type title.
                if (roadEntity.bridge != null && roadEntity.bridge == 1) {
                    typeTitle = "پل";
                } else if (roadEntity.tunnel != null && roadEntity.tunnel == 1) {
                    typeTitle = "تونل";
                } else {
                    typeTitle = HighwayNameFormatter.getTypeTitle(roadEntity.highway);
                }

                // An unnamed road gets the type title plus a fixed suffix and shows the add-name
                // row, with extra peek height for it.
                if (!roadEntity.hasName(getContext())) {
                    roadEntity.name = typeTitle + " بدون نام";
                    nameItemView.setVisibility(View.VISIBLE);
                    increasePeekHeight(32);
                } else {
                    // The Arabic yeh is replaced with the Persian yeh before matching. The type
                    // title is prefixed unless the name already contains it or one of the square
                    // or boulevard words; for type title T and name N, the header becomes T N.
                    String temp = roadEntity.name.replace("ي", "ی");
                    if (!(temp.contains("میدان") || temp.contains(typeTitle)
                            || temp.contains("بلوار") || temp.contains("بولوار"))) {
                        temp = typeTitle + " " + temp;
                    }
                    roadEntity.name = temp;
                }
                setHeader1Text(roadEntity.name);
                // Stored so that sharing includes the road name as its first line.
                extras.put("title", roadEntity.name);
                // A name that contains the square word gets the square icon; any other name gets
                // the icon for its highway type.
                if (!roadEntity.name.contains("میدان")) {
                    setIcon(IconLoader.getIcon(getContext(), HighwayNameFormatter.getIconName(roadEntity.highway)), null, 1);
                } else {
                    setIcon(IconLoader.getIcon(getContext(), "square"), null, 1);
                }
                reloadPeekSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches road data for pos off the main thread. The handler is copied from entityHandler when
     * the thread is built, so later replacements do not redirect its replies.
     */
    private class RoadFetchThread extends Thread {
        MapPos pos;
        final EntityHandler handler = entityHandler;

        RoadFetchThread(MapPos pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            // The network request runs asynchronously through Retrofit. Its reply is posted with
            // the response body, which can be null, and a failure only prints the error.
            DatabaseHelper.getRoadApi().getRoad(pos.getX(), pos.getY())
                    .enqueue(new Callback<RoadEntity>() {
                        @Override
                        public void onResponse(Call<RoadEntity> call, Response<RoadEntity> response) {
                            handler.obtainMessage(0, response.body()).sendToTarget();
                        }

                        @Override
                        public void onFailure(Call<RoadEntity> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
            // The local point cache lookup runs on this thread, and its result is posted whatever
            // it is; it can reach the handler before or after the network reply.
            PointCache pointCache = HighwayNameFormatter.getPointCache(getActivity(), pos);
            handler.obtainMessage(0, pointCache).sendToTarget();
        }

    }

    @Override
    public void onMenuSelected(int position) {
        super.onMenuSelected(position);
        // Point mode keeps the current map zoom, while road mode returns to zoomLevel.
        if (!fromRoadData) {
            if (position == 0) {
                if (extras.get("pos") != null)
                    ((MainActivity2) getActivity()).getMap().moveTo((MapPos) extras.get("pos"), ((MainActivity2) getActivity()).getMap().getZoom(), 0.5f);
            } else if (position == 1) {
                if (extras.get("pos") != null)
                    focusPositionAboveSheet((MapPos) extras.get("pos"), DimensionUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        } else {
            if (position == 0) {
                if (extras.get("pos") != null)
                    ((MainActivity2) getActivity()).getMap().moveTo((MapPos) extras.get("pos"), zoomLevel, 0.5f);
            } else if (position == 1) {
                if (extras.get("pos") != null)
                    focusPositionAboveSheet((MapPos) extras.get("pos"), DimensionUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }
}
