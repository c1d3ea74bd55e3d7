/*
 * Reads the page titles from the fix_about_titles string array, one tab for each. It hands them to
 * ResultTypePagerAdapter and then links the tab strip to the pager, so the tabs take their titles
 * and their selection from it.
 */
package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import app.ui.adapters.ResultTypePagerAdapter;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * The about pages as tabs (ResultTypePagerAdapter shows them in reverse, so the first tab is the
 * last page).
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ResultTypePagerAdapter adapter = new ResultTypePagerAdapter(getSupportFragmentManager(), this,
                Arrays.asList(getResources().getStringArray(R.array.fix_about_titles)));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the highest index, count minus one (2 for three titles), without a scroll
        // animation.
        viewPager.setCurrentItem(adapter.getCount() - 1, false);
    }
}
