/*
 * Shows one bus line in a bottom sheet. The line id and an optional source point come from the
 * arguments or from loadLine. LineLoadTask then reads the line row and its ordered stations from
 * the local spatial database off the UI thread, and showLine builds the headers and one row per
 * station. The lineLoadTask field marks the current request: a finishing task that no longer
 * matches it drops its result, so only the latest load reaches the UI. After the rows are drawn,
 * ReverseLineTask looks for another line with the same number and, if one exists, adds an action
 * button that opens it.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.util.DimensionUtils;
import org.zenvevex.neshan.util.FontHelper;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.BottomSheetLayout.BusLineInfo;
import org.zenvevex.neshan.model.BottomSheetLayout.StationInfo;
import org.zenvevex.neshan.tools.data.DataProvider;
import org.zenvevex.neshan.traffic.tehran.R;
import com.carto.core.MapPos;

public class BusLineDetailFragment extends MapBottomSheetFragment {

    /**
     * Replaced by a new object on each load and holds only the id until onLineLoaded swaps in the
     * task's loadedInfo, so showLine runs only after that swap.
     */
    private BusLineInfo lineInfo;
    /**
     * Used to pick the marked stations and their distance labels; null means no station is marked
     * by distance.
     */
    private MapPos sourcePos;
    private List<View> stationViews;
    /**
     * Most recently started load. onLineLoaded compares itself with this reference to discard
     * results from superseded tasks.
     */
    private LineLoadTask lineLoadTask;

    @Override
    protected void setupViews() {
        super.setupViews();
        lineInfo = new BusLineInfo();
        lineInfo.id = getArguments().getInt("bid", 0);
        // A zero in either coordinate means there is no source point. For example, srx=51.4 with
        // sry=0 leaves sourcePos null.
        if (getArguments().getDouble("srx", 0) == 0 || getArguments().getDouble("sry", 0) == 0) {
            sourcePos = null;
        } else
            sourcePos = new MapPos(getArguments().getDouble("srx", 0), getArguments().getDouble("sry", 0));
        // The task copies the id when it is built, so later changes to lineInfo do not change
        // which line it queries.
        lineLoadTask = new LineLoadTask(lineInfo.id);
        lineLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void clearViews() {
        super.clearViews();
        // stationViews stays null until the first showLine, so this check lets views be cleared
        // before any line has loaded.
        if (stationViews != null)
            stationViews.clear();
    }

    private void showLine() {
        // The task callback can arrive after the fragment has left MainActivity2, so the sheet is
        // closed instead of using resources.
        if (isNotMainActivityAttached()) {
            closeBottomSheet();
            return;
        }
        // Both values must be non-null or the sheet closes without drawing. A non-null but empty
        // value still passes and only skips its own header.
        if (lineInfo != null && lineInfo.lineNumber != null && lineInfo.description != null) {
            if (StringUtils.isNotEmpty(lineInfo.lineNumber))
                setHeader1("خط " + lineInfo.lineNumber, R.color.cyan, R.color.white);
            if (StringUtils.isNotEmpty(lineInfo.description))
                setHeader2(lineInfo.description, R.color.text, R.color.white);
            // With two or more stations, header 2 is set again after the description, from the
            // first and last titles joined by a slash. Stations A through K give "A/K".
            if (lineInfo.stations.size() > 1)
                setHeader2(lineInfo.stations.get(0).title + "/" + lineInfo.stations.get(lineInfo.stations.size() - 1).title, R.color.text, R.color.white);
            setIconTinted(getResources().getDrawable(R.drawable.ic_bus_line), R.color.cyan, R.color.white);
            stationViews = new ArrayList<>();
            // Both ids stay 0 when sourcePos is null, so then only a station whose id is 0 would
            // be marked.
            int nearestId = 0;
            int nearestIdBefore = 0;
            if (sourcePos != null) {
                // track the nearest station and the one that was nearest before it
                double minDist = 0;
                for (StationInfo stationInfo : lineInfo.stations) {
                    double ts = stationInfo.position.distanceFromPoint(sourcePos);
                    if (minDist == 0 || ts < minDist) {
                        // Take distances 500, 300, 400 and 100 for stations A, B, C and D. The
                        // picks go A, then B (before=A); C is skipped, then D (before=B). The
                        // second marker therefore goes to B, not to the second-closest station C.
                        nearestIdBefore = nearestId;
                        nearestId = stationInfo.id;
                        minDist = ts;
                    }
                }
            }
            // The fixed 80dp row height is converted to pixels once, outside the loop.
            int stationItemHeight = DimensionUtils.dpToPx(getContext(), 80.f);
            for (int i = 0; i < lineInfo.stations.size(); i++) {
                final StationInfo stationInfo = lineInfo.stations.get(i);
                // Position in the list decides the first/last padding, and id equality with the
                // two picks decides the marking. The view returned by addCustomViewWithParams is
                // kept in stationViews.
                stationViews.add(addCustomViewWithParams(createStationItem(stationInfo, i == 0, i == lineInfo.stations.size() - 1, stationInfo.id == nearestId, stationInfo.id == nearestIdBefore), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, stationItemHeight)));
            }
            for (int i = 0; i < lineInfo.tags.size(); i++)
                addTag(lineInfo.tags.get(i));
            // Started only once a line has been shown, with the loaded line's id. Its result may
            // add an action button through onReverseChecked.
            new ReverseLineTask(lineInfo.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The peek height is raised before reloadPeekSize, so the reload sees the larger
            // value.
            increasePeekHeight(200);
            reloadPeekSize();
        } else
            closeBottomSheet();
    }

    /**
     * Builds one station row: end padding on the dash track, title and line names, and, for the
     * two marked stations, a distance label and a colored background. Clicking the row opens the
     * station as a POINode of type busstations.
     */
    private View createStationItem(final StationInfo stationInfo, boolean isFirst, boolean isLast, boolean isNearest, boolean isNearestBefore) {
        final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_station_item, null);
        RelativeLayout rlDash = (RelativeLayout) itemView.findViewById(R.id.rlDash);
        // setPadding replaces all four sides. On a one-station line both flags are true, so the
        // second call wins and only the 34dp bottom padding remains.
        if (isFirst)
            rlDash.setPadding(0, DimensionUtils.dpToPx(getContext(), 34.f), 0, 0);
        if (isLast)
            rlDash.setPadding(0, 0, 0, DimensionUtils.dpToPx(getContext(), 34.f));
        LinearLayout llBase = (LinearLayout) itemView.findViewById(R.id.llBase);
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        TextView tvSubTitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
        TextView tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
        ImageButton ibLoadStation = (ImageButton) itemView.findViewById(R.id.ibLoadStation);
        // The tag holds the load button, not station data, so reading this view's tag yields an
        // ImageButton.
        itemView.setTag(ibLoadStation);
        tvTitle.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        tvSubTitle.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        tvDistance.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        ibLoadStation.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        tvTitle.setText(stationInfo.title);
        tvSubTitle.setText("خطوط: " + stationInfo.lineNames);
        // The nearest station gets the green background and the station picked before it gets the
        // blue one; both get a distance label when a source point exists.
        if (isNearest || isNearestBefore) {
            tvDistance.setVisibility(View.VISIBLE);
            if (sourcePos != null) {
                String distance = StringUtils.formatDistance(stationInfo.position.distanceFromPoint(sourcePos));
                tvDistance.setText(distance);
            } else {
                // Reached only when an id matched 0 without a source point, so there is no
                // distance to show.
                tvDistance.setVisibility(View.GONE);
            }
            if (isNearest)
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            else
                llBase.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));
        }
        // The click casts the host activity to MainActivity2 at click time and opens the station
        // through its node manager.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).getNodeManager().openNode(new POINode(stationInfo.id, stationInfo.position, "", "", "busstations", ""));
            }
        });
        return itemView;
    }

    public int getLineId() {
        return lineInfo.id;
    }

    /**
     * Public way to show another line in the same sheet. Views are cleared, lineInfo is reset to a
     * bare object, and a new task replaces lineLoadTask, so a task still running for the previous
     * line is ignored when it finishes. Unlike setupViews, sourcePos is taken as given, and null
     * disables the markers.
     */
    public void loadLine(int lineId, MapPos sourcePos) {
        clearViews();
        lineInfo = new BusLineInfo();
        lineInfo.id = lineId;
        this.sourcePos = sourcePos;
        lineLoadTask = new LineLoadTask(lineInfo.id);
        lineLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Loads a line and its stations off the UI thread. The data travels in loadedInfo rather than
     * in the Void result, which is always null.
     */
    private class LineLoadTask extends AsyncTask<Void, Void, Void> {

        private int lineId;
        /**
         * Set to a bare object before querying, so it is never null, even when the query throws.
         */
        private BusLineInfo loadedInfo;

        public LineLoadTask(int lineId) {
            this.lineId = lineId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator appears before the query. onLineLoaded hides it only if this
            // task is still current.
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return queryLine();
        }

        @Override
        protected void onPostExecute(Void line) {
            onLineLoaded(line);
        }

        /**
         * Runs on a background thread. The first query fills the line fields, and the second joins
         * STATION_LINE and sorts by its ORDER column so stations come in route order. If no
         * BUS_LINES row matches, stations are still added to the bare object that holds only the
         * id. On SQLException the stack trace is printed and whatever was filled so far is kept.
         */
        protected Void queryLine() {
            BusLineInfo info = new BusLineInfo();
            info.id = lineId;
            loadedInfo = info;
            try {
                Connection connection = SFSUtilities.wrapConnection(DataProvider.getConnection(getActivity()));
                PreparedStatement st = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                st.setInt(1, lineId);
                SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
                // This fills the task's own result; the field is replaced on the UI thread in
                // onPostExecute.
                if (rs.next())
                    loadedInfo = new BusLineInfo(rs);
                // ORDER is quoted with backticks because it is a reserved SQL word.
                st = connection.prepareStatement("SELECT BUS_STATIONS.* FROM BUS_STATIONS JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID WHERE STATION_LINE.LINE_ID = ? ORDER BY STATION_LINE.`ORDER` ASC");
                st.setInt(1, lineId);
                rs = st.executeQuery().unwrap(SpatialResultSet.class);
                while (rs.next())
                    loadedInfo.stations.add(new StationInfo(rs));
                rs.close();
                st.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onLineLoaded(Void result) {
            super.onPostExecute(result);
            // A newer loadLine has replaced lineLoadTask, so this result is dropped without
            // touching lineInfo or the loading indicator.
            if (this != lineLoadTask)
                return;
            lineInfo = loadedInfo;
            hideLoading();
            showLine();
        }

    }

    /**
     * Checks whether another line shares the shown line's number. If so, it offers that line
     * through an action button labelled as the return route.
     */
    private class ReverseLineTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts as the shown line's id and is overwritten with the other line's id when a match
         * is found.
         */
        private int busId;
        private Geometry geometry;

        public ReverseLineTask(int busId) {
            this.busId = busId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkReverseLine();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onReverseChecked(result);
        }

        protected Boolean checkReverseLine() {
            boolean result = false;
            try {
                Connection connection = SFSUtilities.wrapConnection(DataProvider.getConnection(getActivity()));
                PreparedStatement st = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE LINE_NUMBER = (SELECT LINE_NUMBER FROM BUS_LINES WHERE ID = ?1) AND ID != ?1");
                st.setInt(1, busId);
                SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    busId = rs.getInt("ID");
                    geometry = rs.getGeometry("geometry");
                    result = true;
                }
                rs.close();
                st.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onReverseChecked(Boolean result) {
            super.onPostExecute(result);
            // The fragment may have been detached during the query; in that case no button is
            // added.
            if (isMainActivityAttached()) {
                //supplement opposite line
                if (result && busId > 0 && geometry != null) {
                    final BusNode busNode = new BusNode(busId, null, geometry, "", "", "bus", "BUS");
                    setActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_18dp, new Runnable() {
                        @Override
                        public void run() {
                            if (isMainActivityAttached())
                                ((MainActivity2) getActivity()).getNodeManager().openNode(busNode);
                        }
                    });
                    // The title is set after the Runnable is created, but the Runnable holds this
                    // same BusNode, so the title is already in place when the button is clicked.
                    if (getFloatMapFragment() != null && getFloatMapFragment().getHeader1Text() != null)
                        busNode.setTitle(getFloatMapFragment().getHeader1Text());
                }
            }
        }

    }

    @Override
    public void onClosed() {
        super.onClosed();
        // Menu items are rebuilt only while MainActivity2 is attached, after the base close
        // handling.
        if (isMainActivityAttached())
            getFloatMapFragment().initMenuItems();
    }

}
