/*
 * Shows a station's metro timing data as swipeable tabs, one page per direction. initData parses
 * the "list" extra into TimingPageItem pages and passes them to TimingPagerAdapter. It then links
 * the tabs to the pager and selects the last page, and each page's detail goes to a
 * MetroStationTimingFragment. JSON errors show a toast and close the screen.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.base.BaseActivity;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.ui.MetroStationTimingFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TimingPageItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetroStationTimingActivity extends BaseActivity {

    public TextView titleView;
    public TabLayout tabLayout;
    public ViewPager viewPager;

    @Override
    public void initListeners() {
        titleView.setOnClickListener(view -> finish());
    }

    @Override
    public void initToolbar() {
        // The tab background is a blend of the two theme colors, computed by
        // ViewUtils.interpolateColor.
        tabLayout.setBackgroundColor(ViewUtils.interpolateColor(this, R.color.theme_color, R.color.theme_color_2, 50));
    }

    @Override
    public void initViews() {
        setContentView(R.layout.metro_station_timing_activity);

        tabLayout = (TabLayout) findViewById(R.id.tlMain);
        viewPager = (ViewPager) findViewById(R.id.vpMain);
        titleView = (TextView) findViewById(R.id.tvBack);
    }

    @Override
    public void initData() {
        try {
            titleView.setText(titleView.getText().toString() + getIntent().getExtras().getString("title"));

            List<TimingPageItem> items = TimingPageItem.parseJson(new JSONArray(getIntent().getExtras().getString("list")));
            final TimingPagerAdapter adapter = new TimingPagerAdapter(getSupportFragmentManager(), items);

            viewPager.setAdapter(adapter);
            // A limit equal to the page count keeps every page's fragment alive, so swiping
            // between pages does not recreate them.
            viewPager.setOffscreenPageLimit(items.size());
            // This call creates the tabs from the adapter's page titles, which is why the typeface
            // is applied afterwards. Applying it earlier would find no tabs to style.
            tabLayout.setupWithViewPager(viewPager);
            // open on the last page; getCount() is the page count
            viewPager.setCurrentItem(adapter.getCount() - 1);
            ViewUtils.applyTypeface(tabLayout, TypefaceHelper.getInstance(this).getRegularTypeface());
        } catch (JSONException e) {
            e.printStackTrace();

            Toast.makeText(this, "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Holds the parsed pages and maps each position, from 0 to pages.size() - 1, to a fragment and
     * a tab title.
     */
    public class TimingPagerAdapter extends FragmentStatePagerAdapter {
        public List<TimingPageItem> pages;

        public TimingPagerAdapter(FragmentManager fm, List<TimingPageItem> pages) {
            super(fm);

            this.pages = pages;
        }

        // page count
        @Override
        public int getCount() {
            return pages.size();
        }

        // fragment shown for a page
        @Override
        public Fragment getItem(int position) {
            // Only the page's detail is passed on. FragmentStatePagerAdapter may destroy and
            // recreate fragments, so each one is built fresh from this data.
            return MetroStationTimingFragment.newInstance(pages.get(position).detail);
        }

        // tab title of a page
        @Override
        public CharSequence getPageTitle(int position) {
            // The title is a fixed prefix followed by the page's "to" value.
            return "به\u200cطرف " + pages.get(position).to;
        }
    }
}
