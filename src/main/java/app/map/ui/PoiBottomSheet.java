/*
 * Shows the details of one map point in a bottom sheet. initScrollState or loadPoi starts a
 * PoiLoadTask for the current pointId, and its doInBackground reads the point, its layer and its
 * metadata rows from the database into a BottomSheetLayoutPoiItem off the main thread.
 * onPostExecute installs that item only if pointId still matches. showPoi then turns the item into
 * frequent actions, popup menu entries, copyable rows and a collapsed detail list. Popup ids
 * chosen in showPoi come back through onPeekHeightChanged, while onSheetState and onSheetSize move
 * the map and expand the details as the sheet changes.
 */
package app.map.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.core.FavoriteManager;
import app.data.ServiceFactory;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPoiItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.traffic.tehran.R;

public abstract class PoiBottomSheet extends PoiDetailFragment {
    /**
     * Replaced by an empty item whenever a PoiLoadTask is constructed, and by that task's filled
     * item when it finishes for the current pointId; showPoi and the copy lambdas read it.
     */
    public BottomSheetLayoutPoiItem poiItem;
    /**
     * Set by showPoi only when the point has detail rows; onSheetSize switches its height to wrap
     * content once the sheet reaches state 2.
     */
    public LinearLayout detailLayout;
    public boolean showIcon;
    /**
     * Id of the most recently requested point, 0 when the argument is absent; a finishing task
     * compares its own id against this to decide whether its result is still wanted.
     */
    public int pointId = 0;

    @Override
    public void initScrollState() {
        super.initScrollState();
        // getArguments() is dereferenced directly, so the fragment must have been given arguments
        // before this runs.
        showIcon = getArguments().getBoolean("showIcon");
        pointId = getArguments().getInt("point_id", 0);
        // The thread pool executor lets this load run without queuing behind other AsyncTasks on
        // the default serial executor.
        new PoiLoadTask(pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one inflated row per detail string, with links for an email address or web URL found
     * in the row. Email detection is checked first, so a row matching both only links the email.
     * The whole list is added with height 0, which keeps it collapsed until onSheetSize expands
     * it.
     */
    public View createDetailView(List<String> rows) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView descriptionTextView;
        ImageView iconImageView;
        for (int i = 0; i < rows.size(); i++) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);

            descriptionTextView = v.findViewById(R.id.description_text_view);
            iconImageView = v.findViewById(R.id.icon_image_view);

            String detailValue = rows.get(i);
            descriptionTextView.setClickable(true);
            descriptionTextView.setText(detailValue);
            // find() matches anywhere in the text, so a labelled row with an address or URL after
            // the label still gets its link.
            if (Patterns.EMAIL_ADDRESS.matcher(detailValue).find()) {
                Linkify.addLinks(descriptionTextView, Linkify.EMAIL_ADDRESSES);
            } else if (Patterns.WEB_URL.matcher(detailValue).find()) {
                Linkify.addLinks(descriptionTextView, Linkify.WEB_URLS);
            }
            descriptionTextView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            iconImageView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            linearLayout.addView(v);
        }

