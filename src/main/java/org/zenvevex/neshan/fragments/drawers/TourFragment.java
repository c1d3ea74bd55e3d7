/*
 * Shows one tour page. The "index" argument picks both an image and a background color from two
 * parallel resource arrays, and the "description" argument fills the text under them. A chevron
 * click is passed to RightChevronClickListener with this fragment.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.traffic.tehran.R;

public class TourFragment extends Fragment {
    private String description;
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be set before creation; a missing "index" reads as 0, which
        // selects the first image and color.
        description = getArguments().getString("description");
        index = getArguments().getInt("index");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return buildView(inflater);
    }

    private View buildView(final LayoutInflater inflater) {
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getResources().getString(R.string.font_path));

        // Inflated with a null root, so the layout is not attached here; onCreateView returns it
        // to the caller.
        final View view = inflater.inflate(R.layout.fragment_tour, null);
        final FrameLayout backgroundLayout = (FrameLayout) view.findViewById(R.id.backgroundLayout);
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        final TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        final ImageView rightChevronImageView = (ImageView)view.findViewById(R.id.rightChevronImageView);
        final TypedArray images = getResources().obtainTypedArray(R.array.tour_images);
        final TypedArray colors = getResources().obtainTypedArray(R.array.tour_colors);

        imageView.setImageDrawable(images.getDrawable(index));
        // If the color array has no color at index, the background falls back to red.
        backgroundLayout.setBackgroundColor(colors.getColor(index, Color.RED));

        rightChevronImageView.setOnClickListener(new RightChevronClickListener(this));

        // Both typed arrays are recycled only after the image and color are read from them.
        colors.recycle();
        images.recycle();
        descriptionTextView.setText(description);
        descriptionTextView.setTypeface(typeface);
        return view;
    }
}
