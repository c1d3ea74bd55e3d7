/*
 * Shows a read-only summary of a point error report taken from the fragment arguments: the point's
 * address, the error type, an optional description and an optional image. The address comes from
 * the locally stored point found by its server id. describeError turns the error type into a
 * localized label, and the image loads through the shared image cache. Any exception while filling
 * the views is printed, and the layout is returned as filled so far.
 */
package app.addpoint;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.TypefaceHelper;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import app.network.ImageCache;

import org.zenvevex.neshan.traffic.tehran.R;

public class PointReviewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_point_review, container, false);

        ViewGroup ll = (ViewGroup) root.findViewById(R.id.content);

        TypefaceHelper.applyFontsToViews(getActivity(), ll);


        try {
            int id = getArguments().getInt("pointID");
            // If no point is found locally, the address row simply stays hidden.
            GamePoint gamePoint = LayerHelper.getPointByServerId(getContext(), id);
            if (gamePoint != null) {
                if (gamePoint.getAddress() != null && gamePoint.getAddress().trim().length() > 0) {
                    TextView tvDetail = (TextView) root.findViewById(R.id.tvDetail);
                    // Tints the compound drawable at index 2, the right-hand one, before showing
                    // the address.
                    tvDetail.getCompoundDrawables()[2].setColorFilter(getActivity().getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
                    tvDetail.setText(gamePoint.getAddress());
                    tvDetail.setVisibility(View.VISIBLE);
                }
            }
            int report = getArguments().getInt("status");
            TextView statusTextView = (TextView) root.findViewById(R.id.tvStatus);
            // status is the ordinal of ErrorType; the enum order must match what the sender
            // stored.
            statusTextView.setText(describeError(PointErrorsEntity.ErrorType.values()[report]));
            String description = getArguments().getString("description");
            // A null or blank description keeps the description row hidden.
            if (description != null && description.trim().length() > 0) {
                TextView tvDescription = (TextView) root.findViewById(R.id.tvDescription);
                tvDescription.setText(description);
                tvDescription.setVisibility(View.VISIBLE);
            }
            String imageUrl = getArguments().getString("imageURL");
            // The image view stays hidden when no image URL was passed.
            if (imageUrl != null && imageUrl.length() > 0) {
                ImageView ivImage = (ImageView) root.findViewById(R.id.ivImage);
                ivImage.setVisibility(View.VISIBLE);
                ImageCache.getLruCache(getContext()).load(imageUrl).into(ivImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Maps each error type to its string resource; any value without a case gives an empty string.
     */
    public final String describeError(PointErrorsEntity.ErrorType errorType) {

        switch (errorType) {
            case Duplicate:
                return getActivity().getResources().getString(R.string.map_point_error_duplicate);
            case IncorrectInformation:
                return getActivity().getResources().getString(R.string.map_point_error_incorrect_information);
            case NotExist:
                return getActivity().getResources().getString(R.string.map_point_error_does_not_exist);
            case Transferred:
                return getActivity().getResources().getString(R.string.map_point_error_transferred);
            case PermanentClose:
                return getActivity().getResources().getString(R.string.map_point_error_permanent_close);
        }

        return "";
    }

}
