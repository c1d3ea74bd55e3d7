/*
 * Shows a bottom sheet for one map event with a title, a description and an icon, and focuses the
 * map on the event's position. onCreateView binds the views, applies the font and hides
 * MainActivity2's menu before reading the arguments. updateEvent swaps in another event without
 * recreating the sheet.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import com.carto.core.MapPos;

public class EventDetailFragment extends BaseBottomSheetFragment {

    private TextView tvTitle;
    private TextView tvDescription;
    private ImageView ivIcon;

    private MapPos position;

    /**
     * This value is treated as dp. updateMapPosition uses 115 minus 56, which is 59 dp, as the
     * offset for every event sheet.
     */
    public static int peekOffset = 115;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_detail_event, container, false);

        bindViews(view);
        applyFontAndHideMenu(view);
        readArguments();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {

            ((MainActivity2) getActivity()).isMainState = false;

        }

        return view;

    }

    private void readArguments() {

        // A missing title or description reads as null, which TextView shows as empty text.
        // position must be set before updateMapPosition runs.
        this.tvTitle.setText(getArguments().getString("title"));
        this.tvDescription.setText(getArguments().getString("description"));
        this.ivIcon.setImageResource(getArguments().getInt("icon"));
        this.position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        updateMapPosition();

    }

    private void applyFontAndHideMenu(View view) {

        FontHelper.applyFont(getActivity(), (ViewGroup) view);
        ((MainActivity2) getActivity()).handleAction(new Intent("HIDE_MENU"));

    }

    private void bindViews(View view) {

        this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        this.tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        this.ivIcon = (ImageView) view.findViewById(R.id.ivIcon);

    }

    /**
     * Returns the position last set by readArguments or updateEvent.
     */
    public MapPos getPosition() {

        return this.position;

    }

    /**
     * Replaces the shown event in place. The view fields must already be bound by onCreateView, or
     * the setText calls throw NullPointerException.
     */
    public void updateEvent(String title, String description, int icon, MapPos nPos) {

        this.tvTitle.setText(title);
        this.tvDescription.setText(description);
        this.ivIcon.setImageResource(icon);
        this.position = nPos;

        updateMapPosition();

    }

    public void updateMapPosition() {

        focusOnPosition(this.position, DimensionUtils.dpToPx(getContext(), (peekOffset - 56)), false);

    }

}
