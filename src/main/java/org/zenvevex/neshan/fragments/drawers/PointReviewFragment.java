/*
 * Shows the review of a reported map point, filled entirely from the fragment arguments "pointID",
 * "status", "description" and "imageURL". The point id is resolved through IconLoader to show the
 * point's address, and status selects a PointErrorsEntity.ErrorType, which errorMessageFor turns
 * into a message. The optional description and image are shown only when present. All of this runs
 * inside one try, so a failure at any step stops the later fields from being filled, but the
 * inflated view is still returned.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.helper.FontHelper;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

public class PointReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_review, container, false);

        FontHelper.applyFont(getActivity(), (ViewGroup) view.findViewById(R.id.content));

        try {
            // A missing "pointID" key reads as 0, and a missing arguments Bundle throws, which the
            // catch below absorbs.
            int pointID = getArguments().getInt("pointID");
            POINode point = IconLoader.getPoint(getContext(), pointID);
            if (point != null && point.getAddress() != null && point.getAddress().trim().length() > 0) {
                TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
                // Index 2 of the compound drawables is the right-hand drawable, tinted deep gray
                // here; if the layout has none, the null dereference skips every later field
                // through the catch.
                tvDetail.getCompoundDrawables()[2].setColorFilter(getActivity().getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
                tvDetail.setText(point.getAddress());
                tvDetail.setVisibility(View.VISIBLE);
            }

            int status = getArguments().getInt("status");
            TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            // The status int is an ordinal of ErrorType; a missing key gives 0, the first
            // constant, and an out-of-range value throws before the description and image are set.
            tvStatus.setText(errorMessageFor(PointErrorsEntity.ErrorType.values()[status]));

            String description = getArguments().getString("description");
            // A description that is only whitespace counts as absent and stays hidden.
            if (description != null && description.trim().length() > 0) {
                TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
                tvDescription.setText(description);
                tvDescription.setVisibility(View.VISIBLE);
            }

            String imageURL = getArguments().getString("imageURL");
            if (imageURL != null && imageURL.length() > 0) {
                ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
                imageView.setVisibility(View.VISIBLE);
                // The image view is made visible before loading starts, so it takes its space even
                // while the image is still being fetched.
                ImageLoader.getInstance(getContext()).load(imageURL).into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Maps each reported error type to its localized message; any constant without a case here
     * yields an empty status text.
     */
    private String errorMessageFor(PointErrorsEntity.ErrorType type) {
        String result;
        switch (type) {
            case IncorrectInformation:
                result = getActivity().getResources().getString(R.string.map_point_error_incorrect_information);
                break;
            case Duplicate:
                result = getActivity().getResources().getString(R.string.map_point_error_duplicate);
                break;
            case Transferred:
                result = getActivity().getResources().getString(R.string.map_point_error_transferred);
                break;
            case NotExist:
                result = getActivity().getResources().getString(R.string.map_point_error_does_not_exist);
                break;
            case PermanentClose:
                result = getActivity().getResources().getString(R.string.map_point_error_permanent_close);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }
}
