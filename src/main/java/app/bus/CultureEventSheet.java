/*
 * Shows a cultural event in a bottom sheet. All values come from the arguments or from
 * updateEvent; nothing is fetched. showEvent sets the header, unit and icon, inflates a block with
 * the date, description and link, and raises the peek height. onSheetState moves the map to the
 * event. The first showEvent of each instance also sends the current peek height to the activity.
 */
package app.bus;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.map.ui.PoiDetailFragment;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class CultureEventSheet extends PoiDetailFragment {

    public MapPos position;
    public int eventId;
    public String name, description, unit, date, link;

    /**
     * Makes the ADD_PEEK_INDEX intent go out once per instance, not on every updateEvent.
     */
    public boolean firstOpen = true;

    @Override
    public void initScrollState() {
        super.initScrollState();

        // -1 marks a missing event id; showEvent then closes the sheet and onSheetState
        // ignores state changes.
        eventId = getArguments().getInt("event_id", -1);
        // Missing coordinates default to 0.0, which gives a position at 0,0 rather than null.
        position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        // Missing text arguments default to empty strings. Values passed through updateEvent have
        // no such default.
        name = getArguments().getString("name", "");
        description = getArguments().getString("description","");
        unit = getArguments().getString("unit","");
        date = getArguments().getString("date", "");
        link = getArguments().getString("link", "");

        showEvent();
    }

    public void updateEvent(int eventId, MapPos position, String name,
                            String description, String unit, String date, String link) {
        // Clears the previous event's views before showEvent adds a new detail block.
        resetViews();
        this.eventId = eventId;
        this.position = position;
        this.name = name;
        this.description = description;
        this.unit = unit;
        this.date = date;
        this.link = link;

        showEvent();
    }

    @Override
    public void onSheetState(int newState) {
        super.onSheetState(newState);

        if (eventId == -1 || position == null) {
            return;
        }

        // State 0 recentres the map at the current zoom. State 1 flies to the event, passing the
        // peek height minus 56 dp in pixels.
        if (newState == 0) {
            ((MainActivity2) getActivity()).getMapView().focusAndZoom(position,
                    ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
        } else if (newState == 1) {
            int peekHeight = ViewUtils.dpToPx(getContext(), currentPeekHeight - 56);
            flyToPosition(position, peekHeight, true);
        }
    }

    public int getEventId() {
        return eventId;
    }

    public void showEvent() {
        if (isMainActivityUnavailable()) {
            closeBottomSheet();
            return;
        }

        if (eventId == -1) {
            closeBottomSheet();
            return;
        }

        // Loading is shown and hidden in the same call, because all the data is already in fields.
        showLoading();

        setHeaderTextWithColor(name, R.color.theme_color, R.color.white);
        setH2TextWithColor(unit, R.color.text, R.color.white);
        setIconTinted(getResources().getDrawable(R.drawable.ic_culture_event_marker), null, 1f);

        if (firstOpen) {
            firstOpen = false;
            Intent intent = new Intent("ADD_PEEK_INDEX");
            // Sends the peek height as it stands before addPeekHeight below raises it.
            intent.putExtra("peek", currentPeekHeight);
            ((MainActivity2) getActivity()).dispatchIntentToTop(intent);
        }

        hideLoading();

        // Inflated without a parent and then added to the base layout, so each showEvent adds one
        // block.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.bsl_culture_event_detail, null);
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) layout);

        TextView tvDate = (TextView) layout.findViewById(R.id.tvDate);
        TextView tvDec = (TextView) layout.findViewById(R.id.tvDec);
        TextView tvLink = (TextView) layout.findViewById(R.id.tvLink);

        tvDate.setText("تاریخ رویداد: " + date);
        tvDec.setText("توضیحات: " + description);
        tvLink.setOnClickListener(view -> {
            // The link string is parsed as given; an empty link opens nothing.
            if (TextUtils.isEmpty(link)) {
                return;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        });

        ((ImageView) layout.findViewById(R.id.date_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
        ((ImageView) layout.findViewById(R.id.dec_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
        ((ImageView) layout.findViewById(R.id.link_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));

        addToBaseLayout(layout);

        // Adds 200 to the peek height, then reloadPeekSize applies it.
        addPeekHeight(200);
        reloadPeekSize();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is unlocked only while still attached to the main activity.
        if (isAttachedToMainActivity()) {
            unlockMap();
        }
    }
}
