package app.addpoint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.RoadNameHelper;
import app.map.TypefaceHelper;
import app.map2.RoadEntity;

import org.zenvevex.neshan.traffic.tehran.R;

public class RoadReviewFragment extends Fragment {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_road_review, container, false);

        ViewGroup ll = (ViewGroup) root.findViewById(R.id.content);

        TypefaceHelper.applyFontsToViews(g(), ll);

        boolean nameFlag = l().getBoolean("name");
        String newName = l().getString("newName");
        boolean geometryError = l().getBoolean("shapeError");
        // Both enums are read by ordinal; an index out of range throws here and there is no catch.
        RoadEntity.RoadErrorType directionError = RoadEntity.RoadErrorType.values()[l().getInt("directionError")];
        boolean roadPublic = l().getBoolean("roadPublic");
        boolean closed = l().getBoolean("closed");
        RoadEntity.RoadLimitType limitAccessError = RoadEntity.RoadLimitType.values()[l().getInt("limitAccessError")];
        boolean uturn = l().getBoolean("uturn");
        String errorDescription = l().getString("description");
        String highway = l().getString("highway");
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

            // newName fills the placeholder in the format string.
            tvName.setText(a(R.string.review_road_error_new_name, newName));

        }

        if (geometryError) {
            tvShape.setVisibility(View.VISIBLE);
        }

        // None hides the row; other types not handled in the switch show it with its layout text.
        if (directionError != RoadEntity.RoadErrorType.None) {
            tvDirection.setVisibility(View.VISIBLE);
            switch (directionError) {
                case Oneway:
                    tvDirection.setText( a(R.string.report_road_error_direction_oneway, roadType));
                    break;
                case WrongOneway:
                    tvDirection.setText(R.string.report_road_error_direction);
                    break;
                case Twoway:
                    tvDirection.setText(R.string.report_road_error_two_way_direction);
                    break;
            }
        }

        if (limitAccessError != RoadEntity.RoadLimitType.None) {

            tvLimit.setVisibility(View.VISIBLE);

            switch (limitAccessError) {
                case Etc:
                    tvLimit.setText( a(R.string.report_road_error_limit,roadType));
                    break;
                case Asphalt:
                    tvLimit.setText( a(R.string.review_road_error_limit_for_asphalt,roadType));
                    break;
                case Excavation:
                    tvLimit.setText(a(R.string.review_road_error_limit_for_excavation,roadType));
                    break;
                case UnderConstruction:
                    tvLimit.setText(a(R.string.review_road_error_limit_for_under_construction,roadType));
                    break;
            }
        }

        if (roadPublic) {
            tvPublic.setVisibility(View.VISIBLE);
        }

        if (closed) {
            tvClose.setVisibility(View.VISIBLE);
        }

        // The description block is shown only when the check on errorDescription is false.
        if (!e.c.b.a.f_2.a(errorDescription)) {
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
