/*
 * Fragment that shows one remote image. It reads the integer "imageID" from its arguments, builds
 * an address by placing that id between a fixed prefix and suffix, and hands it to ImageLoader to
 * load into the ImageView.
 */
package org.zenvevex.neshan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ImagePreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        final int imageID = getArguments().getInt("imageID");
        ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);

        final String smallImagePrefixName = "http://maps.example/neshan/Image/";
        final String smallImagePostfixName = "/getImage";
        // For example imageID 42 yields the prefix, then "42", then the suffix; a missing key
        // gives 0.
        final String smallImageURL = smallImagePrefixName + imageID + smallImagePostfixName;
        ImageLoader.fromActivity(getActivity())
                .load(smallImageURL)
                .into(ivImage);

        return view;
    }
}
