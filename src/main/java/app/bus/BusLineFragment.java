/*
 * Shows the detail sheet for one live bus. It takes the bus id, line id, accessibility flag and
 * map position from the fragment arguments or from setLineData. It then queries the line's
 * BUS_LINES row on the calling thread and fills the header, subtitle, icon and a "show line"
 * action from it. Lines on the float map are cleared when the sheet is dismissed or its view is
 * destroyed.
 */
package app.bus;

import com.carto.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import app.data.ServiceFactory;
import app.map.StringUtils;
import app.map.ui.PoiDetailFragment;
import transit.overlay.BusLine;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class BusLineFragment extends PoiDetailFragment {
    public MapPos position;
    public int busId;
    public long lineId;
    public boolean accessible;


    /**
     * Reads the arguments before loading because showBusLine puts busId and accessible on screen;
     * missing keys fall back to the Bundle defaults of 0 and false.
     */
    @Override
    public void initScrollState() {
        super.initScrollState();
        busId = getArguments().getInt("busId");
        lineId = getArguments().getLong("lineId");
        accessible = getArguments().getBoolean("is_accessibility");
        position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        loadLine(lineId);
    }

    /**
     * Runs synchronously on the caller's thread. Each matching row becomes a BusLine and is passed
     * straight to showBusLine. An SQLException is only printed, so the sheet stays as it was.
     */
    public final void loadLine(long lineId) {
        try {
            Connection conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
            PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
            pstmt.setLong(1, lineId);
            SpatialResultSet rset = pstmt.executeQuery().unwrap(SpatialResultSet.class);
            while (rset.next()) {
                int surveyLineId=StringUtils.toIntId(String.valueOf(rset.getInt("id")));
                String surveyLineIdName=StringUtils.toIdName(String.valueOf(rset.getInt("id")));
                // LINE_NUMBER is read as a float, so a stored 12 becomes the text "12.0".
                String lineNumber=String.valueOf(rset.getFloat("LINE_NUMBER"));
                String mTitle=rset.getString("TITLE");
                BusLine busLine = new BusLine(surveyLineId,  null, rset.getGeometry("GEOMETRY"), "", "", "bus", "", lineNumber,surveyLineIdName);
                showBusLine(lineNumber, mTitle, busLine);
            }
            rset.close();
            pstmt.close();
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSheetState(int p1) {
        super.onSheetState(p1);
        // State 0 recentres the map on the bus at the current zoom.
        if (p1 == 0) {
            ((MainActivity2) getActivity()).getMapView().focusAndZoom(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
        }
    }

    public int getBusId() {
        return busId;
    }

    /**
     * Called by the sheet host when the sheet is dismissed; removes the line this sheet drew.
     */
    public void onSheetDismissed() {
        if (isAttachedToMainActivity()) {
            getFloatMapFragment().clearLines();
        }
    }

    @Override
    public void onDestroyView() {
        if (isAttachedToMainActivity()) {
            getFloatMapFragment().clearLines();
        }
        super.onDestroyView();
    }

    /**
     * Closes the sheet instead of showing partial data when the activity is unavailable or the row
     * had no number or title. Otherwise the header reads "bus code: " plus busId, and the icon
     * depends on accessible.
     */
    public final void showBusLine(String lineNumber, String mTitle, BusLine busLine) {
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return;
        }
        if (lineNumber == null || mTitle == null) {
            closeBottomSheet();
            return;
        }
        setHeaderTextWithColor(
                "کد اتوبوس: " + busId,
                R.color.text, R.color.white);
        setH2TextWithColor(mTitle,
                R.color.theme_color, R.color.white);
        if (!accessible) {
            setIconTinted(
                    getResources().getDrawable(R.drawable.ic_bus_live), null,
                    1f);
        } else {
            setIconTinted(
                    getResources().getDrawable(R.drawable.ic_bus_live_for_disabled), null,
                    1f);
        }
        hideLoading();
        unlockMap();
        // The line is drawn only when this button is tapped, by handing the BusLine built in
        // loadLine to the float map.
        addActionButton("نمایش خط", R.drawable.ic_bus_line_32dp, () ->
                getFloatMapFragment().showBusLine(busLine));


    }

    /**
     * Reuses an open sheet for another bus: the fields are replaced and the views reset before
     * loadLine rebuilds the header and button.
     */
    public void setLineData(int busId, long lineId, boolean accessible, MapPos position) {
        this.busId = busId;
        this.lineId = lineId;
        this.accessible = accessible;
        this.position = position;
        resetViews();
        loadLine(this.lineId);

    }
}
