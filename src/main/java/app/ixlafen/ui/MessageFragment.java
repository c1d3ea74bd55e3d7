/*
 * Shows a single message with an icon and a close button, all driven by the fragment's arguments.
 * inflateView caches the three views. initViews wires the close button to the activity's back
 * handling. initListeners then fills the views from the "iconName", "resId", "colorId" and
 * "message" arguments.
 */
package app.ixlafen.ui;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.maptiles.LayerHelper;
import app.map.StringUtils;
import app.navigation.args.BaseTrackedScreen;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class MessageFragment extends BaseTrackedScreen {

    public ImageView iconView;
    public TextView messageView;
    public ImageButton closeButton;

    @Override
    public View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_message_fragment, null);
        iconView = view.findViewById(R.id.ivIcon);
        messageView = view.findViewById(R.id.tvMessage);
        closeButton = view.findViewById(R.id.ibClose);
        return view;
    }

    @Override
    public void initViews() {
        closeButton.setOnClickListener((view -> {
            ((MainActivity2) getActivity()).handleBackNavigation();
        }));
    }

    @Override
    public void initListeners() {
        // A non-empty icon name wins and is resolved through LayerHelper. Otherwise the icon is
        // the "resId" drawable, tinted with the "colorId" colour using SRC_ATOP, so both ints must
        // be present in that case.
        String iconName = getArguments().getString("iconName");

        if (StringUtils.isNotEmpty(iconName)) {
            iconView.setImageDrawable(LayerHelper.getLayerDrawable(getActivity(), iconName));
        } else {
            iconView.setImageResource(getArguments().getInt("resId"));
            iconView.setColorFilter(getResources().getColor(getArguments().getInt("colorId")), PorterDuff.Mode.SRC_ATOP);
        }

        messageView.setText(getArguments().getString("message"));
    }

    @Override
    public void initData() {
    }
}
