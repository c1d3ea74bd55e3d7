/*
 * Loads one point of interest in the background and turns it into the content of a map bottom
 * sheet. setupViews and setPeekActiveIndex each start a PoiLoadTask, which fills a fresh PoiInfo
 * from IconLoader, the local database and saved online-layer JSON. Its onPostExecute then calls
 * openMetroPrice on the UI thread to build actions, info rows and a details list from that data.
 * The data field is shared between them: each new task replaces it, and a finished task whose
 * PoiInfo is no longer current drops its result. Sheet slide and state callbacks resize the
 * details list and refocus the map.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.util.DimensionUtils;
import org.zenvevex.neshan.util.FontHelper;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.FavoriteHandler;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.PanelAction;
import org.zenvevex.neshan.model.BottomSheetLayout.ActionItem;
import org.zenvevex.neshan.model.BottomSheetLayout.PoiInfo;
import org.zenvevex.neshan.model.BottomSheetLayout.SheetAction;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import com.carto.core.MapPos;

public abstract class PoiBottomSheetFragment extends MapBottomSheetFragment {
    /**
     * Current load result; each PoiLoadTask constructor replaces it, and its identity tells a
     * finishing task whether it is still the newest.
     */
    protected PoiInfo data;
    protected boolean showIcon;

    private LinearLayout detailsLayout;
    /**
     * Full height of the details list, 32 dp per line; for three lines at density 2 that is 3 × 64
     * = 192 px. It caps the height set in onSheetSlide.
     */
    private int detailsHeight;

    @Override
    protected void setupViews() {
        super.setupViews();

        showIcon = h().getBoolean("showIcon");

        // Point id 0 is used when the key is missing.
        new PoiLoadTask(h().getInt("point_id", 0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the sheet once loading ends. It returns false and closes the sheet when no
     * MainActivity2 is attached or when the point or its title is missing, as when IconLoader
     * found no point. Otherwise it fills extras, frequent actions, menu entries, info rows,
     * details and the routing button, and returns true.
     */
    protected boolean openMetroPrice(){
        if(isNotMainActivityAttached()){
            closeBottomSheet();
            return false;
        }

        if (data == null || data.poi == null || data.poi.getTitle() == null){
            closeBottomSheet();
            return false;
        }

        extras.put("pos", data.poi.getLocation());
        extras.put("title", data.poi.getTitle());
        extras.put("number", data.phone);
        extras.put("poi", data.poi);
        // Frequent actions keep this order: near, share, call only with a phone number, fave
        // unless the layer id is 20000, and the action entry only when a cinematicket metadata row
        // created it.
        List<SheetAction> sheetActions = new ArrayList<>();
        sheetActions.add(menuItems.get("near"));
        sheetActions.add(menuItems.get("share"));
        if (StringUtils.isNotEmpty(data.phone))
            sheetActions.add(menuItems.get("call"));
        if(data.poi.getLayerId() != 20000)
            sheetActions.add(menuItems.get("fave"));
        if(menuItems.get("action") != null){
            sheetActions.add(menuItems.get("action"));
        }

        if(DeviceUtils.isAppInstalled(i(), "org.telegram.messenger") && !data.poi.getDimmed()){
            showTelegramButton();
        }

        setFrequentActions(sheetActions);

        // Expects a Button stored under faveHandler in extras; for a point that is already a
        // favourite, its icon is swapped and tinted with the fave colour.
        if(FavoriteHandler.isFavorite(j(), data.poi.getId())) {
            ((Button) extras.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null,
                    k().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button) extras.get("faveHandler")).getCompoundDrawables()[1].mutate()
                    .setColorFilter(k().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        // Each PanelAction id here matches a case in onMenuItemSelected, so ids and cases must
        // change together; entries depend on the same conditions as the frequent actions above.
        if(data.poi.getLayerId() != 20000)
            actionList.add(new PanelAction(0, "\u0645\u0648\u0631\u062f \u0639\u0644\u0627\u0642\u0647"));
        actionList.add(new PanelAction(1, "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc"));
        if(DeviceUtils.isAppInstalled(i(), "org.telegram.messenger") && !data.poi.getDimmed()){
            actionList.add(new PanelAction(6, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u062f\u0631 \u062a\u0644\u06af\u0631\u0627\u0645"));
        }
        actionList.add(new PanelAction(2, "\u0627\u06cc\u0646 \u062f\u0648\u0631\u0648\u0628\u0631\u200c\u0647\u0627"));
        if (StringUtils.isNotEmpty(data.phone)) {
            // Phone, address and coordinate rows each hand their text and a label to
            // DeviceUtils.handleItemAction when tapped; the coordinate row recomputes its text
            // from the location at tap time.
            addItem(new ActionItem(data.phone, R.drawable.ic_call_white_18dp, new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.handleItemAction(j(), data.phone, "\u062a\u0644\u0641\u0646");
                }
            }), true);
            actionList.add(new PanelAction(4, "\u0627\u0636\u0627\u0641\u0647 \u06a9\u0631\u062f\u0646 \u0628\u0647 \u0644\u06cc\u0633\u062a \u062a\u0645\u0627\u0633"));
            actionList.add(new PanelAction(3, "\u062a\u0645\u0627\u0633"));
        }

        if (data.poi.getLayerId() == 20000){
            actionList.add(new PanelAction(5, "\u062d\u0630\u0641 \u0645\u06a9\u0627\u0646 \u0634\u062e\u0635\u06cc"));
        }
        if (StringUtils.isNotEmpty(data.address)) {
            addItem(new ActionItem(data.address, R.drawable.ic_location_on_white_18dp, new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.handleItemAction(j(), data.address, "\u0622\u062f\u0631\u0633");
                }
            }), true);
        }

        addItem(new ActionItem(StringUtils.formatPosition(
                StringUtils.convertPosition(data.poi.getLocation())), R.drawable.ic_gps_fixed_white_18dp, new Runnable() {
            @Override
            public void run() {
                DeviceUtils.handleItemAction(j(), StringUtils.formatPosition(StringUtils.convertPosition(data.poi.getLocation())), "\u0645\u0648\u0642\u0639\u06cc\u062a");
            }
        }), true);

        // The details view is built only when there is at least one line; otherwise detailsLayout
        // stays null and onSheetSlide skips resizing.
        if (data.details.size() > 0){
            detailsLayout = (LinearLayout) createDetailsView(data.details);
            detailsHeight = DimensionUtils.dpToPx(i(), 32) * data.details.size();
        }

        showMenuButton();
        setActionButton("\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) j()).openRouting(null, null, data.poi.getLocation(), data.poi.getTitle(), false, true);
            }
        });

        return true;
    }

    @Override
    protected void onMenuItemSelected(int itemId) {
        super.onMenuItemSelected(itemId);

        // Ids 0 to 6 are those given to the PanelActions in openMetroPrice; any other id reaches
        // only the superclass.
        switch (itemId){
            case 0:
                addToFavorites(); break;
            case 1:
                shareLocation(); break;
            case 2:
                focusOnPosition(); break;
            case 3:
                dialNumber(); break;
            case 4:
                addContact(); break;
            case 5:
                showDeleteDialog(); break;
            case 6:
                openTelegram(); break;
        }
    }

    /**
     * Loads one point off the UI thread into its own PoiInfo, then hands it to openMetroPrice.
     */
    private class PoiLoadTask extends AsyncTask<Void, Void, Void>{
        private int pointId;
        private PoiInfo info;

        /**
         * The new PoiInfo is assigned to the outer data field here, on the calling thread, so this
         * task is current before it runs. Any older task still in flight then fails the check in
         * onPostExecute.
         */
        public PoiLoadTask(int pointId){
            this.pointId = pointId;
            data = info = new PoiInfo();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The local name shadows the outer field, so all writes go to this task's own PoiInfo
            // even after a newer task has replaced the field.
            PoiInfo data = info;
            data.poi = IconLoader.loadPoint(i(), pointId);

            try {
                // With no point found nothing else is filled, and openMetroPrice closes the sheet.
                if (data.poi != null) {

                    try {
                        Connection dbConnection = DatabaseHelper.getConnection(j());
                        // The layer row's title becomes the point's metadata, and its type decides
                        // the online-layer colour lookup below; with no matching row, layerType
                        // keeps its initial value.
                        PreparedStatement statement = dbConnection.prepareStatement("SELECT title, type FROM LAYERS WHERE id = ?");
                        statement.setInt(1, data.poi.getLayerId());

                        ResultSet resultSet = statement.executeQuery();
                        if (resultSet.next()) {
                            data.poi.setMetadata(resultSet.getString("title"));
                            data.layerType = resultSet.getString("type");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if(IconLoader.debugMode) {
                        data.details.add("\u0634\u0646\u0627\u0633\u0647: " + data.poi.getOrder());
                    }

                    try {
                        Connection dbConnection = DatabaseHelper.getConnection(j());

                        // Every metadata row except the title field is stored under its lowercased
                        // field name. Address, tel and cinematicket rows get their own handling,
                        // and other rows can become display lines.
                        PreparedStatement statement = dbConnection.prepareStatement("" +
                                "SELECT METADATA_DIC.FIELDNAME, METADATA_DIC.FIELDVIEWNAME, METADATA.VALUE, METADATA_DIC.IS_SHOWED\n" +
                                "FROM METADATA\n" +
                                "JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID\n" +
                                "JOIN LAYERS ON LAYERS.ID = METADATA_DIC.LAYER_ID\n" +
                                "WHERE METADATA.POINT_ID = ? and METADATA_DIC.FIELDNAME not like 'title'");
                        statement.setInt(1, data.poi.getId());

                        ResultSet resultSet = statement.executeQuery();

                        while (resultSet.next()){
                            data.metadata.put(resultSet.getString("FIELDNAME").toLowerCase(), resultSet.getString("value"));

                            switch (resultSet.getString("FIELDNAME").toLowerCase()){
                                case "address":
                                    data.address = resultSet.getString("value");
                                    break;

                                case "tel":
                                    data.phone = resultSet.getString("value");
                                    break;
                                case "cinematicket": {
                                    final String ticketUrl = resultSet.getString("value");

                                    // The ticket action is created once even if several
                                    // cinematicket rows exist; its captured URL opens through
                                    // ACTION_VIEW.
                                    if(isMenuItemAbsent("action")) {
                                        menuItems.put("action", new SheetAction(resultSet.getString("FIELDVIEWNAME"),
                                                R.drawable.ic_cinema_ticket_24dp, false,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl));
                                                        j().startActivity(intent);
                                                    }
                                                }, 50, "action"));
                                    }

                                    // When a ticket row is present, an existing call action gets
                                    // order 0.
                                    SheetAction callAction = menuItems.get("call");
                                    if(callAction != null)
                                        callAction.order = 0;

                                    break;
                                }
                                default:
                                    // A row becomes a detail line only when it is marked shown and
                                    // its value is neither null nor the text null in any case. The
                                    // two listed characters are removed, so value 1,250 with label
                                    // L shows as L: 1250.
                                    if (resultSet.getBoolean("IS_SHOWED") &&
                                            resultSet.getString("value") != null &&
                                            !resultSet.getString("value").equalsIgnoreCase("null")) {
                                        data.details.add(resultSet.getString("fieldviewname") + ": " +
                                                resultSet.getString("value").replace(",", "").replace("\u060c", ""));
                                    }

                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Points in layer 20000 take their icon name and colour from icontype and
                    // iconcolor metadata. The left joins give null columns when either is missing,
                    // and with several rows the last one wins.
                    if (data.poi.getLayerId() == 20000) {
                        try {
                            Connection dbConnection = DatabaseHelper.getConnection(j());

                            String sql = "SELECT \n" +
                                    "icon.point_icon,\n" +
                                    "color.point_icon_color\n" +
                                    "from points\n" +
                                    "left join \n" +
                                    "(select point_id,\n" +
                                    "value as point_icon\n" +
                                    "from metadata join metadata_dic \n" +
                                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                                    "on(icon.point_id=points.id)\n" +
                                    "left join\n" +
                                    "(select point_id,\n" +
                                    "value as point_icon_color\n" +
                                    "from metadata join metadata_dic \n" +
                                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                                    "on(color.point_id=points.id)\n" +
                                    "WHERE points.id=?";



                            PreparedStatement statement = dbConnection.prepareStatement(sql);
                            statement.setInt(1, data.poi.getId());

                            ResultSet resultSet = statement.executeQuery();
                            while (resultSet.next()) {
                                try {
                                    data.iconName = resultSet.getString("point_icon");
                                    data.iconColor = resultSet.getString("point_icon_color");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            statement.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }else if("online".equals(data.layerType)){
                        //set default color
                        data.iconColor = "#999999";

                        String json = j().getSharedPreferences("NESHAN",Context.MODE_PRIVATE)
                                .getString("online_layer_" + data.poi.getLayerId(), null);
                        if(StringUtils.isNotEmpty(json)){
                            try {
                                JSONArray pointsJson = new JSONObject(json).getJSONArray("data");
                                for(int i=0; i<pointsJson.length(); i++){
                                    JSONObject jsonObject = pointsJson.getJSONObject(i);
                                    if(data.poi.getOrder() == jsonObject.getInt("point_id")){
                                        data.iconColor = jsonObject.getString("color");
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A newer task has replaced data, so this result is dropped; the loading state is left
            // for the newer task to hide.
            if (data != info) return;

            hideLoading();
            openMetroPrice();

            // Cleared only when j() is non-null.
            if(j() != null) ((MainActivity2) j()).poiLoading = false;
        }

    }

    /**
     * Returns the current data's point; during a reload this belongs to the newest task's PoiInfo
     * and may not be filled yet.
     */
    public POINode openMetroTiming() {
        return data.poi;
    }

    /**
     * The index is passed as the point id, and the sheet is reset before the new task replaces
     * data.
     */
    public void setPeekActiveIndex(int index){
        resetSheet();

        new PoiLoadTask(index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one single-line, right-aligned 32 dp row per detail, with a tinted info icon on its
     * right and 48 dp of right padding. The list is added to the sheet at height 0, so it starts
     * hidden until onSheetSlide expands it.
     */
    protected View createDetailsView(List<String> details){
        LinearLayout layout = new LinearLayout(i());
        layout.setOrientation(LinearLayout.VERTICAL);

        int height = DimensionUtils.dpToPx(i(), 32);
        int margin = DimensionUtils.dpToPx(i(), 12);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);

        for(int i=0; i<details.size(); i++){
            TextView textView = new TextView(i());

            textView.setCompoundDrawablePadding(margin);
            textView.setPadding(0, 0, margin*4, 0);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    k().getDrawable(R.drawable.ic_info_outline_white_18dp),
                    null);
            textView.getCompoundDrawables()[2].mutate()
                    .setColorFilter(k().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

            textView.setTextColor(k().getColor(R.color.text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, k()
                    .getDimension(R.dimen.pointDetailTextSize));
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textView.setTypeface(FontHelper.getInstance(i()).getTypeface());
            textView.setText(details.get(i));
            textView.setSingleLine();

            layout.addView(textView, viewParams);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        addCustomViewWithParams(layout, layoutParams);

        return layout;
    }

    @Override
    public void onSheetSlide(int currentIndex, int slideOffset) {
        super.onSheetSlide(currentIndex, slideOffset);

        // Only index 2 resizes the details list: its height follows the slide offset, bounded by 0
        // and detailsHeight through DimensionUtils.clamp, and requestLayout applies the change.
        if(currentIndex == 2 && detailsLayout != null && detailsLayout.getChildCount() > 0){
            detailsLayout.getLayoutParams().height = DimensionUtils.clamp(0, detailsHeight, slideOffset);
            detailsLayout.requestLayout();
        }
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        // State 0 re-centres the saved position at the current zoom; state 1 places it above the
        // peeking sheet, using peekHeight minus 56 dp and a zoom of at least 16.
        if(newState == 0){
            if(extras.get("pos") != null) {
                ((MainActivity2) j()).getMapView().setFocusAndZoom((MapPos) extras.get("pos"), ((MainActivity2) j()).getMapView().getZoom(), 0.5f);
            }
        }else if(newState == 1){
            if(extras.get("pos") != null) {
                // For peekHeight 200 this converts 144 dp, so at density 2 the position ends up
                // 144 px above the map centre.
                int peekHeightInPixel = DimensionUtils.dpToPx(i(), peekHeight - 56);
                focusPositionAboveSheet((MapPos) extras.get("pos"), peekHeightInPixel, true);
            }
        }
    }
}
