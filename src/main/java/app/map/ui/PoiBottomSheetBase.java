/*
 * Turns a Bundle describing a point of interest into a bottom sheet and keeps the map in step with
 * it. setupFromBundle parses the coordinates, builds a GamePoint wrapped in poiItem, and then
 * calls buildActionItems. buildActionItems fills the shared poiData map and adds the frequent
 * buttons, the popup menu entries, the copy-to-clipboard rows, the detail rows and the routing
 * button. Sheet callbacks then react to the user. onSheetState recentres the map on poiData "pos",
 * onPeekHeightChanged runs the popup action whose id matches, and onSheetSize expands the detail
 * rows.
 */
package app.map.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import app.core.AppUtils;
import app.core.FavoriteManager;
import transit.overlay.GamePoint;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPoiItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.traffic.tehran.R;

public abstract class PoiBottomSheetBase extends PoiDetailFragment {
    /**
     * Null until setupFromBundle runs; buildActionItems closes the sheet if it or its point is
     * missing.
     */
    public BottomSheetLayoutPoiItem poiItem;
    public boolean showIcon;

    /**
     * Assigned only when the point has at least one detail line, so readers must null-check it.
     */
    public LinearLayout detailLayout;

    @Override
    public void initScrollState() {
        super.initScrollState();
        // Requires fragment arguments to be set; a missing Bundle throws here before setup runs.
        showIcon = getArguments().getBoolean("showIcon");
        setupFromBundle(getArguments());
    }

    /**
     * Returns every Patterns.WEB_URL match in order of appearance, repeats included, and an empty
     * array when none match.
     */
    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<>();

