/*
 * Shows one metro station in the bottom sheet: its header, timing and price actions, a tag strip
 * and a "show line" action. The station row is read by id on the calling thread. showStation then
 * builds the UI, and loadLineFromDb reads the line's geometry and details into `metroInfo` for the
 * action button. Bottom-sheet state changes move the map to keep the station in view. tagsMeasured
 * makes the tag strip raise the peek height only once per loaded station.
 */
package app.bus;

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

import app.map.ui.PoiDetailFragment;
import transit.overlay.MetroLine;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.data.ServiceFactory;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutMetroStationItem;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TagItem;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.LabelLayout;

public class MetroStationFragment extends PoiDetailFragment {
    public BottomSheetLayoutMetroStationItem stationItem;

    /**
     * Reset in loadStation so each newly loaded station adds its tag height once.
     */
    public boolean tagsMeasured = false;
    public MetroLine metroInfo;

    @Override
    public void initScrollState() {
        super.initScrollState();
        loadStationFromDb(getArguments().getInt("stationId"));
    }

    @Override
    public void onSheetState(int state) {
        super.onSheetState(state);

        // State 0 focuses the map on the station at the current zoom. State 1 flies there, offset
        // by the current peek height minus 56 dp.
        if (stationItem == null || stationItem.pos == null) { return; }
        if (state == 0) {
            ((MainActivity2) getActivity()).getMapView().focusAndZoom(
                stationItem.pos, 
                ((MainActivity2) getActivity()).getMapView().getZoom(), 
                0.5f
            );
        } else if (state == 1) {
            flyToPosition(stationItem.pos, ViewUtils.dpToPx(getContext(), (PoiDetailFragment.currentPeekHeight - 56)), true);
        }
    }

    /**
     * Returns null when the JSON tag array is empty; showStation checks for this before adding the
     * view.
     */
    public final View buildTagsView(String tags) throws JSONException {
        List<TagItem> items = TagItem.parseJson(new JSONArray(tags));

        if (items.size() > 0) {
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.bsl_tag_viewer, null);
            LabelLayout tagLinear = v.findViewById(R.id.llMain);
            tagLinear.setAdapter(new LabelLayout.TagAdapter(getContext(), items));
            tagLinear.setOnMeasureFinishListener((view) -> {
                // The measure listener can fire repeatedly. Only the first non-zero height is
                // added, converted from px to dp, and the peek size is reloaded once.
                if (!tagsMeasured && view.getMeasuredHeight() != 0) {
                    tagsMeasured = true;
                    addPeekHeight(ViewUtils.pxToDp(getContext(), view.getMeasuredHeight()));
                    reloadPeekSize();
                }
            });

            return v;
        }

