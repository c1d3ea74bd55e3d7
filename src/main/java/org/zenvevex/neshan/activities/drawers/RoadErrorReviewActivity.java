/*
 * Runs a review screen for road-error entities: one RoadReviewFragment page per entity in a
 * ViewPager, the entity's shape drawn on a map, and three answer buttons. onCreate binds the
 * views, tints the buttons, lets setupMap read the center point and the first entity list from the
 * intent and open the last page, and finally wires the listeners. reviewEntities is a single list
 * handed by reference to each ReviewPagerAdapter, so additions and removals show in the pager once
 * it is notified or rebuilt. Landing on page prefetchThreshold loads another batch from the
 * service and puts it in front of the list. submitAnswer sends the answer, drops the entity and
 * rebuilds the pager.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.geometry.LineGeometry;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import app.addpoint.RoadReviewFragment;
import app.core.AppUtils;
import app.core.RoadNameHelper;
import app.data.ServiceFactory;
import app.location.LocationTracker;
import app.map.TypefaceHelper;
import app.maptiles.LayerHelper;
import org.zenvevex.neshan.zurich.request.RoadEntity;

import app.map.overlay.PointMarkerSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class RoadErrorReviewActivity extends AppCompatActivity {
    /**
     * Compared with equality in onPageSelected, so a fetch starts only when exactly page 8 is
     * selected.
     */
    public int prefetchThreshold = 8;
    /**
     * Blocks overlapping fetches. It is cleared only when a reply actually adds entities, so after
     * a failure or an empty reply it stays true and no further fetch starts.
     */
    public boolean isLoading = false;
    /**
     * Server page counter. It is incremented before each request, so the first fetch asks for page
     * 1.
     */
    public int pageIndex = 0;
    /**
     * Center sent with every fetch. It comes from the intent extras or, failing that, from the
     * last tracked location.
     */
    public double centerX = 0;
    public double centerY = 0;
    public List<RoadEntity> reviewEntities;
    public MapView mapView;
    public ViewPager viewPager;
    public TextView titleTextView;
    public ImageView iconImage;
    public ImageButton nextButton;
    public ImageButton prevButton;
    public Button acceptButton;
    public Button rejectButton;
    public Button dontKnowButton;
    public ProgressBar progressBar;

    /**
     * Created on the first drawn route together with its VectorLayer. Later routes reuse it after
     * it is cleared.
     */
    public PointMarkerSource routeSource = null;

    public final void bindViews() {
        mapView = findViewById(R.id.map);
        viewPager = findViewById(R.id.vpMain);
        titleTextView = findViewById(R.id.tvTitle);
        iconImage = findViewById(R.id.ivIcon);
        nextButton = findViewById(R.id.ibRight);
        prevButton = findViewById(R.id.ibLeft);
        acceptButton = findViewById(R.id.btnAccept);
        rejectButton = findViewById(R.id.btnReject);
        dontKnowButton = findViewById(R.id.btnDoNotKnow);
        progressBar = findViewById(R.id.pBar);
        // Starts empty and is replaced in setupMap when the intent carries an entity list.
        reviewEntities = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before bindViews, and the fields must be bound before the tint and
        // map setup. setupMap selects the first page before setupListeners adds the page-change
        // listener, so that initial selection triggers no fetch and showEntity is called directly
        // instead.
        setContentView(R.layout.activity_road_error_review);
        bindViews();
        setupButtonTints();
        setupMap();
        setupListeners();
    }

    public final void setupListeners() {
        // Moves one page forward when a later page exists, makes prev visible, and hides next once
        // the last page is reached.
        nextButton.setOnClickListener(v -> {
            // getCount() is the adapter's item count, so next only moves forward while there is a page
            // after the current one.
            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                prevButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                prevButton.setVisibility(View.VISIBLE);
            }
            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                nextButton.setVisibility(View.INVISIBLE);
            } else
                nextButton.setVisibility(View.VISIBLE);

        });


        // Mirror of the next button: moves back one page when possible and hides prev on page 0.
        prevButton.setOnClickListener(v -> {
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                nextButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                nextButton.setVisibility(View.VISIBLE);
            }
            if (viewPager.getCurrentItem() == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            } else
                prevButton.setVisibility(View.VISIBLE);
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every selection, whether by swiping or from the buttons, redraws the map route
                // and resets both arrows.
                showEntity(position);
                updateNavButtons();
                // fetch the next page of entities once the threshold position is reached
                if (position == prefetchThreshold && !isLoading) {
                    isLoading = true;
                    pageIndex++;
                    // The request carries the login token, the incremented page index and the
                    // stored center.
                    ServiceFactory.getNeshanService().getRoadEntities(AppUtils.getLoginToken(getBaseContext()), pageIndex, centerX, centerY)
                            .enqueue(new Callback<List<RoadEntity>>() {
                                @Override
                                public void onResponse(Call<List<RoadEntity>> call, Response<List<RoadEntity>> response) {
                                    if (response != null && response.body() != null) {
                                        int len = reviewEntities.size();
                                        for (RoadEntity entity : response.body()) {
                                            // Each entity is inserted at index 0, so a batch ends
                                            // up reversed in front of the old items. For example,
                                            // a reply [a, b, c] ahead of [x, y] gives [c, b, a, x,
                                            // y].
                                            reviewEntities.add(0, entity);
                                        }
                                        if (reviewEntities.size() > len) {
                                            isLoading = false;
                                            // notifyDataSetChanged tells the adapter its data changed. The current
                                            // item is then shifted by the number of inserted
                                            // entities so the same entity stays on screen.
                                            // Example: page 8 plus 5 new entities becomes page 13.
                                            viewPager.getAdapter().notifyDataSetChanged();
                                            viewPager.setCurrentItem(response.body().size() + viewPager.getCurrentItem(), false);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<RoadEntity>> call, Throwable t) {
                                    // A failed fetch is only logged; isLoading stays true.
                                    t.printStackTrace();
                                }
                            });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The enum constant names are sent as the action strings, so the service receives
        // "Accept", "Reject" or "DontKnow".
        acceptButton.setOnClickListener(v -> submitAnswer(ReviewAction.Accept.name()));
        rejectButton.setOnClickListener(v -> submitAnswer(ReviewAction.Reject.name()));
        dontKnowButton.setOnClickListener(v -> submitAnswer(ReviewAction.DontKnow.name()));
    }

    public final void setupMap() {
        // Map rotation is turned off, and the pager keeps one page ready on each side of the
        // current one.
        mapView.getOptions().setRotatable(false);
        viewPager.setOffscreenPageLimit(1);
        centerX = getIntent().getDoubleExtra("X", 0);
        centerY = getIntent().getDoubleExtra("Y", 0);

        // A coordinate equal to exactly 0 counts as missing. The location tracker is then started
        // and its last position used. If it has none yet, both values stay 0.
        if (centerX == 0 || centerY == 0) {
            LocationTracker lt = LocationTracker.getInstance(this, MapView.PROJECTION);
            lt.start();
            MapPos ll = lt.getLastPosition();
            if (ll != null) {
                centerX = ll.getX();
                centerY = ll.getY();
            }
        }
        progressBar.setVisibility(View.GONE);
        // An entity list under "entity_list" replaces reviewEntities. The adapter is then built
        // over whichever list is current.
        ArrayList<RoadEntity> entities = getIntent().getParcelableArrayListExtra("entity_list");
        if (entities != null)
            reviewEntities = entities;

        ReviewPagerAdapter reviewPagerAdapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviewEntities);
        viewPager.setAdapter(reviewPagerAdapter);
        // Opens the last entity. The page-change listener is not attached yet when onCreate runs
        // this, so showEntity and updateNavButtons are called by hand.
        viewPager.setCurrentItem(reviewEntities.size() - 1, false);
        showEntity(reviewEntities.size() - 1);
        updateNavButtons();
    }

    /**
     * Hides both arrows, then shows prev unless the pager is on page 0 and next unless it is on
     * the last page. With three pages, page 0 shows only next and page 2 only prev; a single page
     * hides both.
     */
    public final void updateNavButtons() {
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        if (viewPager.getCurrentItem() != 0) {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    public final void setupButtonTints() {
        // Fonts are applied across the activity. Next starts hidden because setupMap opens the
        // last page.
        TypefaceHelper.applyFontsToActivity(this);
        acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        nextButton.setVisibility(View.INVISIBLE);
    }

    public final void showEntity(int position) {
        // Falls back to road_no_name when oldName is null or empty. The icon comes from the road
        // category derived from the highway value.
        if (reviewEntities.get(position).oldName != null ? reviewEntities.get(position).oldName.length() > 0 : false) {
            titleTextView.setText(reviewEntities.get(position).oldName);
        } else {
            titleTextView.setText(R.string.road_no_name);
        }
        iconImage.setImageDrawable(LayerHelper.getLayerDrawable(getBaseContext(), RoadNameHelper.getRoadCategory(reviewEntities.get(position).highway)));
        drawRoute(position);
    }

    /**
     * Parses the entity's WKT shape with JTS and turns each coordinate into a MapPos. Only a
     * LineString yields a geometry. Any other geometry type or a parse error leaves line null, and
     * the map then keeps whatever it showed before.
     */
    public final void drawRoute(int position) {

        final RoadEntity entity = reviewEntities.get(position);
        LineGeometry line = null;

        try {
            com.vividsolutions.jts.geom.Geometry jtsGeometry = new com.vividsolutions.jts.io.WKTReader().read(entity.shape); // parse WKT
            if (jtsGeometry instanceof LineString) { // handle linestring
                LineString jtsLineString = (LineString) jtsGeometry;
                Coordinate[] jtsCoordinates = jtsLineString.getCoordinates();
                // Convert coordinate list to MapPosVector
                MapPosVector mapPosVector = new MapPosVector();
                for (Coordinate jtsCoordinate : jtsCoordinates) {
                    mapPosVector.add(new MapPos(jtsCoordinate.x, jtsCoordinate.y));
                }
                // create linegeom
                line = new LineGeometry(mapPosVector);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (line != null) {

            if (routeSource == null) {
                routeSource = new PointMarkerSource(MapView.PROJECTION);
                VectorLayer vl = new VectorLayer(routeSource);
                mapView.getHelper().addLayer(vl);
            }
            // Clears the previous entity's elements so only the current one is drawn.
            routeSource.removeAll(routeSource.getAll());

            // A u-turn entity with positive x and y is shown as a single marker at that point
            // instead of the line. Otherwise the line is drawn only when at least one error flag,
            // a non-None enum error or a non-empty description is present.
            if (entity.uturn && entity.x > 0 && entity.y > 0) {
                final MarkerStyleBuilder builder = new MarkerStyleBuilder();
                builder.setSize(15);
                builder.setHideIfOverlapped(false);
                Color color = new Color(android.graphics.Color.argb(200, 255, 255, 255));
                builder.setColor(color);
                builder.setPlacementPriority(2);
                routeSource.add(new Marker(new MapPos(entity.x, entity.y), builder.buildStyle()));
            } else if (entity.closed || entity.invalidName || entity.roadPublic || entity.shapeError
                    || entity.limitAccessError != RoadEntity.LimitAccessError.None
                    || entity.directionError != RoadEntity.DirectionError.None ||
                    !Strings.isNullOrEmpty(entity.description)) {
                final LineStyleBuilder builder = new LineStyleBuilder();
                builder.setWidth(8);
                builder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
                builder.setStretchFactor(10);

                Color color = new Color(0x6000E5FF);
                builder.setColor(color);

                Line line2 = new Line(line, builder.buildStyle());
                routeSource.add(line2);
            }
            routeSource.refresh();

            // Fits the drawn data into the middle third of the view. For a map 900 by 1500 px the
            // borders are 300 and 500, so the route fits between (300, 500) and (600, 1000),
            // animated over 0.5 s.
            MapBounds mapBounds = new MapBounds(routeSource.getDataExtent().getMin(), routeSource.getDataExtent().getMax());
            int border_x = mapView.getWidth() / 3;
            int border_y = mapView.getHeight() / 3;

            // A width of 0 means the map has not been laid out yet, as on the first call from
            // onCreate. The fit is retried once after 1500 ms with fresh sizes and skipped if the
            // width is still 0.
            if (border_x != 0) {
                ScreenBounds sc = new ScreenBounds(new ScreenPos(border_x,
                        border_y),
                        new ScreenPos(mapView.getWidth() - border_x,
                                mapView.getHeight() - border_y));


                mapView.moveToFitBounds(mapBounds, sc, true, 0.5f);
            } else {
                new Handler().postDelayed(() -> {
                    MapBounds mapBounds2 = new MapBounds(routeSource.getDataExtent().getMin(), routeSource.getDataExtent().getMax());
                    int border_x2 = mapView.getWidth() / 3;
                    int border_y2 = mapView.getHeight() / 3;
                    if (border_x2 != 0) {
                        ScreenBounds sc2 = new ScreenBounds(new ScreenPos(border_x2,
                                border_y2),
                                new ScreenPos(mapView.getWidth() - border_x2,
                                        mapView.getHeight() - border_y2));

                        mapView.moveToFitBounds(mapBounds2, sc2, true, 0.5f);
                    }
                }, 1500);
            }
        }
    }

    public final void submitAnswer(String action) {
        // With no entities left there is nothing to answer, so the screen closes.
        if (reviewEntities.size() == 0) {
            finish();
            return;
        }
        int position = viewPager.getCurrentItem();
        final RoadEntity entity = reviewEntities.get(position);
        // The answer is sent without waiting for a reply, and the entity is removed locally at
        // once. A failed or refused answer puts it back as the last page, which setupMap opens.
        ServiceFactory.getNeshanService().submitReview(entity.id, AppUtils.getLoginToken(getBaseContext()), action)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        // A false or null body counts as a failure. The failure path ignores the
                        // throwable, so passing null is harmless.
                        if (!Boolean.TRUE.equals(response.body()))
                            onFailure(call, null);
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                        // The toast is shown even when the activity is closing, but the list and
                        // pager are left alone in that case.
                        if (isFinishing() || isDestroyed()) return;
                        reviewEntities.add(entity);
                        setupMap();
                    }
                });
        // After removal the pager moves to the previous entity, or stays at 0. With five entities
        // and page 3 answered, four remain and page 2 is shown; answering page 0 shows the entity
        // that was page 1.
        reviewEntities.remove(position);
        if (position > 0) {
            position--;
        }
        if (reviewEntities.size() != 0) {
            // The old adapter is detached before a new one over the shortened list is attached, so
            // the pages are rebuilt from the current entities.
            ReviewPagerAdapter reviewPagerAdapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviewEntities);
            viewPager.setAdapter(null);
            viewPager.setAdapter(reviewPagerAdapter);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            viewPager.setCurrentItem(position);
            showEntity(position);

            updateNavButtons();
        } else {
            // Answering the last remaining entity thanks the user and closes the screen.
            Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Its constant names are the action values sent to the service, so renaming a constant changes
     * the request.
     */
    public enum ReviewAction {
        Accept, Reject, DontKnow
    }


    /**
     * Holds the activity's list by reference, so its count follows additions and removals made by
     * the activity. Each page is a new RoadReviewFragment whose arguments are copied from the
     * entity's fields.
     */
    public class ReviewPagerAdapter extends FragmentStatePagerAdapter {
        public final List<RoadEntity> entities;

        public ReviewPagerAdapter(FragmentManager fm, List<RoadEntity> entities) {
            super(fm);
            this.entities = entities;
        }

        @Override
        public int getCount() {
            return entities.size();
        }

        @Override
        public Fragment getItem(int position) {
            RoadReviewFragment roadReviewFragment = new RoadReviewFragment();

            Bundle args = new Bundle();
            args.putBoolean("name", entities.get(position).invalidName);
            args.putString("newName", entities.get(position).newName);
            args.putBoolean("shapeError", entities.get(position).shapeError);
            // Enums are passed as ordinals, so reordering DirectionError or LimitAccessError
            // changes the numbers the fragment receives.
            args.putInt("directionError", entities.get(position).directionError.ordinal());
            args.putBoolean("roadPublic", entities.get(position).roadPublic);
            args.putBoolean("closed", entities.get(position).closed);
            args.putInt("limitAccessError", entities.get(position).limitAccessError.ordinal());
            args.putBoolean("uturn", entities.get(position).uturn);
            args.putString("description", entities.get(position).description);
            args.putString("highway", entities.get(position).highway);

            roadReviewFragment.setArguments(args);
            return roadReviewFragment;
        }
    }
}