        Matcher matcher = Patterns.WEB_URL.matcher(input);
        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result.toArray(new String[result.size()]);
    }

    public View buildDetailLayout(List<String> details) {
        LinearLayout detailsLayout = new LinearLayout(getContext());
        detailsLayout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < details.size(); i++) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);
            TextView textView = v.findViewById(R.id.description_text_view);
            ImageView imageView = v.findViewById(R.id.icon_image_view);

            String detail = details.get(i);
            String[] urls = extractUrls(detail);
            for (String url : urls) {
                // Each match is wrapped in an anchor, so the text passed to Html.fromHtml is read
                // as HTML and the LinkMovementMethod set below makes the links tappable.
                detail = detail.replace(url, "<a href='" + url + "'>" + url + "</a>");
            }

            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(detail));
            textView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            imageView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            detailsLayout.addView(v);
        }


        // Starts at zero height; the layout is only expanded to WRAP_CONTENT when peek id 2 is
        // reached in onSheetSize.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

        addRow(detailsLayout, params);

        return detailsLayout;
    }

    @Override
    public void onSheetState(int state) {
        super.onSheetState(state);

        // State 0 recentres on the point at the current zoom. State 1 shifts by half of
        // (currentPeekHeight − 56) dp and zooms to at least 16, as in flyToPosition. For a peek of
        // 256 at density 2, that is 200 dp = 400 px, so the focus moves 200 px so the point sits
        // above the sheet.
        if (state == 0) {
            if (poiData.get("pos") != null)
                ((MainActivity2) getActivity()).getMapView().
                        focusAndZoom((MapPos) poiData.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom()
                                , 0.5f);
        } else if (state == 1) {
            if (poiData.get("pos") != null)
                flyToPosition((MapPos) poiData.get("pos"), ViewUtils.dpToPx(getContext(), (PoiDetailFragment.currentPeekHeight - 56)), true);
        }
    }

    @Override
    public void onPeekHeightChanged(int index) {
        super.onPeekHeightChanged(index);

        // Indexes are the ActionPopupItem ids added in buildActionItems: 0 favourite, 1 share, 2
        // nearby, 3 call, 4 add contact, 5 delete, 6 Telegram; any other index does nothing.
        switch (index) {
            case 0:
                toggleFavorite();
                break;
            case 1:
                shareLocation();
                break;
            case 2:
                showNearbyPlaces();
                break;
            case 3:
                dialNumber();
                break;
            case 4:
                addToContacts();
                break;
            case 5:
                confirmDeletePoi();
                break;
            case 6:
                shareOnTelegram();
                break;
        }
    }

    public GamePoint getPoi() {
        return poiItem.poi;
    }

    public void restoreFromBundle(Bundle bundle) {
        // Views are cleared before rebuilding so rows from the previous point are not kept.
        resetViews();

        showIcon = bundle.getBoolean("showIcon");
        setupFromBundle(bundle);
    }

    public final void setupFromBundle(Bundle bundle) {
        // A missing "x" or "y" key or unparsable text throws here, before any view is built.
        double x = Double.parseDouble(bundle.getString("x"));
        double y = Double.parseDouble(bundle.getString("y"));

        // The bundle holds latitude as "x" and longitude as "y" (WGS84), so MapPos is built as (y, x)
        // and projected to the map.
        MapPos mapPos = org.zenvevex.carto.map.android.view.MapView.PROJECTION.fromWgs84(new MapPos(y, x));
        // The final constructor argument is always an empty string on this path.
        GamePoint poi = new GamePoint(bundle.getInt("point_id"), mapPos, bundle.getString("title"), bundle.getString("desc"), bundle.getString("type"), "");
        poi.setEmphasized(false);

        poiItem = new BottomSheetLayoutPoiItem();
        poiItem.poi = poi;
        poiItem.detail = bundle.getStringArrayList("details");

        // The loading state is cleared first; detailOpening is reset only after the actions are
        // built and only when a host activity exists.
        hideLoading();
        buildActionItems();

        if (getActivity() != null)
            ((MainActivity2) getActivity()).detailOpening = false;
    }

    public boolean buildActionItems() {
        // Any missing piece closes the sheet and returns false, leaving poiData and the menus
        // untouched.
        if (isMainActivityUnavailable() || poiItem == null || poiItem.poi == null || poiItem.poi.getDisplayName() == null) {
            closeBottomSheet();
            return false;
        }

        // "pos" is the key onSheetState reads to move the map.
        poiData.put("pos", poiItem.poi.getPosition());

        poiData.put("title", poiItem.poi.getDisplayName());
        poiData.put("number", poiItem.number);
        poiData.put("poi", poiItem.poi);

        // Frequent buttons are added in this order: Telegram, share, call, favourite, action; each
        // appears only when its condition holds.
        List buttonList = new ArrayList<>();

        if (AppUtils.isAppInstalled(getActivity(), "org.telegram.messenger")) {
            buttonList.add(frequentItems.get("telegram"));
        }

        buttonList.add(frequentItems.get("share"));
        if (StringUtils.isNotEmpty(poiItem.number)) {
            buttonList.add(frequentItems.get("call"));
        }
        // Points with layer id 20000 get no favourite button or menu entry and instead get the
        // delete entry (id 5) further down.
        if (poiItem.poi.getLayerId() != 20000) {
            buttonList.add(frequentItems.get("fave"));
        }
        if ((frequentItems.get("action")) != null) {
            buttonList.add((frequentItems.get("action")));
        }

        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            if (!poiItem.poi.isEmphasized())
                onPanelReset();
        }

        showFrequentActions(buttonList);

        // The button stored under "faveHandler" is switched to the remove icon. mutate() gives the
        // drawable its own state, so the fave tint does not spread to other users of the same
        // resource.
        if (FavoriteManager.isFavorite(getActivity(), poiItem.poi.getPointId())) {
            ((Button) poiData.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button) poiData.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        // Popup ids here must stay in step with the switch in onPeekHeightChanged.
        if (poiItem.poi.getLayerId() != 20000)
            popupItems.add(new ActionPopupItem(0, "مورد علاقه"));
        popupItems.add(new ActionPopupItem(1, "اشتراک\u200cگذاری"));

        if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
            if (!poiItem.poi.isEmphasized())
                popupItems.add(new ActionPopupItem(6, "اشتراک در تلگرام"));
        }

        popupItems.add(new ActionPopupItem(2, "این دوروبر\u200cها"));

        if (StringUtils.isNotEmpty(poiItem.number)) {
            // Each simple-button row copies its shown value to the clipboard when tapped, with a
            // label naming the kind of value.
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(poiItem.number, R.drawable.ic_call_white_18dp,
                    () -> {
                        AppUtils.copyToClipboard(getActivity(), poiItem.number, "تلفن");
                    }), true);

            popupItems.add(new ActionPopupItem(4, "اضافه کردن به لیست تماس"));
            popupItems.add(new ActionPopupItem(3, "تماس"));
        }

        if (poiItem.poi.getLayerId() == 20000) {
            popupItems.add(new ActionPopupItem(5, "حذف مکان شخصی"));
        }

        if (StringUtils.isNotEmpty(poiItem.address)) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem(poiItem.address, R.drawable.ic_location_on_white_18dp
                    , () -> {
                AppUtils.copyToClipboard(getActivity(), poiItem.address, "آدرس");
            }), true);
        }

        // The coordinate row is added for every point, since the position is always known at this
        // point.
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(StringUtils.convertPosition(poiItem.poi.getPosition())), R.drawable.ic_gps_fixed_white_18dp
                , () -> {
            AppUtils.copyToClipboard(getActivity(), StringUtils.formatPosition(StringUtils.convertPosition(poiItem.poi.getPosition())), "موقعیت");
        }), true);

        if (poiItem.detail.size() > 0) {
            // The detail rows start at zero height and stay collapsed until onSheetSize handles
            // peek id 2.
            detailLayout = (LinearLayout) buildDetailLayout(poiItem.detail);
            int height = ViewUtils.dpToPx(getContext(), 32);

            if (poiItem.detail.size() > 3) {
                height += height / 3;
            }
        }

        showMenuButton();
        // Routing goes to the point's position, with its display name as the destination label.
        addActionButton("مسیریابی", R.drawable.ic_directions_white_18dp
                , () -> {
                    ((MainActivity2) getActivity()).showRouting(null, null, poiItem.poi.getPosition(), poiItem.poi.getDisplayName(), false, true, true);
                });

        return true;
    }

    @Override
    public void onSheetSize(int peekHeightId, int newPeek) {
        super.onSheetSize(peekHeightId, newPeek);

        // Only peek id 2 changes layout; it expands the detail rows to WRAP_CONTENT when there are
        // any to show.
        switch (peekHeightId) {
            case 2:
                if (detailLayout != null && detailLayout.getChildCount() > 0) {
                    detailLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    detailLayout.requestLayout();
                }
                break;
        }
    }
}
