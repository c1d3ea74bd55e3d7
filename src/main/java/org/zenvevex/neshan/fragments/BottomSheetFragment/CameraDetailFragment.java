/*
 * Shows a bottom sheet for one camera, with a title and a zoomable image fetched by camera id,
 * while the map is focused on the camera's position. onCreateView binds the views and applies the
 * font. It then asks MainActivity2 to hide its menu and reads the arguments, which recenters the
 * map and starts the image load. updateCamera reuses the same sheet for another camera by
 * repeating the recenter and load steps with new values.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.widget.TouchImageView;
import com.carto.core.MapPos;

public class CameraDetailFragment extends BaseBottomSheetFragment {

    private TouchImageView ivImage;
    private TextView tvTitle;
    private ProgressBar pBar;

    private MapPos position;
    private int camId;

    /**
     * This value is treated as dp and shared by every instance. updateMapPosition subtracts 56
     * from it, so changing it moves the map focus for all camera sheets.
     */
    public static int peekOffset = 339;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_detail_camera, container, false);

        bindViews(view);
        applyFontAndHideMenu(view);
        readArguments();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {

            ((MainActivity2) getActivity()).isMainState = false;

        }

        return view;

    }

    private void readArguments() {

        // Missing keys fall back to id 0 and an empty title. A missing x or y reads as 0.0,
        // Bundle's default for getDouble.
        this.camId = getArguments().getInt("cam_id", 0);
        String caption = getArguments().getString("title", "");
        this.position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        this.tvTitle.setText(caption);

        updateMapPosition();
        loadImage();

    }

    private void loadImage() {

        this.pBar.setVisibility(View.VISIBLE);

        ImageLoader.with(getContext()).load(buildImageUrl(camId)).into(ivImage);

        // Each call adds one more listener to ivImage. Once a drawable is present, any of these
        // listeners sets the gray background and hides the progress bar, which is how the end of
        // loading is detected.
        this.ivImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (ivImage.getDrawable() != null) {
                    ivImage.setBackgroundColor(getResources().getColor(R.color.gray));
                    pBar.setVisibility(View.GONE);
                }
            }
        });

    }

    public int getCamId() {

        return this.camId;

    }

    public void updateCamera(int nCamId, String caption, MapPos nPos) {

        this.camId = nCamId;
        this.position = nPos;

        this.tvTitle.setText(caption);
        // Clearing the old drawable stops the layout listeners from hiding the progress bar before
        // the new image arrives, and the white background marks the loading state.
        this.ivImage.setImageDrawable(null);
        this.ivImage.setBackgroundColor(getResources().getColor(R.color.white));

        updateMapPosition();
        loadImage();

    }

    private String buildImageUrl(int camId) {

        // Locale.US keeps %d in ASCII digits whatever the device locale, so camId 42 gives a query
        // ending in id=42.
        return String.format(Locale.US, "%scontroller.php?module=NativeV6&method=getCameraImage&id=%d", "http://api.example/", camId);

    }

    private void applyFontAndHideMenu(View view) {

        FontHelper.applyFont(getActivity(), (ViewGroup) view);
        ((MainActivity2) getActivity()).handleAction(new Intent("HIDE_MENU"));

    }

    private void bindViews(View view) {

        this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        this.ivImage = (TouchImageView) view.findViewById(R.id.ivImage);
        this.pBar = (ProgressBar) view.findViewById(R.id.pBar);

    }

    public void updateMapPosition() {

        // With peekOffset 339 the offset is 283 dp, which is converted to pixels and passed with
        // position to the inherited focusOnPosition.
        focusOnPosition(this.position, DimensionUtils.dpToPx(getContext(), (peekOffset - 56)), false);

    }

}
