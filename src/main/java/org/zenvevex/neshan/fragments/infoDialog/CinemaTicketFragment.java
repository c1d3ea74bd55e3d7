/*
 * Shows a cinema ticket card from its arguments: "title" goes into a text view in the app font,
 * and "image" picks the logo, falling back to ic_cinema_ticket. A tap anywhere on the container
 * runs UrlClickListener with this fragment and the "url" argument.
 */
package org.zenvevex.neshan.fragments.infoDialog;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.traffic.tehran.R;

public class CinemaTicketFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cinema_ticket, container, false);
        setupViews(view);

        return view;
    }

    private void setupViews(View view) {

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                getResources().getString(R.string.font_path));

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(typeface);
        txtTitle.setText(getArguments().getString("title"));

        ImageView imageViewLogo = (ImageView) view.findViewById(R.id.imageViewLogo);
        FrameLayout containerFrameLayout = (FrameLayout) view.findViewById(R.id.containerFrameLayout);

        // If the bundle has no "image" entry, the default cinema ticket drawable is used.
        imageViewLogo.setImageResource(getArguments().getInt("image", R.drawable.ic_cinema_ticket));

        // Read once when the view is built; if the key is absent, the listener receives null.
        final String url = getArguments().getString("url");

        containerFrameLayout.setOnClickListener(new UrlClickListener(CinemaTicketFragment.this, url));
    }

}
