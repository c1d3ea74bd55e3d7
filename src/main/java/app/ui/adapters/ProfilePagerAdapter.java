/*
 * Pager adapter with two fixed pages, both WhereIsFragment instances fed from the same follow
 * response. Page 0 gets the followers list with followings set to false, and page 1 gets the
 * followings list with it set to true.
 */
package app.ui.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.addpoint.WhereIsFragment;
import app.map2.ApiResponse;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

	public final ApiResponse followInfo;

	public ProfilePagerAdapter(FragmentManager fm, ApiResponse followInfo) {
		super(fm);
		this.followInfo = followInfo;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		Fragment f = new WhereIsFragment();
		switch (position) {
		case 0:
			args.putParcelableArrayList("list", followInfo.followers);
			args.putBoolean("followings", false);
			break;
		case 1:
			args.putParcelableArrayList("list", followInfo.followings);
			args.putBoolean("followings", true);
			break;
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Each of the two positions returns its own fixed title string; any other position gets an
		// empty title.
		switch (position) {
		case 0:
			return "\u062f\u0646\u0628\u0627\u0644\u200c\u06a9\u0646\u0646\u062f\u0647\u200c\u0647\u0627";
		case 1:
			return "\u062f\u0646\u0628\u0627\u0644\u200c\u0634\u0648\u0646\u062f\u0647\u200c\u0647\u0627";
		}
		return "";
	}

}
