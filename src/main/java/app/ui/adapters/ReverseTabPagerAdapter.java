/*
 * Pager adapter with one page per title: position 0 is an ActionHistoryFragment, position 1 a
 * MyPointsFragment, and any later position a plain empty Fragment.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.addpoint.ActionHistoryFragment;
import app.addpoint.MyPointsFragment;

public class ReverseTabPagerAdapter extends FragmentStatePagerAdapter {

	public final List<String> titles;

	public ReverseTabPagerAdapter(FragmentManager fm, List<String> titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f;
		switch (position) {
		case 1:
			f = new MyPointsFragment();
			break;
		case 0:
			f = new ActionHistoryFragment();
			break;
		default:
			f = new Fragment();
			break;
		}
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are indexed from the end; with two titles, position 0 shows the second title.
		return titles.get(titles.size() - position - 1);
	}

}
