/*
 * Hosts a tabbed ViewPager of search result pages, either for a text query or, when the arguments
 * hold no "search" string, for places near the given x/y point. onCreateView reads the arguments
 * before building views, because setupViews needs the mode, tab titles and normalized query.
 * setupViews passes these to SearchPagerAdapter in a Bundle and starts two load tasks. Selecting
 * one POI or a list hands the data to MainActivity's search result manager, hides the dialog, and
 * swaps a trailing "search" navigation entry for a new callback. isShown decides whether s()
 * leaves the dialog visible.
 */
package org.zenvevex.neshan.fragments.search;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ab;
import android.support.v4.app.ap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ag;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.adapters.search.SearchPagerAdapter;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.GraphicsUtils;
import org.zenvevex.neshan.tools.NavigationEntry;
import org.zenvevex.neshan.tools.myviews.mytablayout.TabLayout;
import org.zenvevex.neshan.traffic.tehran.R;

public class SearchDialogFragment extends DialogFragment {

	private TabLayout tabLayout;
	SearchPagerAdapter pagerAdapter;
	ArrayList<POINode> poisFirst;
	ArrayList<POINode> poisSecond;
	ArrayList<POINode> poisThird;
	String query;
	private String queryText;
	double centerX;
	double centerY;
	private List<String> tabTitles;
	private Typeface typeface;
	/**
	 * Set true by both a(...) show overrides and false after any selection; while it is false, s()
	 * hides the dialog again.
	 */
	private boolean isShown;
	/**
	 * Set only in readArguments, when the "search" argument is null; it picks the titles, the
	 * header text and the load task.
	 */
	private boolean nearbyMode = false;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		a(0, android.R.style.Theme_Holo_Light_Panel);
		poisFirst = new ArrayList<>();
		poisSecond = new ArrayList<>();
		poisThird = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_search, container, false);
		readArguments();
		setupViews(view);
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Dialog dialog = b();
		if (dialog != null) {
			// After a configuration change, the window is stretched to match its parent in both
			// directions.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		}
	}

	// Without a search query the dialog shows nearby places.
	private void readArguments() {
		Bundle bundle = i();
		// If "x" or "y" is missing, Bundle.getDouble yields 0.0.
		query = bundle.getString("search");
		centerX = bundle.getDouble("x");
		centerY = bundle.getDouble("y");

		if (query == null) {
			nearbyMode = true;
		} else {
			// queryText keeps the trimmed raw text for display. query becomes the
			// GraphicsUtils.normalize result, which is what the pages receive.
			queryText = query.trim();
			query = GraphicsUtils.normalize(query);
		}

		// The chosen string array fixes the tab count, which setupViews uses for the start page
		// and the offscreen limit.
		if (nearbyMode)
			tabTitles = Arrays.asList(l().getStringArray(R.array.nearby_titles));
		else
			tabTitles = Arrays.asList(l().getStringArray(R.array.search_titles));
	}

	private void setupViews(View view) {
		typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));

		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
		titleTextView.setTypeface(typeface);
		if (nearbyMode)
			titleTextView.setText(a(R.string.near));
		else
			titleTextView.setText(String.format(a(R.string.search_title), queryText));

		// The pages get "query", "x" and "y"; "query" is null in nearby mode.
		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		bundle.putDouble("x", centerX);
		bundle.putDouble("y", centerY);

		pagerAdapter = new SearchPagerAdapter((ag) k(), n(), tabTitles, nearbyMode, bundle);
		viewPager.setAdapter(pagerAdapter);
		// The pager opens on the last tab. An offscreen limit equal to the tab count keeps every
		// page alive on either side of the current one.
		viewPager.setCurrentItem(tabTitles.size() - 1);
		viewPager.setOffscreenPageLimit(tabTitles.size());
		tabLayout.setupWithViewPager(viewPager);
		// This must follow setupWithViewPager, because the tab views it walks exist only after
		// that call.
		setTabTypefaces();
		if (nearbyMode) {
			// PoiLoadTask runs in both modes. It is paired with NearbyLoadTask when there is no
			// query, and with SearchLoadTask otherwise.
			new PoiLoadTask(this).execute();
			new NearbyLoadTask(this).execute();
		} else {
			new PoiLoadTask(this).execute();
			new SearchLoadTask(this).execute();
		}
	}

	private void setTabTypefaces() {
		// The walk assumes child 0 of the tab layout is a ViewGroup of tab views. Each direct
		// TextView child of a tab gets the typeface.
		ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
		for (int j = 0; j < vg.getChildCount(); j++) {
			ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
			int tabChildCount = vgTab.getChildCount();
			for (int i = 0; i < tabChildCount; i++) {
				View tabViewChild = vgTab.getChildAt(i);
				if (tabViewChild instanceof TextView) {
					((TextView) tabViewChild).setTypeface(typeface);
				}
			}

		}
	}

	public void onPoiSelected(POINode node) {
		((MainActivity) k()).getSearchResultManager().showResult(node);

		// The Dialog from b() is hidden rather than dismissed, and isShown is cleared so that s()
		// keeps it hidden.
		b().hide();
		isShown = false;

		// Only a trailing entry tagged "search" is removed, so repeated selections replace the
		// search entry instead of stacking new ones.
		NavigationEntry navigationEntry = ((MainActivity) k()).getLastNavigationEntry();
		if (navigationEntry != null)
			if ("search".equals(navigationEntry.getTag()))
				((MainActivity) k()).removeLastNavigationEntry();

		((MainActivity) k()).addNavigationEntry(new NodeSelectCallback(this, "search"));
	}

	public void onPoisSelected(List<Object> pois) {
		((MainActivity) k()).getSearchResultManager().showResults(pois, queryText, nearbyMode);
		// queryText is null in nearby mode, and nearbyMode is passed along so the manager receives
		// both.
		b().hide();
		isShown = false;

		NavigationEntry navigationEntry = ((MainActivity) k()).getLastNavigationEntry();
		if (navigationEntry != null)
			if ("search".equals(navigationEntry.getTag()))
				((MainActivity) k()).removeLastNavigationEntry();

		((MainActivity) k()).addNavigationEntry(new ListSelectCallback(this, "search"));
	}

	@Override
	public int a(ap transaction, String tag) {
		// The flag is set before the call to super here, and after it in the other override; both
		// end with isShown true.
		this.isShown = true;
		return super.a(transaction, tag);
	}

	@Override
	public void a(ab manager, String tag) {
		super.a(manager, tag);
		this.isShown = true;
	}

	@Override
	public void s() {
		super.s();
		Window window = b().getWindow();

		// The window is sized to the display's full pixel width and height and centered.
		window.setLayout(l().getDisplayMetrics().widthPixels, l().getDisplayMetrics().heightPixels);
		window.setGravity(Gravity.CENTER);

		// A dialog hidden by a selection stays hidden when s() runs again.
		if (!isShown) {
			b().hide();
		}
	}
}
