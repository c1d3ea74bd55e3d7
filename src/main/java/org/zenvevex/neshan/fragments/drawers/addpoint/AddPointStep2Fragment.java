/*
 * Provides the map step of adding a point, where a tap places a single marker. Next copies the
 * marker's coordinates into the activity's x and y. Then, depending on the point type,
 * isNextAllowed and whether the activity already holds points, it either passes an offset item to
 * the pager's a or saves the point. Saving goes through a login check, then MetadataDao, then
 * PoiStore, and may finish the activity with a result. The Back button and the hardware back key
 * pass the current item plus 1 to the pager's a. The markerSource field is the shared state: null
 * means no point has been chosen.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.zenvevex.map.geometry.PointLocation;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.elements.MarkerElement;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.handler.LoginHandler;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.map.sources.MarkerSource;
import org.zenvevex.neshan.tools.CurrentLocation;
import org.zenvevex.neshan.tools.LoginDialog;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.database.MetadataDao;
import org.zenvevex.neshan.zurich.data.PoiStore;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.layers.VectorLayer;
import com.carto.styles.MarkerStyle;

public class AddPointStep2Fragment extends AddPointBaseFragment {

    private Typeface typeface;
    private MapView mapView;
    private LinearLayout backLayout;
    /**
     * markerSource stays null until a marker is placed. Next refuses to go on while it is null,
     * and map taps add a marker only while it is null.
     */
    private MarkerSource markerSource = null;
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // The typeface is loaded before createView, because createView applies it to the three
        // text views.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getActivity().getResources().getString(R.string.font_path));
        return createView(inflater);
    }

    @Override
    public void e(boolean isVisibleToUser) {
        super.e(isVisibleToUser);
        // These are the same guards as in step 1, and they keep the cast and the getToolbar call
        // from failing.
        if (isVisibleToUser && getActivity() != null && n() && getActivity() instanceof AddPointActivity && ((AddPointActivity) getActivity()).getToolbar() != null)
                ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
    }

    public String getTitle() {
        return getString(R.string.add_step_2_title);
    }

    private View createView(LayoutInflater inflater) {

        View mView = inflater.inflate(
                R.layout.fragment_add_point_step_2, null);
        final TextView nextTextView = (TextView) mView
                .findViewById(R.id.nextTextView);
        TextView backTextView = (TextView) mView
                .findViewById(R.id.backTextView);
        final ImageView nextImageView = (ImageView) mView
                .findViewById(R.id.nextImageView);
        ImageView backImageView = (ImageView) mView
                .findViewById(R.id.backImageView);
        TextView hintTextView = (TextView) mView
                .findViewById(R.id.hintTextView);
        final LinearLayout nextLayout = (LinearLayout) mView
                .findViewById(R.id.nextLinearLayout);
        backLayout = (LinearLayout) mView
                .findViewById(R.id.backLinearLayout);
        mapView = (MapView) mView.findViewById(R.id.map);

        hintTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);

        // Both arrow icons are tinted with the theme color.
        nextImageView
                .setColorFilter(k().getColor(R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP);
        backImageView
                .setColorFilter(k().getColor(R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP);

        // Types 2, 3, 4, 6, 7, 8, 9 and 10 hide Back, and every other type shows it. INVISIBLE
        // still keeps the layout space, so Next stays in place.
        switch (((AddPointActivity) getActivity()).getPointType()) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                backLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                backLayout.setVisibility(View.VISIBLE);
                break;

        }

        // Type 10 turns Next into a submit button. The tint is applied again after the new image
        // is set.
        if (((AddPointActivity) getActivity()).getPointType() == 10) {
            nextImageView.setImageResource(R.drawable.ic_check);
            nextImageView
                    .setColorFilter(k().getColor(R.color.theme_color),
                            PorterDuff.Mode.SRC_ATOP);
            nextTextView.setText(getString(R.string.submit));
        }

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no marker, only a toast is shown and the activity's coordinates are left
                // unchanged.
                if (markerSource == null) {
                    Toast.makeText(getActivity(), R.string.AddPoint_step2selectPointError,Toast.LENGTH_SHORT).show();
                } else {
                    ((AddPointActivity) getActivity()).setX(markerSource.getPosition().getX());
                    ((AddPointActivity) getActivity()).setY(markerSource.getPosition().getY());
                    // goToNextStep is called for every type except 2, 3, 6, 7 and 10.
                    if (((AddPointActivity) getActivity()).getPointType() != 2
                            && ((AddPointActivity) getActivity()).getPointType() != 3
                            && ((AddPointActivity) getActivity()).getPointType() != 10
                            && ((AddPointActivity) getActivity()).getPointType() != 6
                            && ((AddPointActivity) getActivity()).getPointType() != 7) {
                        ((AddPointActivity) getActivity()).goToNextStep();
                    }
                    // If isNextAllowed is false, the coordinates are still stored but nothing else
                    // happens.
                    if (((AddPointActivity) getActivity()).isNextAllowed()) {
                        // Types 8, 9 and 12, or any type with a non-empty points list, pass the
                        // current item minus 1 to the pager's a. Type 10 saves at once. Any other
                        // type goes to the branch below.
                        if (((AddPointActivity) getActivity()).getPointType() == 8
                                || ((AddPointActivity) getActivity()).getPointType() == 9
                                || ((AddPointActivity) getActivity()).getPointType() == 12
                                || ((AddPointActivity) getActivity()).getPoints().size() != 0) {
                            ((AddPointActivity) getActivity()).getViewPager()
                                    .a(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
                        } else if (((AddPointActivity) getActivity()).getPointType() == 10) {
                            ensureLocationThenSave();
                        } else {
                            // The code steps back two items when that is possible and saves
                            // otherwise. For example, current item 1 gives -1, so the point is
                            // saved. Current item 3 gives 1, which is passed to the pager's a.
                            if((((AddPointActivity) getActivity()).getViewPager()
                                    .getCurrentItem()-2) < 0)
                                ensureLocationThenSave();
                            else
                                ((AddPointActivity) getActivity()).getViewPager()
                                        .a(((AddPointActivity) getActivity()).getViewPager()
                                                .getCurrentItem() - 2, true);
                        }
                    }
                }
            }
        });

        // Back passes the current item plus 1 to the pager's a.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddPointActivity) getActivity()).getViewPager()
                        .a(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
            }
        });

        initMap();

        // The view has to be focusable and focused to receive the key events handled below.
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled. When the current item equals the
                // adapter's b() minus 1, false is returned so the event passes on. Otherwise Back
                // is clicked and the event is consumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (((AddPointActivity) getActivity()).getViewPager()
                            .getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter()
                            .b() - 1)
                        return false;
                    backLayout.performClick();
                    return true;
                }
                return false;
            }
        });

        return mView;

    }

    // Saves the point, asking the user to log in first when needed.
    private void ensureLocationThenSave(){
        // The dialog's callback checks the login state again, so if it runs without a successful
        // login, nothing is submitted.
        if (LoginHandler.isLoggedIn(getActivity())) {
            submitPoint();
        } else {
            new LoginDialog(getActivity(), new Runnable() {
                @Override
                public void run() {
                    if (LoginHandler.isLoggedIn(getActivity())) {
                        submitPoint();
                    }
                }
            }).show();
        }
    }

    /**
     * Zoom is limited to 0–19. The first view uses the activity's focus and rotation with a zoom
     * of at least 14, so an activity zoom of 12 opens at 14.
     */
    private void initMap() {
        mapView.getOptions().setZoomRange(new MapRange(0, 19));
        mapView.setFocusAndZoom(((AddPointActivity) getActivity()).getFocusPos(), Math.max(14, ((AddPointActivity) getActivity()).getZoom()), 0f);
        mapView.setMapRotation(((AddPointActivity) getActivity()).getRotation(), 0);

        // x and y both equal to -1 mean no point has been chosen yet. If a current location is
        // known, the map zooms to it at 16.5 when the zoom is below 16.5, and otherwise only pans
        // there.
        if (((AddPointActivity) getActivity()).getX() == -1 && ((AddPointActivity) getActivity()).getY() == -1) {
            if (CurrentLocation.getInstance(getActivity(),
                    MapView.projection).getLocation() != null) {
                if (((AddPointActivity) getActivity()).getZoom() < 16.5)
                    mapView.setFocusAndZoom(CurrentLocation
                            .getInstance(getActivity(), MapView.projection).getLocation(),
                            16.5f, 0.6f);
                else
                    mapView.setFocusPos(CurrentLocation
                            .getInstance(getActivity(), MapView.projection).getLocation(),
                            0.4f);
            }
        } else {
            // A point stored earlier is shown as a marker, at a zoom of at least 16.5, and
            // markerSource then blocks any new marker from a tap.
            addMarker(new MapPos(((AddPointActivity) getActivity()).getX(), ((AddPointActivity) getActivity()).getY()));

            mapView.setFocusAndZoom(new MapPos(((AddPointActivity) getActivity()).getX(), ((AddPointActivity) getActivity()).getY()), Math.max(16.5f, ((AddPointActivity) getActivity()).getZoom()), 0.0f);
        }

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // While a finger is down, the parent can't claim the drag, so moves pan the
                    // map. Lifting the finger gives interception back to the parent.
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(
                                false);
                        break;
                }

                // Let the map handle its own touch events.
                v.onTouchEvent(event);
                // The event is always consumed after being passed to the view's own onTouchEvent.
                return true;
            }
        });
        mapView.setOnTapListener(new MapView.OnTapListener() {
            @Override
            public boolean onTap(MapPos coordinate, MapView mapView) {
                // Only the first tap places a marker, and later taps leave it where it is.
                if (markerSource == null)
                    addMarker(coordinate);

                // A tap below zoom 15 zooms in to 16.5 on the tapped spot. Returning false leaves
                // the tap unconsumed.
                if (mapView.getZoom() < 15) {
                    mapView.setFocusAndZoom(coordinate, 16.5f, 0.5f);
                }

                return false;
            }
        });

    }

    private void addMarker(MapPos position) {
        // Every call makes a new source and a new VectorLayer and replaces markerSource. The
        // callers avoid duplicates by checking markerSource first.
        markerSource = new MarkerSource(mapView.getOptions()
                .getBaseProjection());

        // marker design definition
        MarkerStyle markerStyle = IconLoader
                .loadMarkerStyle(k(), R.drawable.ic_pointer, 10F);

        // initiate the marker
        MarkerElement marker = new MarkerElement(position, markerStyle);
        marker.put("AB", 1);

        markerSource.addElement(marker);
        VectorLayer vectorLayer = new VectorLayer(markerSource);
        mapView.getLayers().add(vectorLayer);
    }

    private void submitPoint() {
        // An id greater than 0 means the insert succeeded. On 0 or a negative id, nothing is
        // recorded and no message is shown.
        int pointId = sendPoint();

        if (pointId > 0) {
            // The new point id is recorded in PoiStore together with the activity's category id.
            PoiStore.getInstance(getActivity()).addPoint(pointId, ((AddPointActivity) getActivity()).getCategoryId());
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // When "isFirstTime" is missing or false, the activity returns RESULT_OK with
            // layer_id, x and y and then finishes. The success toast is shown in either case.
            if (!pref.getBoolean("isFirstTime", false)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());
                resultIntent.putExtra("x", ((AddPointActivity) getActivity()).getX());
                resultIntent.putExtra("y", ((AddPointActivity) getActivity()).getY());
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }

            Toast.makeText(getActivity(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts the point with the activity's category id and x/y coordinates, then sets its status
     * to 1. For example, an insert that returns 42 gets status 1, and 42 is returned. Any
     * exception gives 0, which submitPoint treats as failure.
     */
    private int sendPoint() {
        int result = 0;
        try {
            PointLocation p = new PointLocation(((AddPointActivity)getActivity()).getX(), ((AddPointActivity)getActivity()).getY());
            MetadataDao dbProvider = new MetadataDao(getActivity());
            result = dbProvider.insertPoint(((AddPointActivity)getActivity()).getCategoryId(), p, null);
            dbProvider.updateStatus(result, 1);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

}