        return null;
    }

    public void loadStation(int stationId) {
        resetViews();

        tagsMeasured = false;
        loadStationFromDb(stationId);
    }

    public int getStationId() {
        return stationItem.id;
    }

    /**
     * Runs the query on the calling thread. If several rows matched, the last one would win. If
     * none matches, stationItem keeps its earlier value, and on a first load showStation closes
     * the sheet.
     */
    public final void loadStationFromDb(int stationId) {
        try {
            Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

            PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM METRO_STATIONS WHERE ID = ?"
            );
            statement.setInt(1, stationId);

            SpatialResultSet result = statement.executeQuery().unwrap(SpatialResultSet.class);

            while (result.next()) {
                stationItem = new BottomSheetLayoutMetroStationItem(result);
            }

            result.close();
            statement.close();
            connection.close();

            // showStation runs before loadLineFromDb. The "show line" button reads metroInfo only
            // when tapped, so it sees the line loaded just after.
            showStation();
            
            loadLineFromDb();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a loaded stationItem because it queries by that station's line number.
     */
    public final void loadLineFromDb() {
        if (stationItem == null) { return; }
        try {
            Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

            PreparedStatement statement = connection.prepareStatement(
                "SELECT ML.LINENUMBER, ML.ORIGIN, ML.DESTINATION, Ml.GEOMETRY as line, ml.COLOR, "
                + "ml.TITLE, MS.TITLE as station, Ms.GEOMETRY as point FROM METRO_STATIONS ms "
                + "JOIN METRO_LINES ml on (ms.LINENUMBER = ml.LINENUMBER) "
                + "WHERE ML.LINENUMBER = ?1"
            );
            statement.setInt(1, stationItem.lineNumber);

            SpatialResultSet result = statement.executeQuery().unwrap(SpatialResultSet.class);

            // Only the first joined row is read to build the MetroLine. The title is formatted as
            // "title origin-destination" with Locale.US, and the color string is parsed with
            // Color.parseColor.
            if (result.next()) {
                int lineNumber = result.getInt("LINENUMBER");
                String title = String.format(Locale.US,
                                             "%s %s-%s",
                                             result.getString("title"),
                                             result.getString("origin"),
                                             result.getString("DESTINATION"));
                String snippet = "ایستگاه " + result.getString("station");
                Geometry point = result.getGeometry("point");
                Geometry geometry = result.getGeometry("line");
                int color = Color.parseColor(result.getString("color"));

                metroInfo = new MetroLine(lineNumber, point, geometry,
                                               title, snippet,
                                               "metro", "METRO",
                                               color);
            }

            result.close();
            statement.close();
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public final void showStation() {
        if (isMainActivityUnavailable()) { closeBottomSheet(); return; }

        // A station without a title or position closes the sheet instead of showing partial data.
        if (stationItem == null || stationItem.title == null || stationItem.pos == null) {
            closeBottomSheet();
            return;
        }

        // The map stays locked while the sheet is shown. onDestroyView unlocks it.
        lockMap();

        setHeaderTextWithColor(stationItem.title, R.color.theme_color, R.color.white);
        setH2TextWithColor(stationItem.titleEn, R.color.text, R.color.white);
        setH3TextWithColor("خط: " + stationItem.lineNumber, R.color.text, R.color.white);
        setIconTinted(getResources().getDrawable(R.drawable.ic_metro), null, 1.0f);

        
        List items = new ArrayList<>();
        // Each action is shown only when its text is present, and its value is stored in poiData
        // under the key that goes with it.
        if (StringUtils.isNotEmpty(stationItem.timing)) {
            items.add(frequentItems.get("metro_timing"));
            poiData.put("timeList", stationItem.timing);
        }
        if (StringUtils.isNotEmpty(stationItem.price)) {
            items.add(frequentItems.get("metro_price"));
            poiData.put("priceList", stationItem.price);
        }

        // With actions present, the activity gets the current peek height and a SHOW_HELPER
        // intent. Without actions, the map flies straight to the station.
        if (items.size() > 0) {
            showFrequentActions(items);

            Intent addPeekIndex = new Intent("ADD_PEEK_INDEX");
            addPeekIndex.putExtra("peek", PoiDetailFragment.currentPeekHeight);
            ((MainActivity2) getActivity()).dispatchIntentToTop(addPeekIndex);
            ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("SHOW_HELPER"));
        } else {
            flyToPositionWithOffset(stationItem.pos, 56, 17.5f, true);
        }

        poiData.put("pos", stationItem.pos);
        poiData.put("title", stationItem.title);

        // Tag parsing errors are caught and printed, so a malformed tag string only drops the tag
        // strip.
        if (StringUtils.isNotEmpty(stationItem.tag)) {
            try {
                View tagsView = buildTagsView(stationItem.tag);
                if (tagsView != null) {
                    addToBaseLayout(tagsView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        hideLoading();
        reloadPeekSize();

        // The smaller 18dp icon is used when frequent actions are shown, and the 24dp icon
        // otherwise.
        addActionButton("نمایش خط", items.size() > 0 ? R.drawable.ic_metro_white_18dp : R.drawable.ic_metro_white_24dp, () -> {
            ((MainActivity2) getActivity()).getFloatMapFragment().showBusLine(metroInfo);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unlocks the map taken by lockMap in showStation, but only while still attached to the
        // main activity.
        if (isAttachedToMainActivity()) {
            unlockMap();
        }
    }
}
