package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import app.ui.adapters.ReverseTabPagerAdapter;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * "My contributions": the history log and the user's own points, as two tabs
 * (ReverseTabPagerAdapter). Started for a result (5100): tapping a point returns its "pointId".
 */
public class MyActionActivity extends AppCompatActivity {

    /**
     * Local id of the point the list last opened for editing (-1: none).
     */
    public int pointId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_action);

        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The adapter shows its titles in reverse: page 1 (my points) takes the first one.
        ReverseTabPagerAdapter adapter = new ReverseTabPagerAdapter(getSupportFragmentManager(),
                Arrays.asList(getString(R.string.screens_my_points), getString(R.string.screens_history)));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Starts on the last page, page 1 (the user's points), which the reversed adapter shows as
        // the first tab.
        viewPager.setCurrentItem(adapter.getCount() - 1, false);
    }

    /**
     * The list sets this when it opens a point for editing. It stays -1 when none was opened.
     */
    public void setPointId(int pointId) {
        this.pointId = pointId;
    }

    public int getPointId() {
        return pointId;
    }
}
