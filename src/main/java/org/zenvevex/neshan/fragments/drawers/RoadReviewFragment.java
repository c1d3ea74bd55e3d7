/*
 * Shows the review of a reported road error, built entirely from the fragment arguments.
 * onCreateView reads each reported flag and value, then makes visible only the matching rows: new
 * name, shape, direction, public road, closed, access limit, U-turn and description. The direction
 * and limit values arrive as ordinals of RoadErrorsEntity enums, and their "None" constant leaves
 * the row untouched. The highway type, formatted by HighwayNameFormatter, is inserted into the
 * oneway message and the limit messages. Nothing here catches exceptions, so missing arguments or
 * an out-of-range ordinal fail view creation.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import org.zenvevex.neshan.handler.HighwayNameFormatter;
import org.zenvevex.neshan.helper.FontHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;

public class RoadReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_road_review, container, false);

        FontHelper.applyFont(getActivity(), (ViewGroup) view.findViewById(R.id.content));

        // Missing boolean keys read as false and missing int keys as 0, so absent arguments hide
        // the flag rows and select the first constant of each enum.
        boolean isNameError = getArguments().getBoolean("name");
        String newName = getArguments().getString("newName");
        boolean isShapeError = getArguments().getBoolean("shapeError");
        // The int is used as an ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        RoadErrorsEntity.DirectionError directionError = RoadErrorsEntity.DirectionError.values()[getArguments().getInt("directionError")];
        boolean isPublic = getArguments().getBoolean("roadPublic");
        boolean isClose = getArguments().getBoolean("closed");
        RoadErrorsEntity.LimitAccessError limitError = RoadErrorsEntity.LimitAccessError.values()[getArguments().getInt("limitAccessError")];
        boolean isUturn = getArguments().getBoolean("uturn");
        String description = getArguments().getString("description");
        // Formatted once and reused by the oneway direction message and every limit message that
        // takes a highway argument.
        String highway = HighwayNameFormatter.format(getArguments().getString("highway"));

        TextView name = (TextView) view.findViewById(R.id.tvName);
        TextView shape = (TextView) view.findViewById(R.id.tvShape);
        TextView direction = (TextView) view.findViewById(R.id.tvDirection);
        TextView publicity = (TextView) view.findViewById(R.id.tvPublic);
        TextView closed = (TextView) view.findViewById(R.id.tvClose);
        TextView limit = (TextView) view.findViewById(R.id.tvLimit);
        TextView uturn = (TextView) view.findViewById(R.id.tvUturn);
        TextView descriptionTitle = (TextView) view.findViewById(R.id.tvDescriptionTitle);
        TextView descriptionContent = (TextView) view.findViewById(R.id.tvDescription);

        if(isNameError) {
            name.setVisibility(View.VISIBLE);
            // The reported replacement name is substituted into the message.
            name.setText(getString(R.string.review_road_error_new_name, newName));
        }

        if (isShapeError)
            shape.setVisibility(View.VISIBLE);

        if (directionError != RoadErrorsEntity.DirectionError.None) {
            direction.setVisibility(View.VISIBLE);

            // Only Oneway includes the highway type; WrongOneway and Twoway use fixed strings. Any
            // other non-None constant shows the row with the layout's own text.
            switch (directionError) {
                case Oneway:
                    direction.setText(getString(R.string.report_road_error_direction_oneway, highway));
                    break;
                case WrongOneway:
                    direction.setText(R.string.report_road_error_direction);
                    break;
                case Twoway:
                    direction.setText(R.string.report_road_error_two_way_direction);
                    break;
            }
        }

        if (limitError != RoadErrorsEntity.LimitAccessError.None) {
            limit.setVisibility(View.VISIBLE);

            // Etc falls back to the general limit message; every listed case includes the highway
            // type. A constant without a case shows the row with the layout's text.
            switch (limitError) {
                case UnderConstruction:
                    limit.setText(getString(R.string.review_road_error_limit_for_under_construction, highway));
                    break;
                case Asphalt:
                    limit.setText(getString(R.string.review_road_error_limit_for_asphalt, highway));
                    break;
                case Excavation:
                    limit.setText(getString(R.string.review_road_error_limit_for_excavation, highway));
                    break;
                case Etc:
                    limit.setText(getString(R.string.report_road_error_limit, highway));
                    break;
            }
        }


        if (isPublic)
            publicity.setVisibility(View.VISIBLE);


        if (isClose)
            closed.setVisibility(View.VISIBLE);


        // Unlike the point review, a whitespace-only description passes this check and is shown.
        if (!Strings.isNullOrEmpty(description)) {
            descriptionTitle.setVisibility(View.VISIBLE);
            descriptionContent.setVisibility(View.VISIBLE);
            descriptionContent.setText(description);
        }

        if(isUturn)
            uturn.setVisibility(View.VISIBLE);

        return view;
    }
}
