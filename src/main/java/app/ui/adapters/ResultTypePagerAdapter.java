package app.ui.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import d.k.a.i_2;
import d.k.a.o;

import java.util.List;

import app.addpoint.AboutFragment;

public class ResultTypePagerAdapter extends o {

	public final List<String> titles;

	public ResultTypePagerAdapter(i_2 fm, Context context, List<String> titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public int a() {
		return titles.size();
	}

	@Override
	public Fragment c(int position) {
		Bundle args = new Bundle();
		// Page position maps to type position+1, for example 0 to 1 and 2 to 3. Positions above 2
		// get no "type" argument.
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
		f.m(args);
		return f;
	}

	@Override
	public CharSequence a(int position) {
		// Titles are read in reverse. With 3 titles, position 0 shows titles[2].
		return titles.get(titles.size() - position - 1);
	}
}
