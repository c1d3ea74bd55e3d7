/*
 * Shows a road camera's image in a detail panel and moves the map to the camera. onCreateView
 * binds the title, the zoomable image and the progress bar. loadArguments then reads the id, title
 * and coordinates, flies the map there and loads the image through the shared image cache.
 * updateCamera repeats the same steps for another camera, reusing the same views.
 */
package app.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.util.Locale;

import app.network.ImageCache;
import app.map.ui.MainActivityMapBase;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.TouchImageView;

public class CameraDetailFragment extends MainActivityMapBase {

    public int camId;

    public MapPos position;

    public TextView titleView;
    public TouchImageView imageView;
    public ProgressBar progressBar;

    /**
     * Panel height in dp used for the map offset. showOnMap subtracts 56, so 339 gives 283 dp,
     * converted to pixels.
     */
    public static int imageSize = 339;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_detail_camera, container, false);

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
        titleView = layout.findViewById(R.id.tvTitle);
        imageView = layout.findViewById(R.id.ivImage);
        progressBar = layout.findViewById(R.id.pBar);
    }

    public final void setupLayout(View layout) {
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) layout);
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("HIDE_MENU"));
    }

    public final void loadArguments() {
        // A missing id gives 0, and missing x or y give 0.0.
        camId = getArguments().getInt("cam_id", 0);
        String title = getArguments().getString("title", "");
        double x = getArguments().getDouble("x");
        double y = getArguments().getDouble("y");
        position = new MapPos(x, y);

        titleView.setText(title);

        showOnMap();
        loadImage();
    }

    public final void loadImage() {
        progressBar.setVisibility(View.VISIBLE);
        ImageCache.getSingleCache(getContext()).load(buildImageUrl(camId)).into(imageView);
        // Hide the progress bar once the image has been laid out
        imageView.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
            // Runs on every layout and acts only once a drawable is set.
            if (imageView.getDrawable() != null) {
                imageView.setBackgroundColor(getResources().getColor(R.color.gray));
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void showOnMap() {
        flyToPosition(position, ViewUtils.dpToPx(getContext(), imageSize - 56), false);
    }

    public final String buildImageUrl(int camId) {
        // Locale.US keeps the id in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%scontroller.php?module=NativeV6&method=getCameraImage&id=%d",
                "http://api.roadcams.example/", camId);
    }

    public int getCamId() {
        return this.camId;
    }

    public void updateCamera(int camId, String title, MapPos pos) {
        this.camId = camId;
        this.position = pos;

        titleView.setText(title);
        // Clears the old image so the previous camera is not shown while the new one loads.
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(getResources().getColor(R.color.white));

        showOnMap();
        loadImage();
    }
}
