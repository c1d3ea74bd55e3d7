/*
 * Shows the details of one realtime-layer element in a bottom sheet. initScrollState and setItem
 * both store the id and position and call loadIcon. loadIcon fetches the icon on a background
 * thread and hands it to showDetails on the UI thread. showDetails reads the element's metadata
 * list, splits it into a title, a layer name and info rows, then fills the header, frequent
 * actions, a copy-coordinates button and the rows. onSheetState moves the map when the sheet
 * changes state.
 */
package app.bus;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.map.layer.RealtimeLayer;
import app.map.ui.PoiDetailFragment;
import app.map2.DetailItem;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class PoiDetailSheet extends PoiDetailFragment {
    /**
     * -1 marks no element; showDetails closes the sheet and onSheetState does nothing in that
     * case.
     */
    public int poiId;
    public MapPos position;
    /**
     * Starts true so that the first showDetails sends the ADD_PEEK_INDEX intent once; setItem does
     * not set it back.
     */
    public boolean peekSent = true;


    @Override
    public void initScrollState() {
        super.initScrollState();
        // Bundle getters fall back to -1 for the id and 0.0 for x and y when an argument is
        // absent.
        poiId = getArguments().getInt("id", -1);
        position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        loadIcon(getArguments().getString("icon", ""));
    }

    public void setItem(int id, String icon, MapPos position) {
        // Views are reset before the new id and position are stored; the sheet is refilled later,
        // when loadIcon calls showDetails.
        resetViews();

        poiId = id;
        this.position = position;
        loadIcon(icon);
    }

    public final void showDetails(Drawable icon) {
        // showDetails arrives asynchronously from loadIcon, so the activity may already be gone.
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return;
        }


        if (poiId == -1) {
            closeBottomSheet();
            return;
        }

        // load stored details
        List<DetailItem> details = RealtimeLayer.metadataByElement.get(poiId, null);
        // An element with no stored metadata cannot be shown, so the sheet closes.
        if (details == null) {
            closeBottomSheet();
            return;
        }

        List<String> infos = new ArrayList<>();
        // This default title stays unless a non-empty "title" entry replaces it.
        String title = "رویداد معبر";
        String layerName = "";
        for (DetailItem detailItem : details) {
            // Entries with an empty key or value are dropped. "title" and "layer_name" fill the
            // header, and every other entry becomes a row built from its name and value, for
            // example a name of "Speed" with a value of "40" gives "Speed : 40".
            if (detailItem.getKey() == null || detailItem.getKey().length() == 0) continue;
            if (detailItem.getValue() == null || detailItem.getValue().length() == 0) continue;

            if (detailItem.getKey().equals("title")) {
                title = detailItem.getValue();
            } else if (detailItem.getKey().equals("layer_name")) {
                layerName = detailItem.getValue();
            } else {
                infos.add(detailItem.getName() + " : " + detailItem.getValue());
            }
        }

        poiData.put("pos", position);
        poiData.put("title", title);
        // No POI object backs this element, so "poi" is stored as null next to its position and
        // title.
        poiData.put("poi", null);

        // actual showing()
        showLoading();

        setHeaderTextWithColor(title, R.color.theme_color, R.color.white);
        setH2TextWithColor(layerName, R.color.theme_color, R.color.white);
        setIconTinted(icon, null, 1);

        if (peekSent) {
            peekSent = false;

            Intent intent = new Intent("ADD_PEEK_INDEX");
            intent.putExtra("peek", PoiDetailFragment.currentPeekHeight);
            ((MainActivity2) getActivity()).dispatchIntentToTop(intent);
        }

        // pre-define frequent actions
        List frequentItems = new ArrayList<>();
        // The Telegram action is offered only when that package is installed; the share action is
        // always added.
        if (AppUtils.isAppInstalled(getActivity(), "org.telegram.messenger")) {
            frequentItems.add(this.frequentItems.get("telegram"));
        }
        frequentItems.add(this.frequentItems.get("share"));
        showFrequentActions(frequentItems);

        hideLoading();

        // The button label and the copied clipboard text use the same formatted position string.
        addSimpleButton(new BottomSheetLayoutSimpleButtonItem(StringUtils.formatPosition(StringUtils.convertPosition(position)),
                R.drawable.ic_gps_fixed_white_18dp, () ->
                AppUtils.copyToClipboard(getActivity(), StringUtils.formatPosition(StringUtils.convertPosition(position)), "موقعیت")), true);

        if (infos.size() > 0) {
            addInfoRows(infos);
        }


        // The peek height grows by 200 after the rows are added, then takes effect on reload.
        addPeekHeight(200);
        reloadPeekSize();
    }


    @Override
    public void onSheetState(int row) {
        super.onSheetState(row);

        // Both the id and the position must be set before the map may move.
        if (poiId == -1 || position == null) return;

        // State 0 recenters at the current zoom. State 1 flies with a pixel offset of
        // currentPeekHeight minus 56 dp, so a peek of 256 gives a 200 dp offset.
        if (row == 0) { // move to
            ((MainActivity2) getActivity()).getMapView().focusAndZoom(position, ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);

        } else if (row == 1) { // fly to

            flyToPosition(position, ViewUtils.dpToPx(getContext(), currentPeekHeight - 56), true);
        }
    }

    public final void loadIcon(String url) {
        // The context is cast on the calling thread, so the worker thread can post back through
        // this activity.
        final MainActivity2 activity = (MainActivity2) getContext();
        new Thread(() -> {


            Drawable icon;
            try {
                // A failed load falls back to the bundled marker drawable, so showDetails always
                // receives an icon.
                icon = ViewUtils.loadDrawable(url);
            } catch (IOException e) {
                e.printStackTrace();
                icon = activity.getResources().getDrawable(R.drawable.ic_marker);
            }

            Drawable finalIcon = icon;
            // showDetails touches views, so it must run on the UI thread.
            activity.runOnUiThread(() -> showDetails(finalIcon));
        }).start();
    }


    public int getPoiId() {
        return poiId;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is unlocked only while the activity is still there to own it.
        if (isAttachedToMainActivity()) {
            unlockMap();
        }
    }

    public final void addInfoRows(List<String> rows) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Each string becomes its own inflated row with an info icon, and all rows are stacked in
        // one vertical layout.
        for (int i = 0; i < rows.size(); i++) {
            View infoRow = LayoutInflater.from(getContext())
                    .inflate(R.layout.row_bottom_sheet_detail_info, null, false);
            TextView descriptionTextView = infoRow.findViewById(R.id.description_text_view);
            ImageView iconImageView = infoRow.findViewById(R.id.icon_image_view);

            String line = rows.get(i);
            // wrap every link found in the line into an anchor
            for (String match : StringUtils.findLinks(line)) {
                String link = "<a href='" + match + "'>" + match + "</a>";
                line = line.replace(match, link);
            }

            descriptionTextView.setClickable(true);
            // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
            descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            descriptionTextView.setText(Html.fromHtml(line));
            descriptionTextView.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            iconImageView.setImageResource(R.drawable.ic_info_outline_white_24dp);

            linearLayout.addView(infoRow);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The whole block is added as a single full-width row.
        addRow(linearLayout, params);
    }

}
