/*
 * Dialog that shows a badge's title, description and image taken from its arguments under "title",
 * "description" and "url". The typeface is loaded before inflation because bindViews applies it
 * and then fills the views through populateDetails. The title bar is removed when the dialog is
 * built. On resume and on configuration changes the window is resized to 80% of the screen width
 * and height and centered.
 */
package org.zenvevex.neshan.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class BadgeProfileDialogFragment extends DialogFragment{
    private TextView titleView;
    private TextView descriptionView;
    private ImageView badgeImage;
    private Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       typeface = Typeface.createFromAsset(getActivity().getAssets(),getResources().getString(R.string.font_path));
       View view = inflater.inflate(R.layout.fragment_badge_profile, container,false);
       bindViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which happens
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void bindViews(View view){

       badgeImage = (ImageView) view.findViewById(R.id.imgbadge);
       titleView = (TextView) view.findViewById(R.id.txttitle);
       descriptionView = (TextView) view.findViewById(R.id.txtdescription);

        titleView.setTypeface(typeface);
        descriptionView .setTypeface(typeface);

        populateDetails();

    }
    private void populateDetails(){
        // Keys missing from the arguments come back as null from Bundle.getString.
        String title = getArguments().getString("title");
        String description = getArguments().getString("description");
        String url = getArguments().getString("url");
        titleView.setText(title);
        descriptionView.setText(description);
        ImageLoader.fromActivity(getActivity()).load(url).into(badgeImage);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any exception while resizing is printed, and the window keeps its previous size.
        try {
            Window window = getDialog().getWindow();
            // Both sides are scaled to 80% and truncated by the int cast; for example a 1080 by
            // 1920 pixel display gives 864 by 1536.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);

            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        } catch (Exception excpt) {
            excpt.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same sizing as in onConfigurationChanged, applied each time the dialog resumes, so the
        // dialog opens at 80% of the screen.
        Window window = getDialog().getWindow();
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }
}
