/*
 * Shows a metro line in a map bottom sheet, with a header giving the line's title and end stations
 * and then one row per station. setupViews and loadLine start LoadLineTask, which reads the line's
 * row from the spatial database off the main thread. Its onPostExecute calls openMetroTiming,
 * which either closes the sheet or sets the header and starts LoadStationsTask. That task streams
 * station rows in station_order and builds the row views at the end. A station task keeps the
 * lineInfo it started with and drops its results once loadLine has replaced it.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroLineInfo;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.StringUtils;

public class MetroLineDetailFragment extends MapBottomSheetFragment {

    private MetroLineInfo lineInfo;

    @Override
    protected void setupViews() {
        super.setupViews();

        new LoadLineTask(getArguments().getInt("lineNumber")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void openMetroTiming() {

        if (isNotMainActivityAttached()) {

            closeBottomSheet();
            return;

        }

        // The sheet also closes when lineInfo lacks a start or end station name. This covers a
        // null lineInfo when no row was found on the first load.
        if (lineInfo == null || !StringUtils.isNotEmpty(lineInfo.startStation) || !StringUtils.isNotEmpty(this.lineInfo.endStation)) {

            closeBottomSheet();
            return;

        }

        setHeader1(lineInfo.title, R.color.theme_color, R.color.white);
        setHeader2(lineInfo.startStation + " - " + lineInfo.endStation, R.color.text, R.color.white);
        setIcon(getResources().getDrawable(R.drawable.ic_metro), null, 1);

        new LoadStationsTask(this.lineInfo.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private View createStationView(final BottomSheetLayoutMetroStationItem station, boolean startItem, boolean endItem, String lineColor) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_metro_station_item, null);

        RelativeLayout vIcon = (RelativeLayout) view.findViewById(R.id.vIcon);

        // The first row gets 36 dp of top padding and the last row 36 dp of bottom padding. For a
        // one-station line both flags are true and the second setPadding wins, leaving only the
        // bottom padding.
        if (startItem) {

            vIcon.setPadding(0, DimensionUtils.dpToPx(getContext(), 36f), 0, 0);

        }

        if (endItem) {

            vIcon.setPadding(0, 0, 0, DimensionUtils.dpToPx(getContext(), 36f));

        }

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvSubTitle = (TextView) view.findViewById(R.id.tvSubTitle);
        // lineColor must be a colour string that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        view.findViewById(R.id.vLineColor).setBackgroundColor(Color.parseColor(lineColor));

        tvTitle.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        tvSubTitle.setTypeface(FontHelper.getInstance(getContext()).getTypeface());

        tvTitle.setText(station.title);

        if (StringUtils.isNotEmpty(station.subtitle)) {

            tvSubTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setText(station.subtitle);

        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity2) getActivity()).showMetroStation(station.id);

            }
        });

        return view;

    }

    /**
     * Returns the number of the held line; lineInfo must not be null.
     */
    public int openMetroPrice() {

        return this.lineInfo.lineNumber;

    }

    /**
     * lineInfo is replaced before the task starts, so a LoadStationsTask still running for the
     * previous line sees a different object and discards its rows.
     */
    public void loadLine(int lineNumber){

        resetContent();
        this.lineInfo = new MetroLineInfo();
        this.lineInfo.lineNumber = lineNumber;

        new LoadLineTask(this.lineInfo.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private class LoadLineTask extends AsyncTask<Void, Void, Void> {

        private int lineNumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The wrapped connection lets the result be unwrapped as an H2GIS SpatialResultSet
                // for the MetroLineInfo constructor.
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM METRO_LINES WHERE LINENUMBER = ?");
                ps.setInt(1, this.lineNumber);
                SpatialResultSet rs = ps.executeQuery().unwrap(SpatialResultSet.class);

                // Only the first matching row is used. With no row, or on SQLException, lineInfo
                // stays as it was and openMetroTiming decides whether to close.
                if (rs.next()) {

                    lineInfo = new MetroLineInfo(rs);

                }

                rs.close();
                ps.close();

                connection.close();

            } catch (SQLException e) {

                e.printStackTrace();

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            hideLoading();
            openMetroTiming();

        }

        public LoadLineTask(int lineNumber) {
            this.lineNumber = lineNumber;
        }

    }

    private class LoadStationsTask extends AsyncTask<Void, BottomSheetLayoutMetroStationItem, Void> {

        private int lineNumber;
        /**
         * Captured when the task is constructed in openMetroTiming, for later comparison with
         * lineInfo.
         */
        private final MetroLineInfo line = lineInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE LINENUMBER = ? ORDER BY station_order ASC");
                ps.setInt(1, this.lineNumber);
                SpatialResultSet rs = ps.executeQuery().unwrap(SpatialResultSet.class);

                // Each row is published on its own, and onProgressUpdate runs on the main thread
                // in the same order, which keeps station_order.
                while (rs.next()) {

                    publishProgress(new BottomSheetLayoutMetroStationItem(rs));

                }

                rs.close();
                ps.close();

                connection.close();

            } catch (SQLException e) {

                e.printStackTrace();

            }

            return null;

        }

        @Override
        protected void onProgressUpdate(BottomSheetLayoutMetroStationItem... values) {
            super.onProgressUpdate(values);

            // Rows that arrive after lineInfo was replaced are ignored.
            if (values[0] != null && line == lineInfo) {

                lineInfo.stations.add(values[0]);

            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A stale task builds no rows. For five stations, i = 0 is the start item and i = 4
            // the end item.
            int stationCount = line == lineInfo ? lineInfo.stations.size() : 0;

            for (int i = 0; i < stationCount; i++) {

                addCustomView(createStationView(lineInfo.stations.get(i), (i == 0), (i == stationCount - 1), lineInfo.color));

            }

            // This runs even for a stale task.
            unlockMap();

        }

        public LoadStationsTask(int lineNumber) {
            this.lineNumber = lineNumber;
        }

    }

}
