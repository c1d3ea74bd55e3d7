/*
 * Shows one metro line in the bottom sheet: its header first, then an ordered list of its stations
 * read from the spatial database. Loading runs in two chained background tasks. LineLoadTask reads
 * the line row into `metroLine`, then applyLine fills the header and starts StationsLoadTask,
 * which streams station rows back to the UI thread and adds one view per station. `metroLine` is
 * shared between the tasks. A stations task drops its results when `metroLine` has been replaced
 * since it was created, as loadLine does. Tapping a station opens that station's detail through
 * the activity.
 */
package app.bus;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import app.map.ui.PoiDetailFragment;
import app.map.TypefaceHelper;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.data.ServiceFactory;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetroLineFragment extends PoiDetailFragment {
    public BottomSheetLayoutMetroItem metroLine;

    public class StationsLoadTask extends AsyncTask<Void, BottomSheetLayoutMetroStationItem, Void> {
        public int lineNumber;
        /**
         * Remembers which line object was current when the task was created. The later identity
         * checks use it to tell whether the user has switched lines meanwhile.
         */
        private final BottomSheetLayoutMetroItem line = metroLine;
    
        public StationsLoadTask(int lineNumber) {
            this.lineNumber = lineNumber;
        }
    
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    
        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Each task opens and closes its own connection. On SQLException the error is only
                // printed and null is returned, so onPostExecute still runs.
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

                PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM METRO_STATIONS WHERE LINENUMBER = ? ORDER BY station_order ASC"
                );
                statement.setInt(1, lineNumber);

                SpatialResultSet result = statement.executeQuery().unwrap(SpatialResultSet.class);

                while (result.next()) {
                    // Rows arrive in station_order. publishProgress hands each one to
                    // onProgressUpdate on the UI thread, where the shared list is changed.
                    publishProgress(new BottomSheetLayoutMetroStationItem(result));
                }

                result.close();
                statement.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
    
            return null;
        }
    
        @Override
        public void onProgressUpdate(BottomSheetLayoutMetroStationItem... building) {
            super.onProgressUpdate(building);
            // Stations are appended only while this task's line is still the current one, so a
            // stale task cannot mix its stations into a newly loaded line.
            if (building[0] != null && line == metroLine) { metroLine.stationItems.add(building[0]); }
        }
    
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A replaced line yields a count of zero, so no views are added. unlockMap is still
            // called either way.
            int stationCount = line == metroLine ? metroLine.stationItems.size() : 0;
            for (int i = 0; i < stationCount; ++i) {
                BottomSheetLayoutMetroStationItem stationItem = metroLine.stationItems.get(i);
                
                // The first and last station get flagged so their icon padding can end the line
                // graphic. For a five-station line, index 0 and index 4 are flagged.
                addToBaseLayout(createStationView(stationItem, i == 0, i == stationCount - 1, metroLine.color));
            }

            unlockMap();
        }
    }
    public class LineLoadTask extends AsyncTask<Void, Void, Void> {
        public int lineNumber;
    
        public LineLoadTask(int lineNumber) {
            this.lineNumber = lineNumber;
        }
    
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    
        @Override
        public Void doInBackground(Void... voids) {
            try {
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

                PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM METRO_LINES WHERE LINENUMBER = ?"
                );
                statement.setInt(1, lineNumber);

                SpatialResultSet result = statement.executeQuery().unwrap(SpatialResultSet.class);

                // Only the first matching row is used. With no row, `metroLine` keeps its earlier
                // value, null when started from initScrollState, and applyLine then closes the
                // sheet.
                if (result.next()) {
                    // Assigned on the background thread and read in onPostExecute on the UI
                    // thread, after the task finishes.
                    metroLine = new BottomSheetLayoutMetroItem(result);
                }

                result.close();
                statement.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
    
            return null;
        }
    
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            hideLoading();
            applyLine();
        }
    }

    @Override
    public void initScrollState() {
        super.initScrollState();
        // The first load takes its line number from the "lineNumber" argument.
        new LineLoadTask(getArguments().getInt("lineNumber")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the views and installs a placeholder holding only the line number, so getLineNumber
     * answers while loading. Replacing `metroLine` also makes any running StationsLoadTask discard
     * its results.
     */
    public void loadLine(int lineNumber) {
        resetViews();

        metroLine = new BottomSheetLayoutMetroItem();

        metroLine.lineNumber = lineNumber;

        new LineLoadTask(metroLine.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getLineNumber() {
        return metroLine.lineNumber;
    }

    public final void applyLine() {
        // The sheet is closed when the main activity is unavailable, or when the loaded line lacks
        // an origin or destination, as when no row was found.
        if (isMainActivityUnavailable()) { closeBottomSheet(); return; }

        if (metroLine != null &&
            StringUtils.isNotEmpty(metroLine.origin) && StringUtils.isNotEmpty(metroLine.destination)) {

            setHeaderTextWithColor(metroLine.title, R.color.theme_color, R.color.white);
            setH2TextWithColor(metroLine.origin + " - " + metroLine.destination,
                    R.color.text, R.color.white);
            setIconTinted(getResources().getDrawable(R.drawable.ic_metro), null, 1.0f);
        } else {
            closeBottomSheet(); return;
        }

        // Stations are requested only after the header has been filled from a valid line.
        new StationsLoadTask(metroLine.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The first station gets 36 dp of top padding and the last gets 36 dp of bottom padding. With
     * a one-station line both flags are true, and the second setPadding overwrites the first,
     * leaving only bottom padding.
     */
    public final View createStationView(final BottomSheetLayoutMetroStationItem station, boolean highlightTop, boolean higlightBottom, String color) {
        View view = LayoutInflater.from(getContext())
            .inflate(R.layout.bsl_metro_station_item, null);
        RelativeLayout iconView = view.findViewById(R.id.vIcon);

        if (highlightTop) {
            iconView.setPadding(0, ViewUtils.dpToPx(getContext(), 36), 0, 0);
        }

        if (higlightBottom) {
            iconView.setPadding(0, 0, 0, ViewUtils.dpToPx(getContext(), 36));
        }

        TextView titleView = view.findViewById(R.id.tvTitle);
        TextView subTitleView = view.findViewById(R.id.tvSubTitle);

        ((View) view.findViewById(R.id.vLineColor))
            .setBackgroundColor(Color.parseColor(color));

        titleView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        subTitleView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        titleView.setText(station.title);
        // The English subtitle is made visible only when it has text.
        if (StringUtils.isNotEmpty(station.titleEn)) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(station.titleEn);
        }

        view.setOnClickListener((e) -> {
            ((MainActivity2) getActivity()).showMetroStationDetail(station.id);
        });

        return view;
    }
}
