/*
 * Shows a dialog with a badge's title, description and image, all read from the fragment's
 * arguments. onCreateView loads a font from assets, inflates the layout and passes the root to
 * bindViews. bindViews finds the three views, applies the font and calls populateContent to fill
 * them. The window is sized to 80% of the screen in both directions on resume and again on every
 * configuration change.
 */
package app.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.ImageCache;

import androidx.fragment.app.DialogFragment;

import org.zenvevex.neshan.traffic.tehran.R;

public class BadgeProfileDialog extends DialogFragment {
    public Typeface fontTypeface;
    public ImageView imageBadge;
    public TextView titleView;
    public TextView descriptionView;

    @Override
    public void onResume() {
        super.onResume();
        Window window = this.getDialog().getWindow();
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        double multiplier = 0.8D;
        // Each dimension is scaled by 0.8 and truncated, so a 1080x1920 screen gives an 864x1536
        // window.
        int dialogWidth = (int)((double)width * multiplier);
        int dialogHeight = (int)((double)height * multiplier);
        window.setLayout(dialogWidth, dialogHeight);
        window.setGravity(17);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The typeface has to be loaded before bindViews runs, because bindViews applies
        // fontTypeface to both text views.
        this.fontTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), this.getResources().getString(R.string.font_path));
        View rowView = inflater.inflate(R.layout.fragment_badge_profile, container, false);
        this.bindViews(rowView);
        return rowView;
    }

    public final void bindViews(View view) {
        this.imageBadge = (ImageView)view.findViewById(R.id.imgbadge);
        this.titleView = (TextView)view.findViewById(R.id.txttitle);
        this.descriptionView = (TextView)view.findViewById(R.id.txtdescription);
        this.titleView.setTypeface(this.fontTypeface);
        this.descriptionView.setTypeface(this.fontTypeface);
        this.populateContent();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which is why it
        // is done here on the new dialog and not in onCreateView.
        dialog.getWindow().requestFeature(1);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // The size is recomputed because rotation swaps width and height. Any failure, such as
            // having no dialog, is printed and the old size stays.
            Window window = this.getDialog().getWindow();
            int width = this.getResources().getDisplayMetrics().widthPixels;
            int height = this.getResources().getDisplayMetrics().heightPixels;
            double multiplier = 0.8D;
            int dialogWidth = (int)((double)width * multiplier);
            int dialogHeight = (int)((double)height * multiplier);

            try {
                window.setLayout(dialogWidth, dialogHeight);
                window.setGravity(17);
            } catch (Exception layoutError) {
                layoutError.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void populateContent() {
        // Expects string arguments "title", "description" and "url". A missing key gives null
        // text, and a null URL is handed to the image loader.
        String title = this.getArguments().getString("title");
        String description = this.getArguments().getString("description");
        String imageUrl = this.getArguments().getString("url");
        this.titleView.setText(title);
        this.descriptionView.setText(description);
        ImageCache.getDiskCache(this.getActivity()).load(imageUrl).into(this.imageBadge);
    }
}
