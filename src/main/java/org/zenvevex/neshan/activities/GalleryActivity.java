/*
 * Shows a swipeable pager of images whose integer ids come from the intent's "lists" extra, with a
 * circle indicator and a close button. The screen closes at once when that extra is missing or
 * empty. A static flag records whether the gallery is between onStart and onStop.
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.ui.popup.ImagePagerAdapter;

import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.ViewPagerIndicator.CirclePageIndicator;

public class GalleryActivity extends AppCompatActivity {

    public ViewPager pager;
    public CirclePageIndicator pageIndicator;
    public List<Integer> imageIds;
    public ImageButton closeButton;

    /**
     * Static, so other code can check it without a reference to the activity. It is true from
     * onStart until onStop.
     */
    public static boolean isForeground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        initViews();
        setupEmpty();
        setupPager();
        setListeners();
    }

    public final void initViews() {
        pager = findViewById(R.id.vpMain);
        pageIndicator = findViewById(R.id.cpiMain);
        closeButton = findViewById(R.id.ibClose);
        // Starts as an empty list; setupPager replaces it with the intent's list.
        imageIds = new ArrayList<>();
    }

    public final void setupEmpty() {
    }

    @Override
    public void onStart() {
        super.onStart();
        isForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
    }

    public final void setListeners() {
        closeButton.setOnClickListener(v -> finish());
    }

    public final void setupPager() {
        // The pager and indicator are set up only for a non-empty "lists" extra, opening on the
        // first image without animation. Otherwise the activity finishes.
        if (getIntent().hasExtra("lists")) {

            imageIds = getIntent().getIntegerArrayListExtra("lists");

            if (imageIds.size() > 0) {
                ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageIds);
                pager.setAdapter(adapter);
                pager.setCurrentItem(0, false);
                pageIndicator.setViewPager(pager);
            } else finish();

        } else finish();
    }
}
