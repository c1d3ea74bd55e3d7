/*
 * Shows a read-only summary of a road error report whose fields arrive as fragment arguments. Each
 * flag or enum controls one prepared TextView, and a row is made visible only when its error was
 * reported. The direction and access-limit rows get texts chosen by the enum value, several of
 * them filled with a road-type label derived from the highway argument. Rows whose error is absent
 * keep their layout visibility.
 */
package app.addpoint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;

import app.core.RoadNameHelper;
import app.map.TypefaceHelper;
import org.zenvevex.neshan.zurich.request.RoadEntity;

import org.zenvevex.neshan.traffic.tehran.R;

public class RoadReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_road_review, container, false);

        ViewGroup ll = (ViewGroup) root.findViewById(R.id.content);

        TypefaceHelper.applyFontsToViews(getActivity(), ll);

        // The enum arguments arrive as ordinals and are turned back into values with values().
        boolean nameFlag = getArguments().getBoolean("name");
        String newName = getArguments().getString("newName");
        boolean geometryError = getArguments().getBoolean("shapeError");
        // directionError is an ordinal of DirectionError, so the sender and this code must share
        // the same enum order; an index outside it throws ArrayIndexOutOfBoundsException.
        RoadEntity.DirectionError directionError = RoadEntity.DirectionError.values()[getArguments().getInt("directionError")];
        boolean roadPublic = getArguments().getBoolean("roadPublic");
        boolean closed = getArguments().getBoolean("closed");
        // The same ordinal scheme is used for LimitAccessError.
        RoadEntity.LimitAccessError limitAccessError = RoadEntity.LimitAccessError.values()[getArguments().getInt("limitAccessError")];
        boolean uturn = getArguments().getBoolean("uturn");
        String errorDescription = getArguments().getString("description");
        String highway = getArguments().getString("highway");
        // Label inserted into the Oneway direction text and into every limit text.
        String roadType = RoadNameHelper.getRoadTypeLabel(highway);


        TextView tvName = (TextView) root.findViewById(R.id.tvName);
        TextView tvShape = (TextView) root.findViewById(R.id.tvShape);
        TextView tvDirection = (TextView) root.findViewById(R.id.tvDirection);
        TextView tvPublic = (TextView) root.findViewById(R.id.tvPublic);
        TextView tvClose = (TextView) root.findViewById(R.id.tvClose);
        TextView tvLimit = (TextView) root.findViewById(R.id.tvLimit);
        TextView tvUturn = (TextView) root.findViewById(R.id.tvUturn);
        TextView tvDescriptionTitle = (TextView) root.findViewById(R.id.tvDescriptionTitle);
        TextView tvDescription = (TextView) root.findViewById(R.id.tvDescription);

        if (nameFlag) {
            tvName.setVisibility(View.VISIBLE);

            // Shows the proposed new name inside the review string.
            tvName.setText(getString(R.string.review_road_error_new_name, newName));

        }

        if (geometryError) {
            tvShape.setVisibility(View.VISIBLE);
        }

        // Oneway inserts the road type, while WrongOneway and Twoway use fixed strings. Any other
        // non-None value shows the row with the text from the layout.
        if (directionError != RoadEntity.DirectionError.None) {
            tvDirection.setVisibility(View.VISIBLE);
            switch (directionError) {
                case Oneway:
                    tvDirection.setText( getString(R.string.report_road_error_direction_oneway, roadType));
                    break;
                case WrongOneway:
                    tvDirection.setText(R.string.report_road_error_direction);
                    break;
                case Twoway:
                    tvDirection.setText(R.string.report_road_error_two_way_direction);
                    break;
            }
        }

        // Every non-None limit shows the row. The text depends on the cause (Etc, Asphalt,
        // Excavation, UnderConstruction), each with the road type filled in.
        if (limitAccessError != RoadEntity.LimitAccessError.None) {

            tvLimit.setVisibility(View.VISIBLE);

            switch (limitAccessError) {
                case Etc:
                    tvLimit.setText( getString(R.string.report_road_error_limit,roadType));
                    break;
                case Asphalt:
                    tvLimit.setText( getString(R.string.review_road_error_limit_for_asphalt,roadType));
                    break;
                case Excavation:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_excavation,roadType));
                    break;
                case UnderConstruction:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_under_construction,roadType));
                    break;
            }
        }

        if (roadPublic) {
            tvPublic.setVisibility(View.VISIBLE);
        }

        if (closed) {
            tvClose.setVisibility(View.VISIBLE);
        }

        // The description title and text appear together, only for a non-null, non-empty
        // description. isNullOrEmpty does not trim, so a whitespace-only description is still
        // shown.
        if (!Strings.isNullOrEmpty(errorDescription)) {
            tvDescriptionTitle.setVisibility(View.VISIBLE);
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(errorDescription);
        }

        if (uturn) {
            tvUturn.setVisibility(View.VISIBLE);
        }

        return root;
    }

}
