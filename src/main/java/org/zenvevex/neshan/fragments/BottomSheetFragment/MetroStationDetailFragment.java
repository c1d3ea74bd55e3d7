/*
 * Shows a metro station's details in a map bottom sheet. setupViews passes a station id to
 * setPeekActiveIndex, which loads the station row into stationItem. It then calls
 * applyThemeColors, which fills the headers, icon, actions and optional tag view, or closes the
 * sheet. Last, openMetroTiming builds metroNode for the station's line. metroNode is only read
 * when the "show line" action is tapped, so it can be built after that action is registered.
 * reloadStation clears the sheet and layoutMeasured before loading another station, so the same
 * instance can be reused.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.map.nodes.MetroNode;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.StationTag;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.LabelLayout;

public class MetroStationDetailFragment extends MapBottomSheetFragment{

    /**
     * Filled from the single METRO_STATIONS row; while it is null, applyThemeColors closes the
     * sheet and openMetroTiming returns at once.
     */
    private BottomSheetLayoutMetroStationItem stationItem;
    /**
     * Built from the first row of the station's line; the show-line action passes it to the metro
     * handler.
     */
    private MetroNode metroNode;
    /**
     * Makes sure the tag view's height is added to the peek height only once per loaded station;
     * reloadStation sets it back to false.
     */
    private boolean layoutMeasured = false;

    @Override
    protected void setupViews(){
        super.setupViews();
        setPeekActiveIndex(h().getInt("stationId"));
    }

    private void setPeekActiveIndex(int statationId) {
        try {
            // Each query opens its own wrapped connection and closes it once the result set has
            // been read.
            Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(j()));
            PreparedStatement st = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE ID = ?");
            st.setInt(1, statationId);
            SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
            // If several rows had this ID, the last one would win; if none match, stationItem
            // keeps whatever value it had before.
            while (rs.next()) {
                stationItem = new BottomSheetLayoutMetroStationItem(rs);
            }
            rs.close();
            st.close();
            connection.close();
            // applyThemeColors runs first and decides whether the sheet stays open;
            // openMetroTiming then needs stationItem.lineNumber.
            applyThemeColors();
            openMetroTiming();
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    private void openMetroTiming(){
        if (stationItem == null) return;
        try {
            Connection connection = SFSUtilities.wrapConnection(DatabaseHelper.getConnection(j()));
            // Joins each station with its line, so this returns one row per station on the line;
            // "?1" is the first parameter, which setInt(1, …) binds.
            PreparedStatement st = connection.prepareStatement("SELECT ML.LINENUMBER, ML.ORIGIN, ML.DESTINATION, Ml.GEOMETRY as line, ml.COLOR, ml.TITLE, " +
                    "MS.TITLE as station, Ms.GEOMETRY as point "   +
                    "FROM METRO_STATIONS ms JOIN METRO_LINES ml on (ms.LINENUMBER = ml.LINENUMBER) " +
                    "WHERE ML.LINENUMBER = ?1");
            st.setInt(1, stationItem.lineNumber);
            SpatialResultSet rs = st.executeQuery().unwrap(SpatialResultSet.class);
            // only the first row of the line is used
            if (rs.next()) {

                int lineNumber = rs.getInt("LINENUMBER");

                // Locale.US keeps the formatting fixed; for example title "L1", origin "A" and
                // destination "B" give "L1 A-B".
                String title = String.format(Locale.US, "%s %s-%s",
                        rs.getString("title"),
                        rs.getString("origin"),
                        rs.getString("DESTINATION"));

                String station = "ایستگاه " + rs.getString("station");
                Geometry position = rs.getGeometry("point");
                Geometry linePos = rs.getGeometry("GEOMETRY");
                // Color.parseColor expects a form such as "#RRGGBB". A value it cannot parse
                // throws IllegalArgumentException, which is not the SQLException caught below.
                int lineColor = Color.parseColor(rs.getString("color"));
                metroNode = new MetroNode(lineNumber, position, linePos, title, station, "metro", "METRO", lineColor);
            }
            rs.close();
            st.close();
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void applyThemeColors(){
        // shouldClose takes priority over everything else; the content is built only when the
        // station has a title and a position.
        if(shouldClose()){
            closeBottomSheet();
        }else if (stationItem != null && stationItem.title != null && stationItem.position != null) {
            lockMap();
            setHeader1(stationItem.title, R.color.theme_color, R.color.white);
            setHeader2(stationItem.info, R.color.text, R.color.white);
            setHeader3("خط: " + stationItem.lineNumber, R.color.text, R.color.white);
            setIcon(k().getDrawable(R.drawable.ic_metro), null, 1f);

            // Holds the menu entries for timing and price, added only when the station has that
            // data; extras keeps the raw lists under matching keys.
            List frequentActions = new ArrayList<>();
            if (StringUtils.isNotEmpty(stationItem.timeList)){
                frequentActions.add(menuItems.get("metro_timing"));
                extras.put("timeList",stationItem.timeList);
            }

            if (StringUtils.isNotEmpty(stationItem.priceList)){
                frequentActions.add(menuItems.get("metro_price"));
                extras.put("priceList",stationItem.priceList);
            }


            // With at least one action, MainActivity2 receives the peek height via ADD_PEEK_INDEX
            // and then a SHOW_HELPER intent. Otherwise the map centres the station above the sheet
            // with offset 56 and zoom 17.5.
            if (frequentActions.size()>0){
                setFrequentActions(frequentActions);
                Intent intent = new Intent("ADD_PEEK_INDEX");
                intent.putExtra("peek", peekHeight);
                ((MainActivity2)j()).dispatchIntent(intent);
                ((MainActivity2) j()).dispatchIntent(new Intent("SHOW_HELPER"));
            }else{
                focusPositionAboveSheet(stationItem.position, 56, 17.5f, true);
            }

            extras.put("pos",stationItem.position);
            extras.put("title",stationItem.title);


            // tags is a JSON array string; a parse failure is only printed, so the sheet still
            // opens, just without the tag view.
            if (StringUtils.isNotEmpty(stationItem.tags)){
                try {
                    View tagView = createTagView(stationItem.tags);
                    if (tagView!=null){
                        addCustomView(tagView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            hideLoading();

            // Recomputes the peek after all headers, actions and the custom view have been set.
            reloadPeekSize();

            // Both branches register the same show-line action and differ only in icon size: 18dp
            // when frequent actions are shown, 24dp otherwise.
            if (frequentActions.size()>0){
                setActionButton("نمایش خط", R.drawable.ic_metro_white_18dp, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity2) j()).getMetroHandler().showMetroLine(metroNode);
                    }
                });
            }else{
                setActionButton("نمایش خط", R.drawable.ic_metro_white_24dp, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity2) j()).getMetroHandler().showMetroLine(metroNode);
                    }
                });
            }

        }else{
            closeBottomSheet();
        }
    }

    /**
     * Returns null for an empty tag array, and the caller skips null. JSONException propagates to
     * the caller's catch.
     */
    private View createTagView(String tags) throws JSONException {
        List<StationTag> tagObjectList = StationTag.fromJsonArray(new JSONArray(tags));
        View top = null;
        if (tagObjectList.size()>0){
            top = LayoutInflater.from(i()).inflate(R.layout.bsl_tag_viewer, null);
            LabelLayout dynamicTags = (LabelLayout) top.findViewById(R.id.llMain);
            dynamicTags.setAdapter(new LabelLayout.LabelAdapter(i(), tagObjectList));
            dynamicTags.setOnMeasureFinishListener(new LabelLayout.OnMeasureFinishListener() {
                @Override
                public void onMeasureFinish(LabelLayout doneLayout) {
                    // The listener can fire on every measure pass. The flag and the non-zero check
                    // grow the peek once, by the measured pixels converted to dp.
                    if(!layoutMeasured) {
                        if(doneLayout.getMeasuredHeight()!=0) {
                            layoutMeasured = true;
                            increasePeekHeight(DimensionUtils.pxToDp(i(), doneLayout.getMeasuredHeight()));
                            reloadPeekSize();
                        }
                    }
                }
            });
        }
        return top;
    }

    public int getStationId(){
        return stationItem.id;
    }

    public void reloadStation(int stationId) {
        // Clears the previous station's sheet content and re-arms the tag-height guard before the
        // new load.
        resetSheet();
        layoutMeasured = false;
        setPeekActiveIndex(stationId);
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        if(stationItem != null && stationItem.position != null) {
            // In state 0 the station is re-centred at the current zoom. In state 1 it is offset by
            // peekHeight minus 56 dp, converted to pixels; for example, peekHeight 200 gives 144
            // dp.
            if (newState == 0) {
                ((MainActivity2) j()).getMapView().moveTo(stationItem.position, ((MainActivity2) j()).getMapView().getZoom(), .5f);
            } else if (newState == 1) {
                focusPositionAtOffset(stationItem.position, DimensionUtils.dpToPx(i(), peekHeight - 56), true);
            }
        }
    }

    @Override
    public void onSheetHidden() {
        super.onSheetHidden();
        // Menu items of the float map fragment are rebuilt only while isSheetActive reports true.
        if(isSheetActive()) getFloatMapFragment().initMenuItems();
    }
}
