/*
 * Shows a map event's title, description and icon in a detail panel and flies the map to the
 * event's coordinates. The values come from the arguments; updateEvent rewrites the same views and
 * moves the map again.
 */
package app.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.map.ui.MainActivityMapBase;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class EventDetailFragment extends MainActivityMapBase {

    public TextView titleView;
    public TextView descriptionView;
    public ImageView iconView;

    public MapPos position;

    /**
     * Panel height in dp for the map offset. showOnMap passes 115 − 56 = 59 dp, converted to
     * pixels.
     */
    public static int offset = 115;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_detail_event, container, false);

        bindViews(layout);
        setupLayout(layout);
        loadArguments();

        // Clears the activity's detailOpening flag once the panel has been built.
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).detailOpening = false;
        }

        return layout;
    }

    public final void bindViews(View layout) {
        titleView = (TextView) layout.findViewById(R.id.tvTitle);
        descriptionView = (TextView) layout.findViewById(R.id.tvDescription);
        iconView = (ImageView) layout.findViewById(R.id.ivIcon);
    }

    public final void setupLayout(View layout) {
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) layout);
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("HIDE_MENU"));
    }

    public final void loadArguments() {
        titleView.setText(getArguments().getString("title"));
        descriptionView.setText(getArguments().getString("description"));
        // A missing "icon" key gives resource id 0, and missing x or y give 0.0.
        iconView.setImageResource(getArguments().getInt("icon"));

        double x = getArguments().getDouble("x");
        double y = getArguments().getDouble("y");
        position = new MapPos(x, y);

        showOnMap();
    }

    public void showOnMap() {
        flyToPosition(position, ViewUtils.dpToPx(getContext(), offset - 56), false);
    }

    public MapPos getPosition() {
        return position;
    }

    public void updateEvent(String title, String description, int icon, MapPos position) {
        titleView.setText(title);
        descriptionView.setText(description);
        iconView.setImageResource(icon);

        // The position is replaced before showOnMap, so the map moves to the new event.
        this.position = position;

        showOnMap();
    }
}
