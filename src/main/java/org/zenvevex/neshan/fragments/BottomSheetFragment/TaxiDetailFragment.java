/*
 * Shows a bottom sheet for one taxi line row, loaded from the local spatial database by id.
 * TaxiLoadTask reads the row into info. openMetroTiming then fills the headers from it, or closes
 * the sheet when data is missing, and starts NearbyTaxiTask. That task looks for another row with
 * the same line number; if it finds one, it sets an action button that draws that row on the map.
 * setPeekActiveIndex resets the sheet and reruns the chain for a new id.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.model.BottomSheetLayout.TaxiInfo;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;

public class TaxiDetailFragment extends MapBottomSheetFragment {

    /**
     * Current taxi row; it is replaced on the background thread when a query finds a match.
     */
    TaxiInfo info;

    @Override
    protected void setupViews() {
        super.setupViews();
        info = new TaxiInfo();
        info.id = getArguments().getInt("tid");
        new TaxiLoadTask(info.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Closes the sheet when the activity is not attached or when origin or destination is empty;
     * otherwise it fills the headers and starts the nearby lookup.
     */
    private void openMetroTiming() {
        if (isNotMainActivityAttached()) {
            closeBottomSheet();
            return;
        } else if (info == null || !StringUtils.isNotEmpty(info.origin) || !StringUtils.isNotEmpty(info.destination)) {
            closeBottomSheet();
            return;
        }

        // The float line number is shown without a trailing .0, so 12.0 becomes 12.
        setHeader1("خط " + String.valueOf(info.lineNumber).replace(".0", ""), R.color.theme_color, R.color.white);
        setHeader2(info.origin + " - " + info.destination, R.color.text, R.color.white);
        // Station separators get spaces, so A-B becomes A - B.
        setHeader3(info.stations.replace("-", " - "), R.color.deep_gray, R.color.white);
        setIcon(getResources().getDrawable(R.drawable.ic_taxi), null, 1f);
        new NearbyTaxiTask(info.id, info.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Returns the id of the taxi currently shown.
     */
    public int openMetroPrice() {
        return info.id;

    }

    /**
     * Resets the sheet, then loads the taxi with this id.
     */
    public void setPeekActiveIndex(int index) {
        resetState();
        info = new TaxiInfo();
        info.id = index;
        new TaxiLoadTask(info.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onHidden() {
        super.onHidden();
        if (isMainActivityAttached()) {
            // Restores the float map's menu items when the sheet is hidden, but only while
            // attached.
            getFloatMapFragment().initMenuItems();
        }
    }

    private class TaxiLoadTask extends AsyncTask<Void, Void, Void> {

        private int taxiId;

        public TaxiLoadTask(int taxiId) {
            this.taxiId = taxiId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        /**
         * Reads the first row with this id; info is left unchanged if no row matches or the query
         * throws.
         */
        protected Void doInBackground(Void... voids) {
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement prepStmnt = connection.prepareStatement(
                        "SELECT * FROM TAXI WHERE id = ?");
                prepStmnt.setInt(1, taxiId);

                SpatialResultSet rs = prepStmnt.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    info = new TaxiInfo(rs);
                }

                rs.close();
                prepStmnt.close();
                connection.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the query, hiding loading before it builds the sheet.
         */
        protected void onPostExecute(Void ignore) {
            super.onPostExecute(ignore);
            hideLoading();
            openMetroTiming();
        }
    }

    private class NearbyTaxiTask extends AsyncTask<Void, Void, Boolean> {
        private int taxiId;
        private float lineNumber;
        private int foundId;
        private Geometry foundGeometry;

        public NearbyTaxiTask(int taxiId, float lineNumber) {
            this.taxiId = taxiId;
            this.lineNumber = lineNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Takes the first row that has the same line number and a different id; the result stays
         * false when no row matches or the query fails.
         */
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(getActivity()));
                PreparedStatement prepStmnt = connection.prepareStatement(
                        "SELECT * FROM TAXI WHERE tid = ? and id != ?");
                prepStmnt.setFloat(1, lineNumber);
                prepStmnt.setInt(2, taxiId);

                SpatialResultSet rs = prepStmnt.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    foundId = rs.getInt("id");
                    foundGeometry = rs.getGeometry("geometry");
                    result = true;
                }

                rs.close();
                prepStmnt.close();
                connection.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(Boolean found) {
            super.onPostExecute(found);
            // The button is set only when a row with geometry was found; tapping it draws that row
            // on the map layers if the fragment is still attached.
            if (found && foundGeometry != null) {
                final TaxiNode node = new TaxiNode(foundId, foundGeometry, "", "", "taxi", "TAXI");
                setActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_24dp, new Runnable() {
                    @Override
                    public void run() {
                        if (isMainActivityAttached()) {
                            ((MainActivity2) getActivity()).getMapLayers().showTaxiNode(node);
                        }
                    }
                });
                if (isMainActivityAttached()) {
                    // The node's label copies the float map's first header text.
                    node.setLabel(getFloatMapFragment().getHeader1Text());
                }
            }
            // The map is unlocked whether or not a row was found.
            if (isMainActivityAttached())
                unlockMap();
        }
    }
}
