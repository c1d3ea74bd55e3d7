/*
 * Shows a bus line sheet with the line number and detail, an ordered list of station rows, tags
 * and possibly a return-route button. LineDetailTask loads the BUS_LINES row and the line's
 * stations in the background, then calls populateSheet on the main thread. populateSheet starts
 * SameLineTask, which looks for another line with the same number and, if one is found, draws it
 * and adds the button. busItem, origin and lineDetailTask are the shared state. setLine restarts
 * the flow for another line, and a task that is no longer lineDetailTask throws its result away.
 */
package app.bus;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.data.ServiceFactory;
import org.zenvevex.map.utils.DrawableConverter;
import app.map.GeoUtils;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.map.ui.PoiDetailFragment;
import io.reactivex.disposables.Disposable;
import transit.overlay.BusLine;
import transit.overlay.GamePoint;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class BusLineSheetFragment extends PoiDetailFragment {
    /**
     * The line being shown. It is replaced wholesale by the result of the current LineDetailTask,
     * so detail and stations are only present after populateSheet has run.
     */
    public BottomSheetLayoutBusItem busItem;
    public Disposable lineTask, sameLineTask;
    public MarkerStyle busMarkerStyle, disabledMarkerStyle;
    /**
     * Station rows in list order, rebuilt by populateSheet and emptied by resetViews.
     */
    public List<View> stationViews;
    /**
     * Position that station distances are measured from; null when the srx or sry argument is
     * missing or 0.
     */
    public MapPos origin;
    /**
     * The most recently started detail task; onPostExecute compares itself against this to drop
     * results from superseded loads.
     */
    public LineDetailTask lineDetailTask;

    @Override
    public void initScrollState() {
        super.initScrollState();

        // Only the id ("bid", default 0) and the line number ("ln", default "0") come from the
        // arguments; detail and stations arrive later from LineDetailTask.
        busItem = new BottomSheetLayoutBusItem();
        busItem.id = getArguments().getLong("bid", 0);
        busItem.lineNumber = getArguments().getString("ln", "0");

        // Two size-20 marker styles, one per bus icon, built with overlap hiding turned off so
        // colliding markers stay visible.
        MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
        styleBuilder.setSize(20);
        styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(DrawableConverter.toBitmap(getResources().getDrawable(R.drawable.ic_bus_live))));
        styleBuilder.setHideIfOverlapped(false);
        busMarkerStyle = styleBuilder.buildStyle();

        MarkerStyleBuilder styleBuilder2 = new MarkerStyleBuilder();
        styleBuilder2.setSize(20);
        styleBuilder2.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(DrawableConverter.toBitmap(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled))));
        styleBuilder2.setHideIfOverlapped(false);
        disabledMarkerStyle = styleBuilder2.buildStyle();

        // Both coordinates must be non-zero, so a position with either coordinate exactly 0 counts
        // as no origin.
        if (getArguments().getDouble("srx", 0) != 0.0d && getArguments().getDouble("sry", 0) != 0.0d)
            origin = new MapPos(getArguments().getDouble("srx", 0), getArguments().getDouble("sry", 0));
        else
            origin = null;

        // Runs on the thread pool so the database queries stay off the main thread; the sheet is
        // filled in onPostExecute.
        lineDetailTask = new LineDetailTask(busItem.id);
        lineDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void resetViews() {
        super.resetViews();

        if (stationViews != null)
            stationViews.clear();
    }

    public long getLineId() {
        return busItem.id;
    }

    public final void populateSheet() {
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return;
        }
        // A missing number or detail closes the sheet rather than showing an empty header.
        if (busItem == null || busItem.lineNumber == null || busItem.detail == null) {
            closeBottomSheet();
            return;
        }

        if (StringUtils.isNotEmpty(busItem.lineNumber))
            setHeaderTextWithColor(
                    "خط " + busItem.lineNumber,
                    R.color.cyan, R.color.white);
        if (StringUtils.isNotEmpty(busItem.detail))
            setH2TextWithColor(busItem.detail,
                    R.color.text, R.color.white);
        // With two or more stations the subtitle is set again to the first and last station
        // titles; for example, stations A, B, C give "A/C".
        if (busItem.stationItems.size() > 1) {
            String st = busItem.stationItems.get(0).title + "/" + busItem.stationItems.get(busItem.stationItems.size() - 1).title;
            setH2TextWithColor(st,
                    R.color.text, R.color.white);
        }
        setIconDrawableWithTint(getResources().getDrawable(R.drawable.ic_bus_line),
                R.color.cyan, R.color.white);

        stationViews = new ArrayList<>();

        // Ids of the rows to highlight. Both stay 0 without an origin, which matches no row unless
        // a station has id 0.
        int nearestId = 0, cameBeforeThisId = 0;

        // Find the station closest to the origin and the one that held that place before it
        if (origin != null) {
            // A minDistance of 0 means nothing has been seen yet, so the first station always
            // seeds it. Each time a closer station is found, cameBeforeThisId takes the previous
            // running best, so it is the earlier runner-up in the list, not the route neighbour.
            // Example: distances 500, 300, 400, 100 make the fourth station nearest and the second
            // station previous.
            double minDistance = 0.0;
            for (BottomSheetLayoutBusStationItem bss : busItem.stationItems) {
                double disToOrigin = GeoUtils.haversineDistance(bss.pos, origin);
                if (minDistance == 0 || disToOrigin < minDistance) {
                    minDistance = disToOrigin;
                    cameBeforeThisId = nearestId;
                    nearestId = bss.id;
                }
            }
        }
        // Every station row gets a fixed height of 80dp.
        int cellHeight = ViewUtils.dpToPx(getContext(), 80);
        for (int i = 0; i < busItem.stationItems.size(); i++) {
            BottomSheetLayoutBusStationItem station = busItem.stationItems.get(i);
            // The first and last flags pad the dash container; the nearest and previous flags add
            // the distance text and a highlight background.
            View stationView = createStationView(station, i == 0, i == busItem.stationItems.size() - 1, station.id == nearestId, station.id == cameBeforeThisId);
            addRow(stationView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
            stationViews.add(stationView);
        }

        for (int i = 0; i < busItem.tagItems.size(); i++) {
            addTag(busItem.tagItems.get(i));
        }
        // Started only after busItem has been replaced by the loaded line, because its
        // onPostExecute reads busItem.lineNumber.
        SameLineTask sameLineTask = new SameLineTask(busItem.id);
        sameLineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // reloadPeekSize applies the extra 200 just added to the peek height.
        addPeekHeight(200);
        reloadPeekSize();

    }

    /**
     * Called by the sheet host when the sheet is dismissed; clears what this sheet drew on the map.
     */
    public void onSheetDismissed() {
        if (isAttachedToMainActivity())
            getFloatMapFragment().clearLines();
    }

    @Override
    public void onDestroyView() {

        if (lineTask != null && !lineTask.isDisposed())
            lineTask.dispose();

        if (sameLineTask != null && !sameLineTask.isDisposed())
            sameLineTask.dispose();
        // Clears the float map's lines while the activity is still attached, before the view is
        // torn down.
        if (isAttachedToMainActivity())
            getFloatMapFragment().clearLines();

        super.onDestroyView();
    }

    /**
     * Inflates one station row. The flags change only the padding, distance text and background;
     * the title, the "lines:" subtitle and the click handler are set for every row.
     */
    public final View createStationView(BottomSheetLayoutBusStationItem station, boolean isFirst, boolean isLast, boolean isNearest, boolean isPrevious) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_station_item, null);

        RelativeLayout rlDash = row.findViewById(R.id.rlDash);
        if (isFirst) {
            // setPadding replaces all four sides, so a row that is both first and last keeps only
            // the bottom padding.
            rlDash.setPadding(0, ViewUtils.dpToPx(getContext(), 34), 0, 0);
        }
        if (isLast) {
            rlDash.setPadding(0, 0, 0, ViewUtils.dpToPx(getContext(), 34));
        }
        LinearLayout llBase = row.findViewById(R.id.llBase);
        TextView tvTitle = row.findViewById(R.id.tvTitle);
        TextView tvSubTitle = row.findViewById(R.id.tvSubTitle);
        TextView tvDistance = row.findViewById(R.id.tvDistance);

        ImageButton ibLoadStation = row.findViewById(R.id.ibLoadStation);
        // The load button is stored as the row's tag so code holding only the row can reach it.
        row.setTag(ibLoadStation);

        tvTitle.setTypeface(TypefaceHelper
                .getInstance(getContext()).getRegularTypeface());

        tvSubTitle.setTypeface(TypefaceHelper
                .getInstance(getContext()).getRegularTypeface());

        tvDistance.setTypeface(TypefaceHelper
                .getInstance(getContext()).getRegularTypeface());

        ibLoadStation.setColorFilter(getResources()
                .getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        tvTitle.setText(station.title);
        tvSubTitle.setText("خطوط: " + station.lines);

        // Distance is shown only on the two highlighted rows and is hidden without an origin. If
        // both flags are set, nearest wins the green background over the blue one.
        if (isNearest || isPrevious) {

            tvDistance.setVisibility(View.VISIBLE);
            if (origin != null)
                tvDistance.setText(StringUtils.formatDistance(GeoUtils.haversineDistance(station.pos, origin)));
            else
                tvDistance.setVisibility(View.GONE);
            if (isNearest)
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            else if (isPrevious)
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));


        }

        // Tapping a row shows the station on the map as a "busstations" point built from its id
        // and position.
        row.setOnClickListener(view -> ((MainActivity2) getActivity()).getFloatMapFragment().showGamePoint(new GamePoint(station.id, station.pos, "", "", "busstations", "")));

        return row;
    }

    /**
     * Switches an open sheet to another line. origin is replaced even when position is null. The
     * new task becomes lineDetailTask, so an earlier load that is still running is ignored when it
     * finishes.
     */
    public void setLine(long lineId, String lineNumber, MapPos position) {
        resetViews();
        busItem = new BottomSheetLayoutBusItem();
        busItem.id = lineId;
        busItem.lineNumber = lineNumber;
        origin = position;

        lineDetailTask = new LineDetailTask(busItem.id);
        lineDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public class LineDetailTask extends AsyncTask<Void, Void, Void> {

        public long lineId;
        public BottomSheetLayoutBusItem item;

        /**
         * Captures the current busItem at construction, so if no BUS_LINES row is found the
         * stations are appended to that existing object.
         */
        public LineDetailTask(long lineId) {
            this.lineId = lineId;
            this.item = busItem;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Connection conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                pstmt.setLong(1, lineId);
                SpatialResultSet rset = pstmt.executeQuery().unwrap(SpatialResultSet.class);
                if (rset.next()) {
                    // The task's item is replaced from the background thread, so the line number
                    // passed in setLine is overwritten by the database row.
                    item = new BottomSheetLayoutBusItem(rset);
                }

                // Stations come back in STATION_LINE order, which populateSheet relies on for row
                // order and for the first and last flags.
                pstmt = conn.prepareStatement("SELECT BUS_STATIONS.* FROM BUS_STATIONS JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID WHERE STATION_LINE.LINE_ID = ? ORDER BY STATION_LINE.`ORDER` ASC");
                pstmt.setLong(1, lineId);
                rset = pstmt.executeQuery().unwrap(SpatialResultSet.class);
                while (rset.next()) {
                    item.stationItems.add(new BottomSheetLayoutBusStationItem(rset));
                }
                rset.close();
                pstmt.close();
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Results from a task that setLine has since replaced are dropped so they cannot
            // overwrite the newer line.
            if (this != lineDetailTask)
                return;
            busItem = item;
            hideLoading();
            populateSheet();
        }
    }

    /**
     * Finds a different line that shares this line's number. The lineId field starts as the shown
     * line and is overwritten with the match's ID.
     */
    public class SameLineTask extends AsyncTask<Void, Void, Boolean> {

        public long lineId;
        public Geometry geometry;

        public SameLineTask(long lineId) {
            this.lineId = lineId;
        }

        // Looks up another line with the same line number (the return route)
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                Connection conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                // Both ?1 markers refer to parameter 1, so the single setLong binds the shown
                // line's id to the subquery and to the exclusion; only the first matching row is
                // used.
                PreparedStatement pstmt = conn.prepareStatement(
                        "SELECT * FROM BUS_LINES WHERE LINE_NUMBER = (SELECT LINE_NUMBER FROM BUS_LINES WHERE ID = ?1) AND ID != ?1");
                pstmt.setLong(1, this.lineId);
                SpatialResultSet rset = pstmt.executeQuery().unwrap(SpatialResultSet.class);
                if (rset.next()) {
                    lineId = rset.getLong("ID");
                    geometry = rset.getGeometry("geometry");
                    rset.close();
                    pstmt.close();
                    conn.close();
                    return true;
                }

                rset.close();
                pstmt.close();
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Boolean aVoid) {
            super.onPostExecute(aVoid);
            if (isAttachedToMainActivity()) {
                // Needs a found row with a positive id and a geometry. The BusLine reuses the
                // shown line's number because both lines share it.
                if (aVoid && lineId > 0 && geometry != null) {

                    int surveyLineId = StringUtils.toIntId(String.valueOf(lineId));
                    String surveyLineIdName = StringUtils.toIdName(String.valueOf(lineId));
                    BusLine busLine = new BusLine(surveyLineId, null, geometry, "", "", "bus", "BUS", busItem.lineNumber, surveyLineIdName);

                    // The button clears the map before drawing, so only the return route is left
                    // visible.
                    addActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_18dp, () -> {
                        if (isAttachedToMainActivity()) {
                            ((MainActivity2) getActivity()).getFloatMapFragment().clearLines();
                            ((MainActivity2) getActivity()).getFloatMapFragment().showBusLine(busLine);
                        }
                    });
                    // The return route is also drawn right away when the float map has a line
                    // layer, without waiting for the button.
                    if (getFloatMapFragment() != null && getFloatMapFragment().getLineLayer() != null) {
                        busLine.addToMap(getActivity(), getFloatMapFragment().getLineLayer());
                    }
                }
            }
        }
    }
}
