/*
 * Shows a bus station in a bottom sheet. initScrollState reads the station id and starts
 * LoadStationTask, which reads the station's position, title, accessibility flag and its lines
 * (joined through STATION_LINE) from the local spatial database on a pool thread. Back on the main
 * thread, applyStation passes the result to showStation. showStation builds one row per line,
 * keeps each row in busViews and, when the network is up, asks the bus service for live data.
 * bindBusInfo matches the live entries to those rows by line number and rewrites each row's detail
 * with a departure or arrival time; poiData holds the position that onSheetState uses to move the
 * map.
 */
package app.bus;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.data.ServiceFactory;
import transit.overlay.BusLine;
import app.map2.BusInfo;
import app.map2.BusStation;
import app.map.ui.PoiDetailFragment;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTagItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class BusStationSheet extends PoiDetailFragment {

    /**
     * Used by both the database query and the live-data request. It is 0 when the "sid" argument
     * is absent, and changeStation replaces it before reloading.
     */
    public int stationId;

    /**
     * Row views built in showStation, in the order the query returned the lines. bindBusInfo
     * searches this list by each view's tag, so a row that is not in it never gets live times.
     */
    public List<View> busViews;

    @Override
    public void initScrollState() {
        super.initScrollState();

        // An absent key gives 0, which is queried like any other id. If no row has it, the task
        // returns an item with no title or position, and showStation closes the sheet.
        stationId = getArguments().getInt("sid", 0);
        // Must exist before loading starts, because showStation appends to it.
        busViews = new ArrayList<>();

        // The indicator stays until showStation hides it after adding the rows. The task is
        // asynchronous, so this method returns at once.
        showLoading();
        loadStationData();
    }

    public final void showStation(BottomSheetLayoutBusStationItem item) {
        // The task result can arrive after the fragment has left the main activity; the sheet is
        // then closed instead of filled.
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return;
        }

        // A null item comes from an SQLException in the task. A null title or position means no
        // station row matched the id.
        if (item == null || item.title == null || item.pos == null) {
            closeBottomSheet();
            return;
        }

        // Stored for onSheetState, which re-centres the map on this position.
        poiData.put("pos", item.pos);
        setHeaderTextWithColor("ایستگاه " + item.title, R.color.theme_color, R.color.white);
        setH2TextWithColor("خطوط:", R.color.cyan, R.color.white);

        if (item.isAccessibility)
            setIconTinted(getResources().getDrawable(R.drawable.ic_bus_for_disabled), null, 1);
        else
            setIconTinted(getResources().getDrawable(R.drawable.ic_bus), null, 1);

        // Each line row gets a fixed height of 64 dp, converted to pixels.
        int peek = ViewUtils.dpToPx(getContext(), 64);

        String title = "";

        for (int i = 0; i < item.busItems.size(); i++) {
            View view = createBusLineView(item.busItems.get(i));
            busViews.add(view);
            addRow(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, peek));
            title += item.busItems.get(i).lineNumber;

            if (i < item.busItems.size() - 1) {
                title += " - ";
            }
        }

        setSubtitle2(title, R.color.dark_gray, R.color.white);

        hideLoading();
        // Adds 200 to the peek height, then reloadPeekSize applies the new collapsed size.
        addPeekHeight(200);
        reloadPeekSize();

        // The routing action targets the station position and title taken from this item.
        addActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> ((MainActivity2) getActivity()).showRouting(null, null, item.pos, item.title, false, true, true));

        // Offline, the rows keep their detail text from the database and no request is made.
        if (!AppUtils.isNetworkConnected(getActivity())) {
            return;
        }

        // Live arrival times for the lines of this station
        ServiceFactory.getBusService().getStation(stationId).enqueue(new Callback<BusStation>() {
            @Override
            public void onResponse(Call<BusStation> call, Response<BusStation> response) {
                // The response may arrive after the view is gone; the callback then does nothing.
                if (!isFragmentReady(BusStationSheet.this)) {
                    return;
                }

                // Only a non-empty live bus list updates the rows. An empty or missing body leaves
                // the database text in place.
                if (response != null && response.body() != null && response.body().busList != null && response.body().busList.size() > 0) {
                    updateStationInfo(BusStationSheet.this, response.body(), item.title);
                }
            }

            @Override
            public void onFailure(Call<BusStation> call, Throwable throwable) {
                // Failures are only logged, and the rows keep their static text.
                throwable.printStackTrace();
            }
        });
    }

    /**
     * These static helpers forward to instance methods and are called from the network callback
     * and from the task.
     */
    public static boolean isFragmentReady(BusStationSheet fragment) {
        return fragment.isAttachedToMainActivity();
    }

    public static void updateStationInfo(BusStationSheet fragment, BusStation station, String title) {
        fragment.bindBusInfo(station, title);
    }

    public static void applyStation(BusStationSheet fragment, BottomSheetLayoutBusStationItem item) {
        fragment.showStation(item);
    }

    @Override
    public void onSheetState(int newState) {
        super.onSheetState(newState);

        // State 0 centres the map on the station at the current zoom. State 1 flies to it, passing
        // the peek height minus 56 dp in pixels. Other states leave the map alone.
        if (newState == 0) {
            // No position is stored until showStation has run, so earlier state changes are
            // ignored.
            if (poiData.get("pos") != null) {
                ((MainActivity2) getActivity()).getMapView().focusAndZoom((MapPos) poiData.get("pos"),
                        ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
            }
        } else if (newState == 1) {
            if (poiData.get("pos") != null) {
                flyToPosition((MapPos) poiData.get("pos"),
                        ViewUtils.dpToPx(getContext(), currentPeekHeight - 56), true);
            }
        }
    }

    /**
     * Reuses this sheet for another station: it resets the views and then reloads the same way
     * initScrollState does.
     */
    public void changeStation(int newStationId) {
        resetViews();
        stationId = newStationId;
        showLoading();
        loadStationData();
    }

    public int getStationId() {
        return stationId;
    }

    public final void loadStationData() {
        // A new task is made on each call and run on the thread pool. It copies the id when
        // created, so a later changeStation does not alter a query that is already running.
        LoadStationTask task = new LoadStationTask(stationId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final View createBusLineView(BottomSheetLayoutBusItem item) {
        // Inflated without a parent, so addRow supplies the layout params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_line_item, null);

        // The tag carries the line item, which lets bindBusInfo match live data by lineNumber.
        view.setTag(item);

        TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) view);

        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);

        TextView tag1 = (TextView) view.findViewById(R.id.tvTag1);
        TextView tag2 = (TextView) view.findViewById(R.id.tvTag2);
        TextView tag3 = (TextView) view.findViewById(R.id.tvTag3);
        TextView tag4 = (TextView) view.findViewById(R.id.tvTag4);
        TextView tag5 = (TextView) view.findViewById(R.id.tvTag5);
        TextView tag6 = (TextView) view.findViewById(R.id.tvTag6);

        ivIcon.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        if (item.tagItems.size() > 0) {
            // Fills the six fixed tag views in order and drops any extra tags; a null entry leaves
            // its slot as the layout defines it. For example, 8 tags fill tvTag1 to tvTag6 and the
            // last two are ignored.
            for (int i = 0; i < Math.min(item.tagItems.size(), 6); i++) {
                if (item.tagItems.get(i) != null) {
                    switch (i) {
                        case 0: {
                            bindTagView(tag1, item.tagItems.get(i));
                            break;
                        }
                        case 1: {
                            bindTagView(tag2, item.tagItems.get(i));
                            break;
                        }
                        case 2: {
                            bindTagView(tag3, item.tagItems.get(i));
                            break;
                        }
                        case 3: {
                            bindTagView(tag4, item.tagItems.get(i));
                            break;
                        }
                        case 4: {
                            bindTagView(tag5, item.tagItems.get(i));
                            break;
                        }
                        case 5: {
                            bindTagView(tag6, item.tagItems.get(i));
                            break;
                        }
                    }
                }
            }
        }

        tvTitle.setText("خط " + item.lineNumber);
        tvDetail.setText(item.detail);

        // A tap hands the line's id (narrowed to int), its geometry and its number to the map
        // fragment.
        view.setOnClickListener(v -> {
            ((MainActivity2) getActivity()).getFloatMapFragment().showGamePoint(
                    new BusLine((int) item.id, null, item.lineGeom, "", "", "bus", "", item.lineNumber));
        });

        return view;
    }

    public final void bindBusInfo(BusStation station, String title) {
        // Called from the network callback, so the activity may already be gone.
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return;
        }

        // Falls back to the database title when the service gives no name.
        if (station.name == null) {
            station.name = title;
        }

        if (station == null) {
            closeBottomSheet();
            return;
        }

        setSubtitle1("کد: " + station.code, R.color.dark_gray, R.color.white);

        // Match each live entry to the row of the line with the same number
        for (int i = 0; i < station.busList.size(); i++) {
            // Every row whose line number equals the live entry's code is updated, and codes with
            // no matching row are skipped. This costs entries × rows comparisons.
            for (int j = 0; j < busViews.size(); j++) {
                if (busViews.get(j).getTag() != null &&
                        busViews.get(j).getTag() instanceof BottomSheetLayoutBusItem &&
                        ((BottomSheetLayoutBusItem) busViews.get(j).getTag()).lineNumber.equals(station.busList.get(i).code)) {
                    bindTimeInfo(busViews.get(j), station.busList.get(i));
                }
            }
        }
    }

    public final void bindTimeInfo(View view, BusInfo busInfo) {
        // Departure wins whenever it is non-empty; arrival is used only when departure is empty.
        TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
        String str = null;
        String extra = null;

        if (StringUtils.isNotEmpty(busInfo.departure)) {
            str = StringUtils.formatTime(busInfo.departure);
            extra = "زمان حرکت: ";
        } else if (StringUtils.isNotEmpty(busInfo.arrival)) {
            str = StringUtils.formatTime(busInfo.arrival);
            extra = "زمان رسیدن: ";
        }

        // Leaves the database detail untouched when neither time is set or when formatting gives
        // empty text.
        if (!StringUtils.isNotEmpty(str) || !StringUtils.isNotEmpty(extra))
            return;

        // The formatted text is classed by the words it contains, checked in this order, so text
        // that matches several is styled by the first. One case is white bold on a tinted
        // background, one is the prefix label plus green text, then come red and orange forms
        // without the prefix. Anything else is the plain prefix plus the text.
        if (str.contains("ورود")) {
            tvDetail.setText(Html.fromHtml(String.format("<font color='#FFFFFF'><b>%s</b></font>", str)));
            tvDetail.getBackground().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
        } else if (str.contains("دقیقه") || "tehran".toLowerCase().equals("tabriz")) {
            tvDetail.setText(Html.fromHtml(String.format(extra + "<font color='#03C36B'><b>%s</b></font>", str)));
        } else if (str.contains("تاخیر")) {
            tvDetail.setText(Html.fromHtml(String.format("<font color='#F76767'><b>%s</b></font>", str)));
        } else if (str.contains("شروع")) {
            tvDetail.setText(Html.fromHtml(String.format("<font color='#FB8C00'><b>%s</b></font>", str)));
        } else {
            tvDetail.setText(extra + str);
        }
    }

    public final void bindTagView(TextView tvTagView, BottomSheetLayoutTagItem tagItem) {
        // Shows the slot and tints it with the tag's colour resource. mutate() stops the tint from
        // reaching other views that share the same background drawable.
        tvTagView.setVisibility(View.VISIBLE);
        tvTagView.setText(tagItem.text);
        tvTagView.getBackground().mutate().setColorFilter(getResources().getColor(tagItem.color), PorterDuff.Mode.SRC_ATOP);
        tvTagView.setOnClickListener(view -> {
            if (tagItem.action != null) {
                // The action is posted to the main looper rather than run inside the click
                // handler.
                new Handler().post(tagItem.action);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is unlocked only while still attached to the main activity.
        if (isAttachedToMainActivity()) {
            unlockMap();
        }
    }

    // Reads the station and the lines that stop at it from the local spatial database
    public class LoadStationTask extends AsyncTask<Void, Void, BottomSheetLayoutBusStationItem> {

        /**
         * A copy of the id taken at creation, separate from the fragment's field.
         */
        public int stationId;

        public LoadStationTask(int stationId) {
            this.stationId = stationId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public BottomSheetLayoutBusStationItem doInBackground(Void... voids) {
            try {
                // Wrapping the connection lets result sets be unwrapped as SpatialResultSet to
                // read geometry.
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM BUS_STATIONS WHERE id = ?");
                ps.setInt(1, stationId);

                SpatialResultSet srs = ps.executeQuery().unwrap(SpatialResultSet.class);
                BottomSheetLayoutBusStationItem item = new BottomSheetLayoutBusStationItem();
                item.id = stationId;

                if (srs.next()) {
                    Geometry geometry = srs.getGeometry("geometry");
                    // The position is the geometry's first coordinate, x then y.
                    item.pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
                    item.title = srs.getString("TITLE");
                    item.isAccessibility = srs.getBoolean("is_accessibility");
                    // The first result set is closed before ps is reused for the line query.
                    srs.close();

                    // Each line row reaches this item through STATION_LINE and is turned into a
                    // line item by the BottomSheetLayoutBusItem constructor that takes the result
                    // set.
                    ps = connection.prepareStatement("SELECT BUS_LINES.* FROM BUS_LINES " +
                            "JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID " +
                            "WHERE STATION_LINE.STATION_ID = ?");
                    ps.setInt(1, stationId);
                    srs = ps.executeQuery().unwrap(SpatialResultSet.class);

                    while (srs.next()) {
                        item.busItems.add(new BottomSheetLayoutBusItem(srs));
                    }
                }

                // When no station row matched, these close the first result set and statement.
                srs.close();
                ps.close();
                connection.close();

                return item;
            } catch (SQLException e) {
                // After an SQL error null is returned; showStation treats it as a missing station
                // and closes the sheet.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(BottomSheetLayoutBusStationItem item) {
            super.onPostExecute(item);

            // Runs on the main thread, so showStation can change views.
            applyStation(BusStationSheet.this, item);
        }
    }
}
