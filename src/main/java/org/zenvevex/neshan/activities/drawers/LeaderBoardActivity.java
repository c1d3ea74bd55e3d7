/*
 * Builds one tab per leaderboard type from two parallel resource arrays and hands them to
 * LeaderboardPagerAdapter, which feeds a ViewPager tied to the TabLayout. Because the adapter lays
 * its pages out in reverse, the screen opens on the adapter's last page, which is the first tab.
 */
package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.leaderboard.LeaderboardPagerAdapter;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Leaderboard: one LeaderBoardFragment per board type, as tabs (LeaderboardPagerAdapter shows them
 * in reverse, so the first tab is the last page).
 */
public class LeaderBoardActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);

        // The board types the server's LeaderBoard/leaderBoard request takes, with their titles.
        int[] types = getResources().getIntArray(R.array.screens_leaderboard_types);
        String[] titles = getResources().getStringArray(R.array.screens_leaderboard_titles);
        List<LeaderboardTab> tabs = new ArrayList<>();
        // types and titles are paired by index and the loop runs over types, so the titles array
        // must be at least as long as types or this throws.
        for (int i = 0; i < types.length; i++)
            tabs.add(new LeaderboardTab(types[i], titles[i]));

        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        LeaderboardPagerAdapter adapter = new LeaderboardPagerAdapter(getSupportFragmentManager(), this, tabs);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // With one page per tab, three board types give item 2, which the reversed adapter shows
        // under the first tab; false skips the scroll animation on opening.
        viewPager.setCurrentItem(adapter.getCount() - 1, false);
    }

    /**
     * Immutable pair of a board type and its title, passed to LeaderboardPagerAdapter.
     */
    public static class LeaderboardTab {
        public final int type;
        public final String title;

        public LeaderboardTab(int type, String title) {
            this.type = type;
            this.title = title;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }
    }
}
