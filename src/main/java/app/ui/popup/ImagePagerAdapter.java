package app.ui.popup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import d.k.a.i_2;
import d.k.a.m;

import java.util.List;

import app.ui.ImagePreviewFragment;

public class ImagePagerAdapter extends m {

	public List<Integer> imageIds;

	public ImagePagerAdapter(i_2 fm, List<Integer> imageIds) {
		super(fm);
		this.imageIds = imageIds;
	}

	@Override
	public int a() {
		return imageIds.size();
	}

	@Override
	public Fragment c(int position) {

		// Each page gets a new fragment that receives its id under "imageID". The position must be
		// within imageIds.
		Fragment fragment = new ImagePreviewFragment();
		Bundle args = new Bundle();
		args.putInt("imageID", imageIds.get(position));
		fragment.m(args);
		return fragment;
	}
}