        addRow(linearLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
        ));

        return linearLayout;
    }

    @Override
    public void onSheetState(int index) {
        super.onSheetState(index);

        // Both branches depend on pos, which only showPoi puts into poiData, so nothing moves
        // before a point is shown. State 1 offsets the flight by currentPeekHeight minus 56 dp, so
        // a peek of 200 gives 144 dp converted to pixels.
        if (index == 0) {
            if (poiData.get("pos") != null) ((MainActivity2) getActivity()).getMapView().focusAndZoom((MapPos) poiData.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5F);
        } else if (index == 1) {
            if (poiData.get("pos") != null) flyToPosition((MapPos) poiData.get("pos"), ViewUtils.dpToPx(getContext(), currentPeekHeight - 56), true);
        }
    }

    @Override
    public void onPeekHeightChanged(int peekHeightState) {
        super.onPeekHeightChanged(peekHeightState);

        // The handled values are the same ids showPoi gives its ActionPopupItem entries, from 0
        // through 6; any other value does nothing.
        switch (peekHeightState) {
            case 0: {
                toggleFavorite();
                break;
            }
            case 1: {
                shareLocation();
                break;
            }
            case 2: {
                showNearbyPlaces();
                break;
            }
            case 3: {
                dialNumber();
                break;
            }
            case 4: {
                addToContacts();
                break;
            }
            case 5: {
                confirmDeletePoi();
                break;
            }
            case 6: {
                shareOnTelegram();
                break;
            }
        }
    }

    /**
     * Loads one point on a pool thread. Point data is written only to this task's own item, so a
     * slower task for an older id cannot overwrite the newer point's fields before its
     * onPostExecute check.
     */
    public class PoiLoadTask extends AsyncTask<Void, Void, Void> {
        public int pointId;
        // Each task fills its own item, which is handed to the sheet only if still current.
        private final BottomSheetLayoutPoiItem poiItem = new BottomSheetLayoutPoiItem();

        public PoiLoadTask(int pointId) {
            this.pointId = pointId;
            // The sheet holds an empty item while this task loads into its own item.
            PoiBottomSheet.this.poiItem = new BottomSheetLayoutPoiItem();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading indicator is visible
            // before any query starts.
            showLoading();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Ignore results of a load that a newer request has superseded
            if (pointId != PoiBottomSheet.this.pointId) return;
            PoiBottomSheet.this.poiItem = poiItem;
            // Only the current request reaches hideLoading, so a stale task leaves the indicator
            // showing for the newer load.
            hideLoading();
            showPoi();
            // The activity can be gone if the fragment was detached while loading. The flag is
            // cleared whether or not showPoi succeeded.
            if (getActivity() != null) {
                ((MainActivity2) getActivity()).detailOpening = false;
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            poiItem.poi = LayerHelper.getPointById(getContext(), pointId);

            try {
                // A null point ends the task with an empty item, and showPoi then closes the
                // sheet.
                if (poiItem.poi == null) return null;

                try {
                    // If no LAYERS row matches, the layer name and layerType stay unset, and a
                    // null layerType later skips the online branch.
                    PreparedStatement statement = ServiceFactory.getConnection(getActivity()).prepareStatement("SELECT title, type FROM LAYERS WHERE id = ?");
                    statement.setInt(1, poiItem.poi.getLayerId());
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        poiItem.poi.setLayerName(rs.getString("title"));
                        poiItem.layerType = rs.getString("type");
                    }
                } catch (SQLException e) {
                    // A failed layer query is only logged, and loading continues with the metadata
                    // query.
                    e.printStackTrace();
                }

                // When ids are shown, the first detail row holds the value of getPriority(), after
                // the label.
                if (LayerHelper.showIds) {
                    poiItem.detail.add("شناسه: " + poiItem.poi.getPriority());
                }

                try {
                    // Returns every metadata field of the point except the one named title, with
                    // its display name, value and IS_SHOWED flag.
                    PreparedStatement statement = ServiceFactory.getConnection(getActivity()).prepareStatement("SELECT METADATA_DIC.FIELDNAME, METADATA_DIC.FIELDVIEWNAME, METADATA.VALUE, METADATA_DIC.IS_SHOWED\n" +
                            "FROM METADATA\n" +
                            "JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID\n" +
                            "JOIN LAYERS ON LAYERS.ID = METADATA_DIC.LAYER_ID\n" +
                            "WHERE METADATA.POINT_ID = ? and METADATA_DIC.FIELDNAME not like 'title'");
                    statement.setInt(1, poiItem.poi.getPointId());
                    ResultSet rs = statement.executeQuery();

                    while (rs.next()) {
                        // Every field is kept in detailMap under its lower-cased name, whether or
                        // not it becomes a visible row.
                        poiItem.detailMap.put(rs.getString("FIELDNAME").toLowerCase(), rs.getString("value"));

                        // address, tel and cinematicket feed poiItem fields or an action instead
                        // of detail rows; every other field can become a "name: value" row.
                        switch (rs.getString("FIELDNAME").toLowerCase()) {
                            case "address": {
                                poiItem.address = rs.getString("value");
                                break;
                            }
                            case "tel": {
                                poiItem.number = rs.getString("value");
                                break;
                            }
                            case "cinematicket": {
                                String ticketUrl = rs.getString("value");

                                // The lambda captures this row's URL and opens it with ACTION_VIEW
                                // when tapped; the entry gets weight 50 and is added only when
                                // isItemMissing reports no action item yet.
                                if (isItemMissing("action")) {
                                    frequentItems.put("action", new BottomSheetLayoutFrequentItem(
                                            rs.getString("FIELDVIEWNAME"),
                                            R.drawable.ic_cinema_ticket_24dp, false,
                                            () -> {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl));
                                                getActivity().startActivity(intent);
                                            }, 50, "action"));
                                }

                                BottomSheetLayoutFrequentItem callItem = frequentItems.get("call");
                                // Once a ticket action is in play, an existing call item's weight
                                // drops to 0.
                                if (callItem != null) callItem.weight = 0;

                                break;
                            }
                            default: {
                                // Hidden fields, SQL nulls and the literal text null in any case
                                // are skipped. For a shown value, Latin and Arabic commas are
                                // removed, so 1,200 is displayed as 1200.
                                if (rs.getBoolean("IS_SHOWED") && rs.getString("value") != null && !rs.getString("value").equalsIgnoreCase("null")) {
                                    poiItem.detail.add(rs.getString("fieldviewname") + ": " + rs.getString("value").replace(",", "").replace("،", ""));
                                }
                                break;
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Points outside layer 20000 take their colour from the cached online layer data;
                // layer 20000 instead reads the icon and colour from the point's own metadata.
                if (!(poiItem.poi.getLayerId() == 20000)) {
                    if ("online".equals(poiItem.layerType)) {
                        // Grey is kept when the layer is online but no cached entry matches the
                        // point.
                        poiItem.iconColor = "#999999";

                        // The cached JSON is read as an object whose data array holds entries with
                        // point_id and color. The entry whose point_id equals the point's priority
                        // sets the colour, and if several match, the last one wins.
                        String layerString = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                                .getString("online_layer_" + poiItem.poi.getLayerId(), null);
                        if (StringUtils.isNotEmpty(layerString)) {
                            try {
                                JSONObject object = new JSONObject(layerString);
                                JSONArray points = object.getJSONArray("data");
                                for (int i = 0; i < points.length(); i++) {
                                    JSONObject point = points.getJSONObject(i);
                                    if (poiItem.poi.getPriority() == point.getInt("point_id")) {
                                        poiItem.iconColor = point.getString("color");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    try {
                        // Two left joins attach the icontype and iconcolor metadata values to the
                        // point, so a point lacking either still returns a row with that column
                        // null.
                        PreparedStatement statement = ServiceFactory.getConnection(getActivity()).prepareStatement("SELECT \n" +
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
                                "WHERE points.id=?");
                        statement.setInt(1, poiItem.poi.getPointId());
                        ResultSet rs = statement.executeQuery();
                        // If several rows come back, the last row's icon and colour are kept.
                        while (rs.next()) {
                            try {
                                poiItem.icon = rs.getString("point_icon");
                                poiItem.iconColor = rs.getString("point_icon_color");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * pointId is updated before the new task starts, so a task still running for the previous id
     * is discarded when it finishes.
     */
    public void loadPoi(int pointId) {
        resetViews();

        this.pointId = pointId;
        new PoiLoadTask(this.pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null while a load is running, because the constructor of PoiLoadTask swaps in an
     * empty item.
     */
    public GamePoint getPoi() {
        return poiItem.poi;
    }

    /**
     * Returns false after closing the sheet when the main activity is unavailable or no point with
     * a display name was loaded. Otherwise it fills poiData, the actions and the rows, and returns
     * true.
     */
    public boolean showPoi() {
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return false;
        }

        if (poiItem == null || poiItem.poi == null || poiItem.poi.getDisplayName() == null) {
            closeBottomSheet();
            return false;
        }

        // poiData carries these values to the sheet callbacks; onSheetState reads pos from it.
        poiData.put("pos", poiItem.poi.getPosition());
        poiData.put("title", poiItem.poi.getDisplayName());
        poiData.put("number", poiItem.number);
        poiData.put("poi", poiItem.poi);

        // Frequent actions are added in this order: Telegram if installed, share, call if a number
        // exists, favourite unless the layer is 20000, then the ticket action if one was created.
        // They are looked up by key in frequentItems.
        List<BottomSheetLayoutFrequentItem> frequentItemList = new ArrayList<>();
        if (AppUtils.isAppInstalled(getActivity(), "org.telegram.messenger")) {
            frequentItemList.add(frequentItems.get("telegram"));
        }
        frequentItemList.add(frequentItems.get("share"));
        if (StringUtils.isNotEmpty(poiItem.number)) {
            frequentItemList.add(frequentItems.get("call"));
        }
        if (poiItem.poi.getLayerId() != 20000) {
            frequentItemList.add(frequentItems.get("fave"));
        }
        if (frequentItems.get("action") != null) {
            frequentItemList.add(frequentItems.get("action"));
        }

        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            if (!poiItem.poi.isEmphasized()) {
                onPanelReset();
            }
        }
        showFrequentActions(frequentItemList);

        // Expects poiData to hold the favourite Button under faveHandler. The drawable is mutated
        // before tinting so the tint stays on this button's copy and does not reach other users of
        // the same resource.
        if (FavoriteManager.isFavorite(getActivity(), poiItem.poi.getPointId())) {
            ((Button) poiData.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.ic_list_remove_black_24dp),
                    null,
                    null
            );
            ((Button) poiData.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        // Delete (5) is offered only for layer 20000 and favourite (0) only for other layers, so
        // the two entries never appear together.
        if (poiItem.poi.getLayerId() != 20000) {
            popupItems.add(new ActionPopupItem(0, "مورد علاقه"));
        }
        popupItems.add(new ActionPopupItem(1, "اشتراک\u200cگذاری"));
        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            if (!poiItem.poi.isEmphasized()) {
                popupItems.add(new ActionPopupItem(6, "اشتراک در تلگرام"));
            }
        }
        popupItems.add(new ActionPopupItem(2, "این دوروبر\u200cها"));
        if (StringUtils.isNotEmpty(poiItem.number)) {
            // Tapping the number row copies it to the clipboard; dialling goes through popup id 3
            // instead.
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                    poiItem.number,
                    R.drawable.ic_call_white_18dp,
                    () -> AppUtils.copyToClipboard(getActivity(), poiItem.number, "تلفن")), true);

            popupItems.add(new ActionPopupItem(4, "اضافه کردن به لیست تماس"));
            popupItems.add(new ActionPopupItem(3, "تماس"));
        }
        if (poiItem.poi.getLayerId() == 20000) {
            popupItems.add(new ActionPopupItem(5, "حذف مکان شخصی"));
        }
        if (StringUtils.isNotEmpty(poiItem.address)) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                    poiItem.address,
                    R.drawable.ic_location_on_white_18dp,
                    () -> AppUtils.copyToClipboard(getActivity(), poiItem.address, "آدرس")), true);
        }
        // The coordinate row is added for every point shown, even one without an address or
        // number.
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem(
                StringUtils.formatPosition(StringUtils.formatPosition(poiItem.poi.getPosition())),
                R.drawable.ic_gps_fixed_white_18dp,
                () -> AppUtils.copyToClipboard(getActivity(), StringUtils.formatPosition(StringUtils.formatPosition(poiItem.poi.getPosition())), "موقعیت")), true);
        if (poiItem.detail.size() > 0) {
            // The detail rows start collapsed, and onSheetSize expands them later.
            detailLayout = (LinearLayout) createDetailView(poiItem.detail);

            ViewUtils.dpToPx(getContext(), 32.0F);
            poiItem.detail.size();
        }
        showMenuButton();
        // Passes the point's position and display name to showRouting when the action is tapped.
        addActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> ((MainActivity2) getActivity()).showRouting(null, null, poiItem.poi.getPosition(), poiItem.poi.getDisplayName(), false, true, true));

        return true;
    }

    @Override
    public void onSheetSize(int newState, int pixelsChanged) {
        super.onSheetSize(newState, pixelsChanged);
        // Only state 2 expands the details; other states leave the layout's height as it is.
        if (newState == 2) {
            if (detailLayout != null && detailLayout.getChildCount() > 0) {
                // Expand and wrap the detail layout
                detailLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                detailLayout.requestLayout();
            }
        }
    }
}
