/*
 * Shows reported point errors one at a time in a pager, draws each reported point on a map, and
 * sends the user's accept, reject or don't-know verdict for the current one to the server. The
 * list comes from the intent's "entity_list" extra. onCreate binds the views, tints the buttons
 * and reads the intent before it attaches the listeners. The reviews list is shared by the
 * activity, its pager adapter and the network callbacks: fetched server pages are prepended, a
 * submitted verdict removes the current item at once, and a failed submit appends that item back
 * and rebuilds the pager. Every page change redraws the map marker, the title, the category, the
 * icon and the arrow buttons.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.carto.core.MapPos;
import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;

import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import app.location.LocationTracker;
import app.data.ServiceFactory;
import app.map.TypefaceHelper;
import app.addpoint.PointReviewFragment;
import app.core.AppUtils;
import app.core.NotificationHelper;

import app.map.overlay.PointMarkerSource;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class PointErrorReviewActivity extends AppCompatActivity {

    public MapView mapView;
    public ViewPager viewPager;
    public TextView titleView, categoryView;
    public ImageView iconView;
    public ImageButton rightButton, leftButton;
    public Button acceptButton, rejectButton, dontKnowButton;
    public ProgressBar progressBar;
    /**
     * The pager adapter holds this same list object, so items added or removed here change what
     * the pager counts once it is notified or rebuilt.
     */
    public List<PointErrorsEntity> reviews;

    /**
     * loadMore compares this pager position with ==, so the next server page is requested only
     * when exactly this page is selected.
     */
    public int loadThreshold = 8;
    /**
     * Blocks further page requests while true. Only a response that adds items clears it, so an
     * empty reply or a failed request leaves paging off.
     */
    public boolean loading = false;
    /**
     * This is incremented before each request, so the first page fetched is page 1.
     */
    public int page = 0;
    /**
     * This map position is sent with each page request. readIntent treats 0 on either axis as
     * unset.
     */
    public double centerX = 0, centerY = 0;
    /**
     * This is created on the first showOnMap call together with its vector layer, so the layer is
     * added to the map only once.
     */
    public PointMarkerSource markerSource = null;

    /**
     * Must run before readIntent, which may replace reviews or read its size. The empty list set
     * here is what sends a null intent list to finish().
     */
    public final void bindViews()
    {
        mapView = findViewById(R.id.map);
        viewPager = findViewById(R.id.vpMain);
        titleView = findViewById(R.id.tvTitle);
        categoryView = findViewById(R.id.tvCategory);
        iconView = findViewById(R.id.ivIcon);
        rightButton = findViewById(R.id.ibRight);
        leftButton = findViewById(R.id.ibLeft);
        acceptButton = findViewById(R.id.btnAccept);
        rejectButton = findViewById(R.id.btnReject);
        dontKnowButton = findViewById(R.id.btnDoNotKnow);
        progressBar = findViewById(R.id.pBar);
        reviews = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_error_review);
        bindViews();
        tintButtons();
        // readIntent may already build the pager or call finish(). Listeners are attached only
        // afterwards, so setupPager draws the first review itself instead of relying on
        // onPageSelected.
        readIntent();
        setupListeners();
    }

    public final void setupListeners() {
        // Moves one page forward unless already on the last page, then sets the arrow from the new
        // position. With 5 pages, a click on page 3 moves to page 4, which is last, so the right
        // arrow hides.
        rightButton.setOnClickListener(v -> {
            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                leftButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                leftButton.setVisibility(View.VISIBLE);
            }

            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
            }
        });

        // Mirrors the right arrow: moves one page back unless on page 0, and hides the left arrow
        // once page 0 is reached.
        leftButton.setOnClickListener(v -> {
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                rightButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                rightButton.setVisibility(View.VISIBLE);
            }

            if (viewPager.getCurrentItem() == 0) {
                leftButton.setVisibility(View.INVISIBLE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showPointAt(position);
                refreshNavigation();
                loadMore(position);
            }

            // Requests the next page of reviews once the threshold page is shown.
            public final void loadMore(int position) {
                if (position == loadThreshold && !loading) {
                    loading = true;
                    page++;
                    ServiceFactory.getNeshanService().getPointErrors(AppUtils.getLoginToken(getBaseContext()), page, centerX, centerY).enqueue(new Callback<List<PointErrorsEntity>>() {
                        @Override
                        public void onResponse(Call<List<PointErrorsEntity>> call, Response<List<PointErrorsEntity>> response) {
                            if (response != null && response.body() != null) {
                                int before = reviews.size();
                                // Each returned item is inserted at index 0, which reverses the
                                // response order: a reply of [a, b, c] leaves the list starting
                                // with c, b, a.
                                for (PointErrorsEntity point : response.body()) {
                                    reviews.add(0, point);
                                }
                                int after = reviews.size();

                                // If nothing was added the flag stays set, so no further page is
                                // requested. Example: a review shown at position 8 that gains 5
                                // prepended items moves to position 13, and the pager jumps there.
                                if(after > before){
                                    loading = false;
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    // new items were prepended, so shift to keep the same item in view
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + response.body().size(), false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<PointErrorsEntity>> call, Throwable t) {
                            // A failed page request is only logged and leaves loading set, so
                            // paging stops for the rest of this screen.
                            t.printStackTrace();
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each button sends the name() of its ReviewAction constant as the action string.
        acceptButton.setOnClickListener(view -> submitAction(ReviewAction.Accept.name()));
        rejectButton.setOnClickListener(view -> submitAction(ReviewAction.Reject.name()));
        dontKnowButton.setOnClickListener(view -> submitAction(ReviewAction.DontKnow.name()));
    }

    public final void readIntent() {
        // Keeps one page on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(1);
        centerX = getIntent().getDoubleExtra("X", 0);
        centerY = getIntent().getDoubleExtra("Y", 0);

        // Either coordinate being exactly 0 counts as missing. The tracker's last position is used
        // if it has one; otherwise the zeros are sent with page requests.
        if(centerX == 0 || centerY == 0)
        {
            LocationTracker locationTracker = LocationTracker.getInstance(this, MapView.PROJECTION);
            locationTracker.start();
            MapPos pos = locationTracker.getLastPosition();
            if(pos != null)
            {
                centerX = pos.getX();
                centerY = pos.getY();
            }
        }

        // Without this extra no adapter is set and the progress bar stays visible.
        if (getIntent().hasExtra("entity_list")) {
            NotificationHelper.cancelNotification(this, 50);
            ArrayList<PointErrorsEntity> list = getIntent().getParcelableArrayListExtra("entity_list");
            if (list != null) {
                reviews = list;
                // a list passed in the intent is not paged from the server
                loading = true;
            }

            // An empty list closes the screen. This includes a null extra, which leaves the empty
            // list created in bindViews.
            if (reviews.size() > 0) {
                progressBar.setVisibility(View.GONE);
                setupPager();
            } else {
                finish();
            }
        }
    }

    /**
     * Hides both arrows first, then shows each one only where a page exists in its direction. With
     * a single review both arrows stay hidden.
     */
    public final void refreshNavigation() {
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        if (viewPager.getCurrentItem() != 0)
            leftButton.setVisibility(View.VISIBLE);
        if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1)
            rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens on the last review, so the user moves leftwards through the list: with 4 reviews the
     * pager starts at index 3. The point and the arrows are drawn directly, so they appear whether
     * or not a page-selected event fires.
     */
    public final void setupPager() {
        ReviewPagerAdapter reviewPagerAdapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviews);
        viewPager.setAdapter(reviewPagerAdapter);
        viewPager.setCurrentItem(reviews.size() - 1, false);
        showPointAt(reviews.size() - 1);
        refreshNavigation();
    }

    /**
     * Needs the views from bindViews and also applies the activity's fonts. The right arrow starts
     * hidden until refreshNavigation decides both arrows.
     */
    public final void tintButtons() {
        TypefaceHelper.applyFontsToActivity(this);
        acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
        rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
        dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up the review's point locally by its server id. When the point is found, the map
     * marker, title, category and layer icon follow it, and each text view is hidden when its
     * value is null. When no point is found, both texts are hidden and a generic marker icon is
     * shown, but the map keeps its previous marker. Any exception, such as an index outside
     * reviews, is printed and ignored.
     */
    public final void showPointAt(int index) {
        try {
            GamePoint point = LayerHelper.getPointByServerId(getBaseContext(), reviews.get(index).pointId);
            if (point != null) {
                showOnMap(point);
                if (point.getDisplayName() != null) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(point.getDisplayName());
                } else {
                    titleView.setVisibility(View.GONE);
                }
                if (point.getLayerName() != null) {
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(point.getLayerName());
                } else {
                    categoryView.setVisibility(View.GONE);
                }
                iconView.setImageDrawable(LayerHelper.getLayerDrawable(getBaseContext(), point.getType()));
            } else {
                titleView.setVisibility(View.GONE);
                categoryView.setVisibility(View.GONE);
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.marker));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the verdict for the review on screen and moves the pager on without waiting for the
     * server's reply.
     */
    public final void submitAction(String action) {
        int index;

        if (reviews.size() > 0) {
            index = viewPager.getCurrentItem();
            // Captured as final so the callbacks can put this exact review back after it is
            // removed below.
            final PointErrorsEntity review = reviews.get(index);
            ServiceFactory.getNeshanService().reviewPointError(review.pointErrorId, AppUtils.getLoginToken(getBaseContext()), action).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    // Any answer but true means the server did not take the review.
                    if (!Boolean.TRUE.equals(response.body()))
                        onFailure(call, null);
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    // The user is told, and the review goes back on the pager (which opens on the
                    // last row) to be answered again, unless the screen has closed.
                    Toast.makeText(getApplicationContext(), "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                    if (isFinishing() || isDestroyed()) return;
                    reviews.add(review);
                    setupPager();
                }
            });

            // The review is removed locally right away, without waiting for the server result; a
            // failed submission puts it back.
            reviews.remove(index);
            // The pager then shows the review before the removed one. Removing index 3 of 5 shows
            // the old index 2 at index 2. Removing index 0 shows the old index 1, which is now at
            // 0.
            if (index > 0)
                index--;

            if (reviews.size() > 0) {
                // a fresh adapter makes the pager rebuild its pages
                ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviews);
                viewPager.setAdapter(null);
                viewPager.setAdapter(adapter);
                try {
                    // Pauses the calling thread for 100 ms before the item is selected.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                viewPager.setCurrentItem(index);
                showPointAt(index);
                refreshNavigation();
            } else {
                // Answering the last remaining review ends the session with a thank-you toast.
                Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else
            finish();
    }

    /**
     * Keeps exactly one marker on the map: the source is emptied before the point's marker is
     * added. The marker uses the layer drawable for the point's type, which must be a
     * BitmapDrawable for the cast to succeed. Below zoom 15 the map zooms to 16 on the point; at
     * 15 or more it only recentres and keeps the user's zoom. Both calls pass the same 0.5
     * argument, and refresh() is called after the marker is added.
     */
    public final void showOnMap(GamePoint point) {

        if (markerSource == null) {
            markerSource = new PointMarkerSource(MapView.PROJECTION);
            mapView.getHelper().addLayer(new VectorLayer(markerSource));
        }


        markerSource.removeAll(markerSource.getAll());
        BitmapDrawable drawable = (BitmapDrawable) LayerHelper.getLayerDrawable(this, point.getType());
        Marker createdMarker = new Marker(point.getPosition(), createMarkerStyle(drawable.getBitmap()));
        markerSource.add(createdMarker);
        if (mapView.getZoom() < 15) {
            mapView.focusAndZoom(point.getPosition(), 16, 0.5f);
        } else {
            mapView.setFocusPos(point.getPosition(), 0.5f);
        }

        markerSource.refresh();
    }

    /**
     * Builds a style of size 15 that is never hidden when it overlaps other markers, with a white
     * tint at alpha 200 of 255 and placement priority 2.
     */
    public final MarkerStyle createMarkerStyle(Bitmap bitmap) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        markerStyleBuilder.setSize(15f);
        markerStyleBuilder.setHideIfOverlapped(false);
        markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        markerStyleBuilder.setPlacementPriority(2);
        return markerStyleBuilder.buildStyle();
    }

    /**
     * Keeps the list reference it is given, so it sees later edits. FragmentStatePagerAdapter
     * keeps pages it has already built by default, which is why setupPager and submitAction
     * install a new adapter instead of reusing this one.
     */
    public class ReviewPagerAdapter extends FragmentStatePagerAdapter {
        public final List<PointErrorsEntity> reviews;

        public ReviewPagerAdapter(FragmentManager supportFragmentManager, List<PointErrorsEntity> reviews) {
            super(supportFragmentManager);
            this.reviews = reviews;
        }

        @Override
        public int getCount() {
            return reviews.size();
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment frg = new PointReviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("description", reviews.get(pos).description);
            bundle.putInt("status", reviews.get(pos).errorType.ordinal());
            bundle.putString("imageURL", reviews.get(pos).imageURL);
            bundle.putInt("pointID", reviews.get(pos).pointId);
            frg.setArguments(bundle);
            return frg;
        }
    }

    /**
     * Each constant's name() is the action string sent to the server, so renaming a constant
     * changes the request.
     */
    public enum ReviewAction {
        Accept,
        Reject,
        DontKnow
    }
}
