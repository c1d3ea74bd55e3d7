/*
 * Lets the user measure a path on the map and shows either its total length or the area of the
 * polygon it encloses. The points list holds the measured positions and is the source for
 * everything drawn. addPoint adds a marker and a line vertex to the measure layer, and undo clears
 * that layer and redraws it from the list. The line flag picks length or area mode, and updateInfo
 * reads it to refresh the title. New points come from the map's focus position.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Random;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.MapGeometryUtils;
import org.zenvevex.neshan.utils.StringUtils;
import com.carto.core.MapPos;

public class MeasureFragment extends BaseBottomSheetFragment {

    private TextView tvTitle;

    private ImageButton ibAdd;
    private ImageButton ibUndo;
    private ImageButton ibMode;

    private ArrayList<MapPos> points;

    /**
     * ARGB colour with partial alpha, used for every measure polygon.
     */
    private final int lineColor = 0xBBFFBA7A;
    /**
     * True for length mode and false for area mode. It can be false only while at least three
     * points exist, because undo forces it back to true below that.
     */
    private boolean line = true;

    public static float peekOffset = 114;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.measure_detail, container, false);

        // bindViews creates the points list, so it must run before readArguments adds the starting
        // point.
        bindViews(view);
        applyThemeAndHideMenu(view);
        readArguments();
        setClickListeners();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {

            ((MainActivity2) getActivity()).isMainState = false;

        }

        return view;

    }

    private void setClickListeners() {

        this.ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onAddClicked();

            }
        });

        this.ibUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getMapLayerManager() != null && getMapView() != null) {

                    // The layer is cleared and rebuilt from the list without its last point, after
                    // the map moves to the point being removed. With points A, B and C, the map
                    // goes to C and C is dropped. A and B are then redrawn with addToPointsList
                    // false, so they are not added to the list twice.
                    getMapLayerManager().clearMeasureLayer();

                    getMapView().moveTo(points.get(points.size() - 1), getMapView().getZoom(), 0.3f);

                    points.remove(points.size() - 1);
                    updateInfo();

                    for (MapPos currentPoint : points) {

                        addPoint(currentPoint, false);

                    }

                    if (points.size() < 2) {

                        ibUndo.setVisibility(View.GONE);

                    }

                    // Below three points no area exists, so area mode is left. For example,
                    // undoing from three points in area mode hides the mode button, removes the
                    // polygon and shows the length of the remaining segment.
                    if (points.size() < 3) {

                        ibMode.setVisibility(View.GONE);
                        ibMode.setImageResource(R.drawable.ic_measure_square_white_24dp);
                        getMapLayerManager().removeMeasurePolygon();

                        line = true;
                        updateInfo();

                    } else if (!line) {

                        // While still in area mode with three or more points, the polygon is
                        // rebuilt from the shortened list.
                        getMapLayerManager().showMeasurePolygon(MapGeometryUtils.createPolygon(lineColor, 3.2f, points.toArray(new MapPos[points.size()])));

                    }

                }

            }
        });

        this.ibMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getMapLayerManager() != null) {

                    // The icon shows the mode the button switches to: a line icon while the
                    // polygon is shown, and a square icon in length mode.
                    if (line) {

                        ibMode.setImageResource(R.drawable.ic_measure_line_white_24dp);
                        getMapLayerManager().showMeasurePolygon(MapGeometryUtils.createPolygon(lineColor, 3.2f, points.toArray(new MapPos[points.size()])));

                    } else {

                        ibMode.setImageResource(R.drawable.ic_measure_square_white_24dp);
                        getMapLayerManager().removeMeasurePolygon();

                    }

                    line = !line;
                    updateInfo();

                }

            }
        });

    }

    private void onAddClicked() {

        addPoint(getMapView().getFocusPos(), true);
        ibUndo.setVisibility(View.VISIBLE);
        // The mode button appears from the third point on, the smallest count that forms an area.
        if (points.size() > 2) {

            ibMode.setVisibility(View.VISIBLE);

        }

        if (!line) {

            getMapLayerManager().showMeasurePolygon(MapGeometryUtils.createPolygon(lineColor, 3.2f, points.toArray(new MapPos[points.size()])));

        }

    }

    private void readArguments() {

        MapPos start = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        // The start point is recorded first. The map is then moved away from it, so the focus
        // position that the add button uses begins at a different spot.
        addPoint(start, true);
        moveToRandomNearby(start);

        ((MainActivity2) getActivity()).handleAction(new Intent("SHOW_CENTER_SCREEN"));
        ((MainActivity2) getActivity()).handleAction(new Intent("ACTIVE_INNER_CLOSE"));

    }

    private void moveToRandomNearby(MapPos start) {

        // Picks one entry at random from getCirclePoints(start, 50f). An empty array would make
        // nextInt throw IllegalArgumentException.
        MapPos[] points = MapGeometryUtils.getCirclePoints(start, 50f);
        start = points[new Random().nextInt(points.length)];

        getMapView().moveTo(start, getMapView().getZoom(), 0.3f);

    }

    private void addPoint(MapPos newPoint, boolean addToPointsList) {

        if (addToPointsList) {

            points.add(newPoint);

        }

        getMapLayerManager().addMeasureMarker(newPoint);
        getMapLayerManager().addMeasureLinePoint(newPoint);

        updateInfo();

    }

    private void updateInfo() {

        if (line) {

            updateLengthInfo();

        } else {

            updateAreaInfo();

        }

    }

    private void updateLengthInfo() {

        if (points.size() < 2) {

            tvTitle.setText("لطفا یک نقطه دیگر انتخاب کنید.");

        } else {

            double length = 0;

            // Sums consecutive segments of an open path, with no closing segment. Gaps of 100 and
            // 250 between three points give 350 to formatDistance.
            for (int i = 0; i < points.size() - 1; i++) {

                length += points.get(i).distanceFromPoint(points.get(i + 1));

            }


            tvTitle.setText(String.format("طول خط: %s", StringUtils.formatDistance(length)));

        }

    }

    private void updateAreaInfo() {

        if (points.size() < 3) {

            tvTitle.setText("لطفا یک نقطه دیگر انتخاب کنید.");

        } else {

            // Here the ring from buildPolygonCoordinates is closed and has at least four
            // coordinates, which JTS requires of a polygon shell. A raw area of 1,000,000 with
            // cosh 1.2 at the centroid shows 1,000,000 / 1.44, about 694,444.
            Polygon countryPolygon = new GeometryFactory().createPolygon(buildPolygonCoordinates());
            // Planar area of the Mercator x/y coordinates, divided by the square of the scale
            // cosh(y / R) at the polygon's latitude to give square metres.
            tvTitle.setText(String.format("مساحت: %sمربع", app.map.StringUtils.formatNumber(countryPolygon.getArea() / Math.pow(Math.cosh(countryPolygon.getCentroid().getY() / 6378137), 2))));

        }

    }

    private Coordinate[] buildPolygonCoordinates() {

        // The array has one slot more than the points, so A, B, C become A, B, C, A.
        Coordinate[] coordinates = new Coordinate[points.size() + 1];

        for (int i = 0; i < points.size(); i++) {

            MapPos point = points.get(i);
            coordinates[i] = new Coordinate(point.getX(), point.getY());

        }

        // close the ring by repeating the first point
        MapPos lastPoint = points.get(0);
        coordinates[coordinates.length - 1] = new Coordinate(lastPoint.getX(), lastPoint.getY());

        return coordinates;

    }

    private void applyThemeAndHideMenu(View view) {

        FontHelper.applyFont(getActivity(), (ViewGroup) view);
        ((MainActivity2) getActivity()).handleAction(new Intent("HIDE_MENU"));

        tvTitle.setText("لطفا یک نقطه دیگر انتخاب کنید.");

        // mutate() gives each button its own background drawable, so the tint does not spread to
        // other views sharing the same resource.
        ibAdd.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibUndo.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibMode.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibMode.setImageResource(R.drawable.ic_measure_square_white_24dp);

    }

    private void bindViews(View view) {

        this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        this.ibAdd = (ImageButton) view.findViewById(R.id.ibAdd);
        this.ibUndo = (ImageButton) view.findViewById(R.id.ibUndo);
        this.ibMode = (ImageButton) view.findViewById(R.id.ibMode);

        this.points = new ArrayList<>();

    }

}
