/*
 * Dialog that shows one camera's image with a title. bindViews reads "cam_id" (default 0) and
 * "title" (default empty) from the arguments and shows the progress bar. It starts loading the
 * image from the address built by buildCameraUrl into a zoomable TouchImageView. The progress bar
 * is hidden at the first layout change after the image has a drawable, and the dialog is created
 * without a title bar.
 */
package org.zenvevex.neshan.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.TouchImageView;

/**
 * A simple {@link Fragment} subclass.
 */
public class CameraFragment extends DialogFragment {
    private ProgressBar progressBar;
    private TouchImageView cameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_view, container, false);

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),getResources().getString(R.string.font_path));

        final int cameraId = getArguments().getInt("cam_id", 0);

        final String title = getArguments().getString("title", "");

        this.progressBar = (ProgressBar) view.findViewById(com.onesignal.R.id.progressBar);

        // The bar stays visible from here until the layout listener below sees a loaded drawable.
        this.progressBar.setVisibility(View.VISIBLE);
        cameraView = (TouchImageView) view.findViewById(R.id.img);
        ImageLoader.fromContext(getContext()).load(buildCameraUrl(cameraId)).into(cameraView);

        final TextView titleView = (TextView) view.findViewById(com.onesignal.R.id.title);
        titleView.setText(title);
        titleView.setTypeface(typeface);
        // Layout changes are the only signal used for load completion: each layout pass checks for
        // a drawable, and once one is present the progress bar is hidden.
        cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (cameraView.getDrawable() != null) {
                    progressBar.setVisibility(View.GONE);
                }

            }
        });
    }

    private String buildCameraUrl(int id) {
        // Locale.US keeps the %d id in ASCII digits whatever the device locale; for example id 12
        // is appended as "12" after "id=".
        return String.format(Locale.US, "%scontroller.php?module=NativeV6&method=getCameraImage&id=%d",
                "http://v4.maps.example/", id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
