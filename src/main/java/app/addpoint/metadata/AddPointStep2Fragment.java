/*
 * Map step of the add-point flow, where the user places a marker that the next button confirms.
 * setupMap positions the map from AddPointActivity's saved center, zoom and rotation, then shows
 * either the saved point or the last known location. The next button writes the marker position
 * back to the activity, checks distance, and then either moves the pager back one or two indexes
 * or starts submission. Submission needs a stored session key, or a login dialog first. It writes
 * the point to SqlPointStore, queues an edit job, and returns the layer id and coordinates as the
 * activity result.
 */
package app.addpoint.metadata;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.layers.VectorLayer;
import com.carto.styles.MarkerStyle;

import app.core.SessionHelper;
import app.jobs.JobQueue;
import app.location.LocationTracker;
import app.location.LoginRequiredDialog;
import app.map.layer.DraggableMarkerLayer;
import app.map.overlay.MarkerItem;
import app.maptiles.LayerHelper;
import app.points.db.SqlPointStore;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class AddPointStep2Fragment extends AddPointBaseFragment {

    /**
     * Loaded in onCreateView before buildStep2View, which applies it to the step's text views.
     */
    public Typeface typeface;
    public LinearLayout backLayout;
    /**
     * Null until a marker is placed. The next button treats null as no point chosen, and the tap
     * listener only places a marker while it is null.
     */
    public DraggableMarkerLayer pointLayer = null;
    public MapView mapView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));

        return buildStep2View(inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null && isAdded() && getActivity() instanceof AddPointActivity) {
            if (((AddPointActivity) getActivity()).getToolbar() != null) {
                ((AddPointActivity) getActivity()).getToolbar().setTitle(getStepTitle());
            }
        }
    }

    public String getStepTitle() {
        return getString(R.string.add_step_2_title);
    }

    /**
     * Submits at once when a session key is stored. Otherwise it shows the login dialog and checks
     * the key again when the dialog calls back, so closing it without logging in submits nothing.
     */
    public final void checkLocationAndSubmit() {

        if (SessionHelper.hasStoredKey(getActivity())) {
            submitPoint();
        } else {
            new LoginRequiredDialog(getActivity(), () -> {
                if (SessionHelper.hasStoredKey(AddPointStep2Fragment.this.getActivity()))
                    submitPoint();
            }).show();
        }
    }

    public final void setupMap() {
        // Zoom is bounded to 0–19, and the first focus uses at least zoom 14, whatever zoom was
        // saved.
        mapView.getOptions().setZoomRange(new MapRange(0f, 19f));
        mapView.focusAndZoom(((AddPointActivity) getActivity()).getMapCenter(), Math.max(14, ((AddPointActivity) getActivity()).getMapZoom()), 0);
        mapView.setMapRotation(((AddPointActivity) getActivity()).getMapRotate(), 0);
        // Coordinates of -1 for both x and y mean no point has been chosen yet. In that case the
        // map recenters on the last known location, if there is one, without placing a marker.
        if (((AddPointActivity) getActivity()).getPointX() == -1 && ((AddPointActivity) getActivity()).getPointY() == -1) {
            if (LocationTracker.getInstance(getActivity(), MapView.PROJECTION).getLastPosition() != null) {
                // When the saved zoom is below 16.5, the map zooms in to 16.5; otherwise it only
                // pans and keeps the closer zoom.
                if (((AddPointActivity) getActivity()).getMapZoom() < 16.5)
                    mapView.focusAndZoom(LocationTracker.getInstance(getActivity(), MapView.PROJECTION).getLastPosition(), 16.5f, 0.6f);
                else
                    mapView.setFocusPos(LocationTracker.getInstance(getActivity(), MapView.PROJECTION).getLastPosition(), 0.4f);
            }
        } else {
            // An existing point gets its marker at once. This makes pointLayer non-null, so taps
            // cannot add a second marker.
            showSelectedPoint(new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY()));
            mapView.focusAndZoom(new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY()), Math.max(16.5f, ((AddPointActivity) getActivity()).getMapZoom()), 0);
        }
        // Keep the parent views from taking over map gestures
        mapView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the parent views from intercepting gestures from touch-down until
                    // touch-up, so panning the map does not swipe the pager.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // The event is forwarded to the map view by hand, and true is returned to mark it
            // consumed.
            v.onTouchEvent(event);
            return true;
        });

        mapView.setOnTapListener((mapPos, mapView1) -> {
            if (pointLayer == null)
                showSelectedPoint(mapPos);
            // A tap below zoom 15 also zooms to 16.5 on the tapped spot, whether or not a marker
            // was placed. Returning false leaves the tap to other handlers.
            if (mapView1.getZoom() < 15) mapView1.focusAndZoom(mapPos, 16.5f, 0.5f);
            return false;
        });
    }

    /**
     * Writes the activity's point id and coordinates through SqlPointStore.refreshPoint, marks the
     * returned id validated, and returns it. Any exception yields 0, which submitPoint treats as
     * failure.
     */
    public final int submitPointToServer() {
        try {
            MapPos pointCoordinates = new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY());
            SqlPointStore sqlPointStore = new SqlPointStore(getActivity());
            int pointId = sqlPointStore.refreshPoint(((AddPointActivity) getActivity()).getPointId(), pointCoordinates, null);
            sqlPointStore.setPointValidated(pointId, 1);
            return pointId;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @NonNull
    public final View buildStep2View(LayoutInflater inflater) {
        View view2 = inflater.inflate(R.layout.fragment_add_point_step_2, null);
        TextView nextTextView = view2.findViewById(R.id.nextTextView);
        TextView backTextView = view2.findViewById(R.id.backTextView);
        ImageView nextImageView = view2.findViewById(R.id.nextImageView);
        ImageView backImageView = view2.findViewById(R.id.backImageView);
        TextView hintTextView = view2.findViewById(R.id.hintTextView);
        LinearLayout nextLayout = view2.findViewById(R.id.nextLinearLayout);
        backLayout = view2.findViewById(R.id.backLinearLayout);
        mapView = view2.findViewById(R.id.map);
        hintTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);
        nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        switch (((AddPointActivity) getActivity()).getType()) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // For these types the back control becomes INVISIBLE rather than GONE, so the
                // layout keeps its space.
                backLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                backLayout.setVisibility(View.VISIBLE);
                break;
        }

        // For type 10 this step is the last one, so the next control shows a check icon and the
        // submit label.
        if (((AddPointActivity) getActivity()).getType() == 10) {
            nextImageView.setImageResource(R.drawable.ic_check);
            nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            nextTextView.setText(getString(R.string.submit));
        }

        nextLayout.setOnClickListener(v -> {
            // Without a placed marker the step cannot proceed and only a toast is shown.
            if (pointLayer == null) {
                Toast.makeText(getActivity(), R.string.AddPoint_step2selectPointError, Toast.LENGTH_SHORT).show();
            } else {
                ((AddPointActivity) getActivity()).setPointX(pointLayer.getStartPos().getX());
                ((AddPointActivity) getActivity()).setPointY(pointLayer.getStartPos().getY());

                // Nearby points are loaded for every type except 2, 3, 6, 7 and 10. The branch
                // below reads getNearbyPoints after this.
                if (((AddPointActivity) getActivity()).getType() != 2 && ((AddPointActivity) getActivity()).getType() != 3 && ((AddPointActivity) getActivity()).getType() != 10 && ((AddPointActivity) getActivity()).getType() != 6 && ((AddPointActivity) getActivity()).getType() != 7)
                    ((AddPointActivity) getActivity()).loadNearbyPoints();

                if (((AddPointActivity) getActivity()).validateDistance()) {
                    // Types 8, 9 and 12, or any nearby point found, move the pager one index down.
                    if (((AddPointActivity) getActivity()).getType() == 8 || ((AddPointActivity) getActivity()).getType() == 9 || ((AddPointActivity) getActivity()).getType() == 12 || ((AddPointActivity) getActivity()).getNearbyPoints().size() != 0) {
                        ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
                    } else {
                        if (((AddPointActivity) getActivity()).getType() == 10)
                            checkLocationAndSubmit();
                        else {
                            // If two indexes down would fall below 0, the flow submits. At index
                            // 1, for example, 1 - 2 = -1 submits, while at index 3 the pager moves
                            // to 1.
                            if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 2 < 0)
                                checkLocationAndSubmit();
                            else
                                ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 2, true);
                        }
                    }
                }
            }
        });

        // Back moves the pager one index up, the opposite direction from next.
        backLayout.setOnClickListener(v -> ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true));

        setupMap();


        // The root view takes focus so its key listener receives the hardware back key.
        view2.setFocusableInTouchMode(true);
        view2.requestFocus();
        view2.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // On the last pager index, false is returned so the activity handles back; on
                    // any other index the press acts like the back control.
                    if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1) {
                        return false;
                    }
                    backLayout.performClick();
                    return true;
                }
            }
            return false;
        });
        return view2;
    }

    public final void submitPoint() {
        int pointId = submitPointToServer();
        if (pointId > 0) {
            // The edit job gets both the new store id and the activity's original point id.
            new JobQueue(getActivity()).enqueueEditPoint(pointId, ((AddPointActivity) getActivity()).getPointId());
            // The activity finishes with its result only when the isFirstTime preference is false;
            // the success toast is shown either way.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isFirstTime", false)) {
                Intent intent = new Intent();
                intent.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());
                intent.putExtra("x", ((AddPointActivity) getActivity()).getPointX());
                intent.putExtra("y", ((AddPointActivity) getActivity()).getPointY());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            Toast.makeText(getActivity(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call creates a new DraggableMarkerLayer and adds a separate VectorLayer, and pointLayer
     * is reassigned to the new one. The marker uses ic_pointer at size 30.
     */
    public final void showSelectedPoint(MapPos mapPos) {
        pointLayer = new DraggableMarkerLayer(mapView.getOptions().getBaseProjection());
        MarkerStyle markerStyle = LayerHelper.createMarkerStyle(getResources(), R.drawable.ic_pointer, 30);

        MarkerItem marker = new MarkerItem(mapPos, markerStyle);
        marker.setMetaData("AB", 1);
        pointLayer.addItem(marker);

        VectorLayer vecLayer = new VectorLayer(pointLayer);
        mapView.getHelper().addLayer(vecLayer);
    }
}
