/*
 * Pager adapter whose page count follows the title list. Each page is an AboutFragment whose type
 * argument is position plus one for positions 0 to 2; further positions get no type.
 */
package app.ui.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.addpoint.AboutFragment;

public class ResultTypePagerAdapter extends FragmentStatePagerAdapter {

	public final List<String> titles;

	public ResultTypePagerAdapter(FragmentManager fm, Context context, List<String> titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		switch (position) {
		case 2:
			args.putInt("type", 3);
			break;
		case 1:
			args.putInt("type", 2);
			break;
		case 0:
			args.putInt("type", 1);
			break;
		}
		Fragment f = new AboutFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are read back to front: with three titles, position 0 shows the last one and
		// position 2 the first.
		return titles.get(titles.size() - position - 1);
	}
}
