/*
 * Shows a taxi line in a bottom sheet. The line id comes from the "tid" argument or from loadTaxi.
 * TaxiLoadTask reads the TAXI row with that id off the main thread, replaces selectedTaxi and then
 * calls showTaxiDetails to fill the headers. That method starts NearbyTaxiTask, which looks for
 * another row with the same line number and, when one has a geometry, adds a "return route" button
 * that draws it. The map is unlocked when that task finishes and when the view is destroyed.
 */
package app.bus;

import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import app.data.ServiceFactory;
import app.map.StringUtils;
import transit.overlay.LineOverlay;
import app.map.ui.PoiDetailFragment;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTaxiItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class TaxiInfoPopup extends PoiDetailFragment {

    public BottomSheetLayoutTaxiItem selectedTaxi;

    @Override
    public void initScrollState() {

        super.initScrollState();

        // A placeholder holding only the id lets getTaxiId answer while the row is still loading.
        selectedTaxi = new BottomSheetLayoutTaxiItem();
        selectedTaxi.id = getArguments().getInt("tid");

        new TaxiLoadTask(selectedTaxi.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadTaxi(int taxiId) {

        resetViews();

        selectedTaxi = new BottomSheetLayoutTaxiItem();
        selectedTaxi.id = taxiId;

        new TaxiLoadTask(selectedTaxi.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getTaxiId() {
        return selectedTaxi.id;
    }

    public final void showTaxiDetails() {
        if (isMainActivityUnavailable()) {
            closeBottomSheet(); return;
        }

        // If no row matched, selectedTaxi is still the placeholder with empty start and end, so
        // the sheet closes.
        if (selectedTaxi == null || !StringUtils.isNotEmpty(selectedTaxi.start) || !StringUtils.isNotEmpty(selectedTaxi.end)) {
            closeBottomSheet(); return;
        }

        // lineNumber is a float: String.valueOf(12.0f) is "12.0", which displays as "12".
        setHeaderTextWithColor("خط " + String.valueOf(selectedTaxi.lineNumber).replace(".0", ""), R.color.theme_color, R.color.white);
        setH2TextWithColor(selectedTaxi.start + " - " + selectedTaxi.end, R.color.text, R.color.white);
        // Spaces the course stops: "A-B-C" becomes "A - B - C".
        setH3TextWithColor(selectedTaxi.course.replace("-", " - "), R.color.deep_gray, R.color.white);

        setIconTinted(getResources().getDrawable(R.drawable.ic_taxi), null,1);

        new NearbyTaxiTask(selectedTaxi.id, selectedTaxi.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isAttachedToMainActivity()) {
            unlockMap();
        }
    }

    public class TaxiLoadTask extends AsyncTask<Void, Void, Void> {

        public int taxiId;

        public TaxiLoadTask(int id) {
            this.taxiId = id;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                // Only the first matching row is used; if none matches or an SQLException is
                // thrown, selectedTaxi keeps its previous value.
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM TAXI WHERE id = ?");
                statement.setInt(1, taxiId);
                SpatialResultSet result = statement.executeQuery().unwrap(SpatialResultSet.class);
                if (result.next()) {
                    selectedTaxi = new BottomSheetLayoutTaxiItem(result);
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
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            hideLoading();
            // Runs on the main thread after the query, whether or not a row was found;
            // showTaxiDetails decides whether to close the sheet.
            showTaxiDetails();
        }
    }

    public class NearbyTaxiTask extends AsyncTask<Void, Void, Boolean> {

        public float taxiLine;
        public int excludedId;
        public Geometry geometry;
        public int resultId;

        public NearbyTaxiTask(int id, float line) {
            excludedId = id;
            taxiLine = line;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... params) {

            boolean success = false;

            try {
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                // Finds another row that has the same line number in the tid column but a
                // different id. Only the first such row is used.
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM TAXI WHERE tid = ? and id != ?");
                statement.setFloat(1, taxiLine);
                statement.setInt(2, excludedId);
                SpatialResultSet result = statement.executeQuery().unwrap(SpatialResultSet.class);
                if (result.next()) {
                    resultId = result.getInt("id");
                    geometry = result.getGeometry("geometry");
                    success = true;
                }
                result.close();
                statement.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The button is only added when a row was found and it has a geometry.
            if (result && geometry != null) {
                LineOverlay line = new LineOverlay(resultId, geometry, "", "", "taxi", "TAXI");

                addActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_24dp, () -> {
                    if (isAttachedToMainActivity()) {
                        ((MainActivity2)getActivity()).getFloatMapFragment().showBusLine(line);
                    }
                });

                // The lambda captures the overlay itself, so this conversion affects the line
                // drawn when the button is tapped.
                line.toLineGeometries(geometry);
            }

            // Also unlocks when no matching row was found.
            if (isAttachedToMainActivity())
                unlockMap();
        }
    }
}
