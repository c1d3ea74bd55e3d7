/*
 * Lets the user measure either a path length or a polygon area from points dropped on the map,
 * showing the result in the title text. The starting point comes from the "x"/"y" fragment
 * arguments; each tap on the add button appends the map's current focus position to `points`.
 * Every change goes through addPoint and updateDisplay, which redraw pins and route points through
 * the float map fragment and pick the length or area text by `lineMode`. Undo clears all pins and
 * redraws them from the remaining points. The mode button switches to area mode, which also draws
 * the points as a filled polygon. onCreateView must call bindViews first, because it creates
 * `points` before readArguments adds the first point.
 */
package app.bus;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Random;

import app.map.ui.MainActivityMapBase;
import app.map.TypefaceHelper;
import app.map.GeoUtils;
import app.map.MapLayers;
import app.map.StringUtils;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class MeasureDetailFragment extends MainActivityMapBase {
    public static float peekHeight = 114;

    public TextView titleView;
    public ImageButton addButton;
    public ImageButton undoButton;
    public ImageButton modeButton;

    public ArrayList<MapPos> points;

    /**
     * True shows the summed path length; false shows the enclosed area and keeps a polygon drawn
     * on the map.
     */
    public boolean lineMode = true;

    /**
     * Picks one vertex at random from MapLayers.circleVertices(position, 50.0F) and focuses the
     * map there at the current zoom, so the view lands near the starting point rather than exactly
     * on it.
     */
    public final void centerOnRandomPoint(MapPos position) {
        MapPos[] circularVertexes =
            MapLayers.circleVertices(position, 50.0F);
        MapPos vertexPos = circularVertexes[new Random().nextInt(circularVertexes.length)];

        getMapView().focusAndZoom(vertexPos, getMapView().getZoom(), 0.3F);
    }

    /**
     * With fly false the point is only redrawn and not appended, which is how undo repaints the
     * points that remain without duplicating them. Each call also refreshes the title text.
     */
    public final void addPoint(MapPos position, boolean fly) {
        if (fly) { points.add(position); }
        getFloatMapFragment().showPin(position);
        getFloatMapFragment().addRoutePoint(position);

        updateDisplay();
    }

    public final void updateAreaText() {
        // A polygon needs at least three distinct points. buildPolygonCoords then closes the ring
        // to four coordinates, which is the smallest ring JTS accepts.
        if (points.size() < 3) {
            titleView.setText("لطفا یک نقطه دیگر انتخاب کنید.");
        } else {
            GeometryFactory factory = new GeometryFactory();
            // The JTS area is planar, in square Mercator metres; at the polygon's latitude these
            // are cosh(y / R) times a true metre each way, so the area is divided by its square.
            Polygon polygon = factory.createPolygon(buildPolygonCoords());

            titleView.setText(String.format("مساحت: %sمربع", 
                StringUtils.formatNumber(polygon.getArea() / Math.pow(Math.cosh(polygon.getCentroid().getY() / 6378137), 2))
            ));
        }
    }

    public final void updateLengthText() {
        if (points.size() < 2) {
            titleView.setText("لطفا یک نقطه دیگر انتخاب کنید.");
        } else {
            double distance = 0.0;
            // Sums haversine distances between consecutive points only; the path is not closed
            // back to the start. For example, three points give two segments, p0 to p1 plus p1 to
            // p2.
            for (int i = 0; i < points.size() - 1; ++i) {
                distance += GeoUtils.haversineDistance(points.get(i),
                                                       points.get(i + 1));
            }

            titleView.setText(String.format("طول خط: %s",
                StringUtils.formatDistance(distance)
            ));
        }
    }

    /**
     * Requires a non-empty `points`, because points.get(0) is read below.
     */
    public final Coordinate[] buildPolygonCoords() {
        // Set coordinate list for polygon, including first point twice
        Coordinate[] coordinates = new Coordinate[points.size() + 1];
        for (int i = 0; i < points.size(); ++i) {
            MapPos point = points.get(i);
            coordinates[i] = new Coordinate(point.getX(), point.getY());
        }
        // Repeats the first point at the end so the ring is closed. For example, three points A,
        // B, C give the array [A, B, C, A].
        MapPos point = points.get(0);
        coordinates[coordinates.length - 1] = new Coordinate(point.getX(), point.getY());

        return coordinates;
    }

    public final void updateDisplay() {
        if (lineMode) {
            updateLengthText();
        } else {
            updateAreaText();
        }
    }

    public final void setupClickListeners() {
        addButton.setOnClickListener(view -> {
            onAddPoint();
        });
        undoButton.setOnClickListener(view -> {
            // Pins are cleared first and then rebuilt from the shortened list. The map is focused
            // on the last point before it is removed, so the view shows where the undone point
            // was.
            if (getFloatMapFragment() != null && getMapView() != null) {
                getFloatMapFragment().clearPinLayers();

                MapView mapView = getMapView();
                mapView.focusAndZoom(points.get(points.size() - 1), getMapView().getZoom(), 0.3f);

                points.remove(points.size() - 1);

                updateDisplay();

                // addPoint with fly false redraws each pin and route point and calls updateDisplay
                // for each point, so the title ends in the right state.
                for (MapPos point : points) { addPoint(point, false); }

                // Hiding undo once fewer than two points remain stops undo from removing the
                // starting point that readArguments added.
                if (points.size() < 2) { undoButton.setVisibility(View.GONE); }

                // Below three points an area cannot be computed, so the fragment drops back to
                // line mode. It hides the mode button, restores its icon and removes any drawn
                // polygon.
                if (points.size() < 3) {
                    modeButton.setVisibility(View.GONE);
                    modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
                    getFloatMapFragment().clearPolygonLayer();
                    lineMode = true;

                    updateDisplay();
                } else if (!lineMode) {
                    getFloatMapFragment().showPolygon(
                        MapLayers.createStyledPolygon(
                            -1140868486, 3.2f, 
                            points.toArray(new MapPos[points.size()])
                        )
                    );
                }
            }
        });
        modeButton.setOnClickListener(view -> {
            if (getFloatMapFragment() != null) {
                // The icon always shows the mode that the next tap switches to. Leaving line mode
                // draws the polygon, and returning to line mode clears it.
                if (lineMode) {
                    modeButton.setImageResource(R.drawable.ic_measure_line_white_24dp);
                    getFloatMapFragment().showPolygon(
                        MapLayers.createStyledPolygon(
                            -1140868486, 3.2f, 
                            points.toArray(new MapPos[points.size()])
                        )
                    );
                } else {
                    modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
                    getFloatMapFragment().clearPolygonLayer();
                }
                lineMode = !lineMode;

                updateDisplay();
            }
        });
    }

    /**
     * The "x" and "y" arguments become the first point. It is appended with fly true, so `points`
     * must already exist.
     */
    public final void readArguments() {
        MapPos position = new MapPos(
            getArguments().getDouble("x"),
            getArguments().getDouble("y")
        );

        addPoint(position, true);
        centerOnRandomPoint(position);

        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("SHOW_CENTER_SCREEN"));
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("ACTIVE_INNER_CLOSE"));
    }

    /**
     * The call order matters. bindViews creates the views and the list, setupViews sets the
     * initial prompt, readArguments adds the first point and updates the title, and only then are
     * the listeners attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.measure_detail, container, false);

        bindViews(view);
        setupViews(view);
        readArguments();
        setupClickListeners();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).detailOpening = false;
        }

        return view;
    }

    public final void bindViews(View view) {
        titleView = view.findViewById(R.id.tvTitle);
        addButton = view.findViewById(R.id.ibAdd);
        undoButton = view.findViewById(R.id.ibUndo);
        modeButton = view.findViewById(R.id.ibMode);

        // The list is recreated each time the view is created, so points from an earlier view do
        // not carry over.
        points = new ArrayList<>();
    }

    public final void setupViews(View view) {
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) view);
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("HIDE_MENU"));

        titleView.setText("لطفا یک نقطه دیگر انتخاب کنید.");
        addButton.getBackground().mutate()
            .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        undoButton.getBackground().mutate()
            .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        modeButton.getBackground().mutate()
            .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
    }

    /**
     * Uses the map's focus position as the new point. The undo button becomes visible after any
     * add, and the mode button only once three or more points exist.
     */
    public final void onAddPoint() {
        MapPos point = getMapView().getFocusPos();

        addPoint(point, true);

        undoButton.setVisibility(View.VISIBLE);

        if (points.size() > 2) {
            modeButton.setVisibility(View.VISIBLE);
        }

        if (!lineMode) {
            getFloatMapFragment().showPolygon(
                MapLayers.createStyledPolygon(
                    -1140868486, 3.2f, 
                    points.toArray(new MapPos[points.size()])
                )
            );
        }
    }
}
