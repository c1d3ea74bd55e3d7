/*
 * Shows one bus station in a bottom sheet. StationLoadTask reads the station and the lines that
 * stop there from the local spatial database off the UI thread, and showStation then fills the
 * headers, adds one row per line and adds a routing button. When the device is online, showStation
 * also requests the station's live bus list and writes each schedule item into the line row whose
 * line number equals the item's code. The station position is stored in extras under "pos", and
 * onStateChanged later uses it to move the map.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Context;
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

import c.d;
import c.l;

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
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.model.BottomSheetLayout.BusLineInfo;
import org.zenvevex.neshan.model.BottomSheetLayout.StationInfo;
import org.zenvevex.neshan.model.BottomSheetLayout.StationTag;
import org.zenvevex.neshan.tools.data.DataProvider;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.BusListResponse;
import org.zenvevex.neshan.zurich.request.BusScheduleItem;
import com.carto.core.MapPos;

public class BusStationDetailFragment extends MapBottomSheetFragment {

    /**
     * Read from the arguments in setupViews or set through setStationId. Each task copies it when
     * built.
     */
    private int stationId;
    /**
     * Line row views whose tags are their BusLineInfo. showBusList finds rows by these tags.
     */
    private List<View> stationViews;

    @Override
    protected void setupViews() {
        super.setupViews();
        stationId = getArguments().getInt("sid", 0);
        stationViews = new ArrayList<>();
        // hideLoading is called only on the success path in showStation; the failure paths close
        // the sheet instead.
        showLoading();
        loadStation();
    }

    private void loadStation() {
        // Each call starts an independent task, and every task that finishes calls showStation
        // with its result.
        new StationLoadTask(stationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showStation(final StationInfo stationInfo) {
        if (isNotMainActivityAttached()) {
            closeBottomSheet();
            return;
        }
        // A station missing from BUS_STATIONS comes back with a null title and position, and a
        // database error comes back as null. Both cases close the sheet.
        if (stationInfo == null || stationInfo.title == null || stationInfo.position == null) {
            closeBottomSheet();
            return;
        }
        // Stored for onStateChanged, which reads it whenever the sheet state changes.
        extras.put("pos", stationInfo.position);
        setHeader1("ایستگاه " + stationInfo.title, R.color.theme_color, R.color.white);
        setHeader2("خطوط:", R.color.cyan, R.color.white);
        setIcon(getResources().getDrawable(R.drawable.ic_bus), null, 1.f);
        int lineItemHeight = DimensionUtils.dpToPx(getContext(), 64.f);
        String subLines = "";
        for (int i = 0; i < stationInfo.busLines.size(); i++) {
            View lineView = createLineItem(stationInfo.busLines.get(i));
            stationViews.add(lineView);
            addCustomViewWithParams(lineView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineItemHeight));
            subLines += stationInfo.busLines.get(i).lineNumber;
            if (i < stationInfo.busLines.size() - 1)
                subLines += " - ";
        }
        setSubHeader2(subLines, R.color.dark_gray, R.color.white);
        hideLoading();
        increasePeekHeight(200);
        reloadPeekSize();
        // The routing action passes the station position and title to MainActivity2.openRouting
        // and assumes that activity hosts the sheet.
        setActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).openRouting(null, null, stationInfo.position, stationInfo.title, false, true);
            }
        });

        // load the live bus list of this station
        if (DeviceUtils.isNetworkConnected((Context) getActivity())) {
            // Live data is requested only when a network is available. In the overload that
            // receives a response, showBusList runs only while attached and only when response.b()
            // is non-null with a non-empty busList. The Throwable overload does nothing, so the
            // rows keep their static descriptions.
            DataProvider.getApi().getBusList(stationId).a(new d<BusListResponse>() {
                @Override
                public void a(c.b_2<BusListResponse> request, l<BusListResponse> response) {
                    if (isMainActivityAttached() && response != null && response.b() != null && response.b().busList.size() > 0)
                        showBusList(response.b());
                }

                @Override
                public void a(c.b_2<BusListResponse> request, Throwable th) {
                }
            });
        }
    }

    /**
     * Builds one line row tagged with its BusLineInfo, which showBusList later matches. Clicking
     * the row opens the line geometry as a BusNode.
     */
    private View createLineItem(final BusLineInfo lineInfo) {
        final View lineItemView = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_line_item, null);
        lineItemView.setTag(lineInfo);
        FontHelper.applyFont(getContext(), (ViewGroup) lineItemView);
        ImageView ivIcon = (ImageView) lineItemView.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) lineItemView.findViewById(R.id.tvTitle);
        TextView tvDetail = (TextView) lineItemView.findViewById(R.id.tvDetail);
        TextView tvTag1 = (TextView) lineItemView.findViewById(R.id.tvTag1);
        TextView tvTag2 = (TextView) lineItemView.findViewById(R.id.tvTag2);
        TextView tvTag3 = (TextView) lineItemView.findViewById(R.id.tvTag3);
        TextView tvTag4 = (TextView) lineItemView.findViewById(R.id.tvTag4);
        TextView tvTag5 = (TextView) lineItemView.findViewById(R.id.tvTag5);
        TextView tvTag6 = (TextView) lineItemView.findViewById(R.id.tvTag6);
        ivIcon.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);
        if (lineInfo.tags.size() > 0) {
            // Up to six tags map in order onto tvTag1 through tvTag6. With eight tags only the
            // first six are shown, and a null tag leaves its slot as the layout defines it.
            for (int i = 0; i < Math.min(lineInfo.tags.size(), 6); i++) {
                if (lineInfo.tags.get(i) == null) continue;
                switch (i) {
                    case 0:
                        applyStationTag(tvTag1, lineInfo.tags.get(i));
                        break;
                    case 1:
                        applyStationTag(tvTag2, lineInfo.tags.get(i));
                        break;
                    case 2:
                        applyStationTag(tvTag3, lineInfo.tags.get(i));
                        break;
                    case 3:
                        applyStationTag(tvTag4, lineInfo.tags.get(i));
                        break;
                    case 4:
                        applyStationTag(tvTag5, lineInfo.tags.get(i));
                        break;
                    case 5:
                        applyStationTag(tvTag6, lineInfo.tags.get(i));
                        break;
                }
            }
        }
        tvTitle.setText("خط " + lineInfo.lineNumber);
        tvDetail.setText(lineInfo.description);
        lineItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).getNodeManager().openNode(new BusNode(lineInfo.id, null, lineInfo.geometry, "", "", "bus", ""));
            }
        });
        return lineItemView;
    }

    private class StationLoadTask extends AsyncTask<Void, Void, StationInfo> {

        private int stationId;

        StationLoadTask(int stationId) {
            this.stationId = stationId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected StationInfo doInBackground(Void... params) {
            return queryStation();
        }

        @Override
        protected void onPostExecute(StationInfo station) {
            onStationLoaded(station);
        }

        /**
         * Runs in the background. The returned object always carries the id; if no BUS_STATIONS
         * row matches, title, position and lines stay unset. The lines query runs only after a
         * station row is found. The station point is the first coordinate of its geometry.
         */
        protected StationInfo queryStation() {
            StationInfo stationInfo = null;
            try {
                Connection connection = SFSUtilities.wrapConnection(DataProvider.getConnection(getActivity()));
                PreparedStatement st = connection.prepareStatement("SELECT * FROM BUS_STATIONS WHERE id = ?");
                st.setInt(1, stationId);
                SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
                Geometry geometry;
                stationInfo = new StationInfo();
                stationInfo.id = stationId;
                if (rs.next()) {
                    geometry = rs.getGeometry("geometry");
                    stationInfo.position = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
                    stationInfo.title = rs.getString("TITLE");
                    // The station result set is closed before rs is reused for the lines query.
                    rs.close();
                    st = connection.prepareStatement("SELECT BUS_LINES.* FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ?");
                    st.setInt(1, stationId);
                    rs = st.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next())
                        stationInfo.busLines.add(new BusLineInfo(rs));
                }
                rs.close();
                st.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
                // Any SQL error discards the partial data, so showStation treats the load as
                // failed.
                stationInfo = null;
            }
            return stationInfo;
        }

        protected void onStationLoaded(StationInfo station) {
            super.onPostExecute(station);
            showStation(station);
        }

    }

    /**
     * Applies a live bus list. The station code goes to sub-header 1, then every schedule item is
     * compared with every line row, so n items over m rows take n×m comparisons.
     */
    private void showBusList(final BusListResponse busListResponse) {
        if (isNotMainActivityAttached()) {
            closeBottomSheet();
            return;
        }
        // A response without a name closes the whole sheet, not just the live part.
        if (busListResponse == null || busListResponse.name == null) {
            closeBottomSheet();
            return;
        }

        setSubHeader1("کد: " + busListResponse.code, R.color.dark_gray, R.color.white);
        for (int i = 0; i < busListResponse.busList.size(); i++) {
            for (int j = 0; j < stationViews.size(); j++) {
                if (stationViews.get(j).getTag() != null && stationViews.get(j).getTag() instanceof BusLineInfo) {
                    // Matching uses exact string equality between the row's lineNumber and the
                    // item's code. If several items share a code, the last one processed sets the
                    // row's text.
                    if (((BusLineInfo) stationViews.get(j).getTag()).lineNumber.equals(busListResponse.busList.get(i).code)) {
                        applyScheduleText(stationViews.get(j), busListResponse.busList.get(i));
                    }
                }
            }
        }

    }

    /**
     * Departure takes precedence over arrival. The formatted text is then checked for keywords in
     * a fixed order, and each keyword picks a different bold font color; only the first keyword
     * also tints the detail background. If neither time is non-empty, the detail text is left
     * unchanged.
     */
    private void applyScheduleText(View lineItemView, BusScheduleItem schedule) {
        TextView tvDetail = (TextView) lineItemView.findViewById(R.id.tvDetail);
        String scheduleText = null;
        String scheduleTextHead = null;
        if (StringUtils.isNotEmpty(schedule.departure)) {
            scheduleTextHead = "زمان حرکت: ";
            scheduleText = StringUtils.formatTime(schedule.departure);
        } else if (StringUtils.isNotEmpty(schedule.arrival)) {
            scheduleTextHead = "زمان رسیدن: ";
            scheduleText = StringUtils.formatTime(schedule.arrival);
        }
        if (StringUtils.isNotEmpty(scheduleText) && StringUtils.isNotEmpty(scheduleTextHead)) {
            if (scheduleText.contains("ورود")) {
                tvDetail.setText(Html.fromHtml(String.format("<font color='#FFFFFF'><b>%s</b></font>", scheduleText)));
                tvDetail.getBackground().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
            } else if (scheduleText.contains("دقیقه"))
                tvDetail.setText(Html.fromHtml(String.format(scheduleTextHead + "<font color='#03C36B'><b>%s</b></font>", scheduleText)));
            else if (scheduleText.contains("تاخیر"))
                tvDetail.setText(Html.fromHtml(String.format("<font color='#F76767'><b>%s</b></font>", scheduleText)));
            else if (scheduleText.contains("شروع"))
                tvDetail.setText(Html.fromHtml(String.format("<font color='#FB8C00'><b>%s</b></font>", scheduleText)));
            else
                tvDetail.setText(scheduleTextHead + scheduleText);
        }
    }

    private void applyStationTag(TextView tvTag, final StationTag stationTag) {
        tvTag.setVisibility(View.VISIBLE);
        tvTag.setText(stationTag.text);
        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other views sharing the same background resource.
        tvTag.getBackground().mutate().setColorFilter(getResources().getColor(stationTag.colorRes), PorterDuff.Mode.SRC_ATOP);
        tvTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null action does nothing. Otherwise the action is posted to a Handler on the
                // current thread's looper, so it runs after the click handling returns.
                if (stationTag.action != null)
                    new Handler().post(stationTag.action);
            }
        });
    }

    public int getStationId() {
        return stationId;
    }

    /**
     * Public way to show another station: views are cleared, then a fresh load starts with the
     * loading indicator.
     */
    public void setStationId(int stationId) {
        clearViews();
        this.stationId = stationId;
        showLoading();
        loadStation();
    }

    @Override
    public void onClosed() {
        super.onClosed();
        // Menu items are rebuilt only while MainActivity2 is attached, after the base close
        // handling.
        if (isMainActivityAttached())
            getFloatMapFragment().initMenuItems();
    }

    @Override
    public void onStateChanged(int newState) {
        super.onStateChanged(newState);
        // State 0 recenters the map on the station at the current zoom. State 1 places the station
        // above the sheet, using peekHeight minus 56, converted from dp. Nothing moves until
        // showStation has stored "pos".
        if (newState == 0) {
            if (extras.get("pos") != null)
                ((MainActivity2) getActivity()).getMapView().moveTo((MapPos) extras.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
        } else if (newState == 1) {
            if (extras.get("pos") != null)
                focusPositionAboveSheet((MapPos) extras.get("pos"), DimensionUtils.dpToPx(getContext(), peekHeight - 56), true);
        }
    }

}
