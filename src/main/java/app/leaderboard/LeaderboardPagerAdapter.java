/*
 * Pages leaderboard tabs, one LeaderBoardFragment per tab, passing the tab's type in the fragment
 * arguments under the key "type".
 */
package app.leaderboard;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.addpoint.LeaderBoardFragment;

import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;

public class LeaderboardPagerAdapter extends FragmentStatePagerAdapter {
  public final List<LeaderBoardActivity.LeaderboardTab> tabs;

  public LeaderboardPagerAdapter(FragmentManager fragmentManager, Context context, List<LeaderBoardActivity.LeaderboardTab> tabs) {
    super(fragmentManager);
    this.tabs = tabs;
  }

  @Override
  public int getCount() {
    return tabs.size();
  }

  // Tabs are shown in reverse order
  @Override
  public Fragment getItem(int position) {
    Bundle bundle = new Bundle();
    // Position p maps to tab size minus one minus p: with three tabs, position 0 reads tab 2 and
    // position 2 reads tab 0.
    bundle.putInt("type", this.tabs.get((this.tabs.size() - position) - 1).getType());
    Fragment leaderBoardFragment = new LeaderBoardFragment();
    leaderBoardFragment.setArguments(bundle);
    return leaderBoardFragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Uses the same reversed index as getItem so each title matches its page.
    return tabs.get((tabs.size() - position) - 1).getTitle();
  }
}
