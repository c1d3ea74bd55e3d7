/*
 * Shows one image whose numeric id comes from the "imageID" argument. The id is placed into a
 * fixed URL and the image is loaded through the disk cache.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.network.ImageCache;

import org.zenvevex.neshan.traffic.tehran.R;

public class ImagePreviewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);
        int id = this.getArguments().getInt("imageID");

        ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
        // An id of 42 gives .../Image/42/getImage. A missing argument reads as 0.
        final String url = "http://imagehost.example/app/Image/" + id + "/getImage";
        ImageCache.getDiskCache(this.getActivity()).load(url).into(ivImage);

        return view;
    }
}
