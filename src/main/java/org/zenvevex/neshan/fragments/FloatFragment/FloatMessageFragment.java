/*
 * Shows a floating message with an icon, text from the "message" argument, and a close button that
 * asks MainActivity2 to close the float fragment. When "iconName" is non-empty, the icon is loaded
 * by name through IconLoader; otherwise the "resId" drawable is used, tinted with the "colorId"
 * color.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.traffic.tehran.R;

public class FloatMessageFragment extends FloatFragment {

    private ImageView iconView;
    private TextView messageView;
    private ImageButton closeButton;

    @Override
    protected void onViewReady() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2)j()).closeFloatFragment();
            }
        });
    }

    @Override
    protected void loadArguments() {
        String iconName = h().getString("iconName");

        if (StringUtils.isNotEmpty(iconName))
            iconView.setImageDrawable(IconLoader.loadIcon(j(), iconName));
        else {
            // resId and colorId are read only in this branch. SRC_ATOP paints the color over the
            // drawable's opaque pixels, keeping its shape.
            iconView.setImageResource(h().getInt("resId"));
            iconView.setColorFilter(k().getColor(h().getInt("colorId")), PorterDuff.Mode.SRC_ATOP);
        }

        messageView.setText(h().getString("message"));
    }

    /**
     * Left empty; all views are filled in loadArguments.
     */
    @Override
    protected void setupViews() {

    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated with no parent; the view fields are bound here for the other callbacks to use.
        View view = inflater.inflate(R.layout.float_message_fragment, null);

        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        messageView = (TextView) view.findViewById(R.id.tvMessage);
        closeButton = (ImageButton) view.findViewById(R.id.ibClose);

        return view;
    }
}
