package app.leaderboard;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import d.k.a.i_2;
import d.k.a.o;

import java.util.List;

import app.addpoint.LeaderBoardFragment;

import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;

public class LeaderboardPagerAdapter extends o {
  public final List<LeaderBoardActivity.LeaderboardTab> tabs;

  /**
   * The context argument is not stored or used.
   */
  public LeaderboardPagerAdapter(i_2 fragmentManager, Context context, List<LeaderBoardActivity.LeaderboardTab> tabs) {
    super(fragmentManager);
    this.tabs = tabs;
  }

  @Override
  public int a() {
    return tabs.size();
  }

  // Tabs are shown in reverse order
  @Override
  public Fragment c(int position) {
    Bundle bundle = new Bundle();
    bundle.putInt("type", this.tabs.get((this.tabs.size() - position) - 1).getType());
    Fragment leaderBoardFragment = new LeaderBoardFragment();
    leaderBoardFragment.m(bundle);
    return leaderBoardFragment;
  }

  @Override
  public CharSequence a(int position) {
    return tabs.get((tabs.size() - position) - 1).getTitle();
  }
}
