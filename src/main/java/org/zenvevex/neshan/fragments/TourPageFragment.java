/*
 * One page of a tour that shows an image resource and a text from its arguments. createView
 * inflates the layout and binds both views, and loadArguments fills them from "image" and "text".
 * This works because NeshanFragment calls createView before loadArguments.
 */
package org.zenvevex.neshan.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.traffic.tehran.R;

public class TourPageFragment extends NeshanFragment {
    private ImageView imageView;
    private TextView textView;

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void loadArguments() {
        imageView.setImageResource(getArguments().getInt("image"));
        textView.setText(getArguments().getString("text"));
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tour_fragment, null);

        imageView = (ImageView) view.findViewById(R.id.iv);
        textView = (TextView) view.findViewById(R.id.tv);

        return view;
    }
}
