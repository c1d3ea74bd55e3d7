/*
 * Pager adapter that builds one ImagePreviewFragment per entry of the id list and passes that
 * entry as the imageID argument. The page count is the list's current size, read on each call.
 */
package app.ui.popup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import app.ui.ImagePreviewFragment;

public class ImagePagerAdapter extends FragmentPagerAdapter {

	public List<Integer> imageIds;

	public ImagePagerAdapter(FragmentManager fm, List<Integer> imageIds) {
		super(fm);
		this.imageIds = imageIds;
	}

	@Override
	public int getCount() {
		return imageIds.size();
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = new ImagePreviewFragment();
		Bundle args = new Bundle();
		args.putInt("imageID", imageIds.get(position));
		fragment.setArguments(args);
		return fragment;
	}
}
