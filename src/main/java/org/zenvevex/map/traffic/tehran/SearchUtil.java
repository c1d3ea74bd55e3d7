/*
 * Runs a point-of-interest search against the local nearby table and shows the results in a popup
 * dialog. doSearch shows a progress dialog on the calling thread. A worker thread then queries the
 * database, measures distance from a given or GPS point, filters and sorts by distance, and builds
 * two views of the results: a flat list of at most 50 rows and an expandable list grouped by type.
 * The finished view goes to the UI thread, which creates the AlertDialog kept in popup. Tapping a
 * result cancels that dialog, then runs the caller's listener.
 */
package org.zenvevex.map.traffic.tehran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.map.utils.database.DatabaseAdapter;
import org.zenvevex.neshan.Factory;
import org.zenvevex.neshan.GPSManager;
import org.zenvevex.neshan.PhysicalKeyHaldler;
import org.zenvevex.neshan.traffic.tehran.R;

public class SearchUtil {

	/**
	 * Radius in meters, the same unit distanceKm returns; in nearby mode results farther than this
	 * are dropped.
	 */
	private static final double MAX_DIS_NEARBY = 500;
	private String searchText;
	/**
	 * Shared by every row in both lists and by the empty-result row. popup is assigned on the UI
	 * thread before the dialog is shown, so it is set by the time any row can be tapped.
	 */
	private View.OnClickListener searchResultClickInternal = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			popup.cancel();
			searchResultClick.onClick(v);
		}
	};
	/**
	 * When true, the text is ignored and every row is selected, then filtered by radius; when
	 * false, the text is matched against four columns and distances are hidden.
	 */
	private boolean nearBy;
	private AlertDialog popup;
	public SearchUtil(Activity context, boolean nearBy,View.OnClickListener searchResultClick) {
		this.nearBy = nearBy;
		this.context = context;
		this.searchResultClick = searchResultClick;
	}

	private Activity context;
	protected ProgressDialog progress;
	private Typeface yekan_typeFace;
	private View.OnClickListener searchResultClick;

	/**
	 * Must be called on the UI thread because it shows the progress dialog directly. A non-null pt
	 * replaces the GPS position as the origin for distances.
	 */
	public void doSearch(String text,GeoPoint pt) {
		searchText = text;
		// normalize Arabic letters to their Persian forms
		if (!nearBy)
			searchText = searchText.replace("\u0643", "\u06a9").replace("\u0626", "\u06cc").replace("\u064a","\u06cc");
		// getCurrentFocus returns null when no view has focus; the resulting exception is
		// swallowed so the search still runs. Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 2);
		}catch (NullPointerException e){}
		progress = ProgressDialog.show(context,
				"جستجو", "تا پایان جستجو صبر کنید", true);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Any exception here is only printed; finally still dismisses the progress dialog,
				// and if it was thrown before runOnUiThread no popup appears.
				try {
					DatabaseAdapter db = Factory.getInstance(null).getDataBase(
							context);
					String sql;
					if (nearBy)
						sql = "SELECT * FROM nearby WHERE 1=1";
					else {
						// escape quotes so the text stays inside the SQL string literals
						String escaped = searchText.replace("'", "''");
						// A row matches when any of desc, name, type or title contains the text as
						// a substring.
						sql = "SELECT * FROM nearby WHERE (desc like '%"
								+ escaped + "%'" + "or name like '%"
								+ escaped + "%'" + "or type like '%"
								+ escaped + "%' "+ "or title like '%"
								+ escaped + "%')";
					}

					NearbyPOI mBranch;
					ArrayList<NearbyPOI> branches = new ArrayList<NearbyPOI>();
					Cursor res = db.query(sql);

					View v = context.getLayoutInflater().inflate(
							R.layout.layerlist, null);
					final LinearLayout list = (LinearLayout) v
							.findViewById(R.id.xxx);
					if (!"".equals(searchText))
						((TextView) v.findViewById(R.id.input_type))
								.setText("\"" + searchText + "\"");
					// Each row's GEOMETRY blob is parsed as a point; the other columns fill
					// NearbyPOI in the order id, point, name, desc, type, title.
					res.moveToFirst();
					while (res.isAfterLast() == false) {
						WKBParser parser = new WKBParser(res.getBlob(res
								.getColumnIndex("GEOMETRY")));

						if (res.getString(res.getColumnIndex("name")) == null){
						}
						String addr = res.getString(res.getColumnIndex("desc"));
                        Log.v("searchUtil","type is::"+res.getString(res.getColumnIndex("title"))+" addrrrrrr is :::"+addr);

						mBranch = new NearbyPOI(res.getInt(res
								.getColumnIndex("id")), parser.readPoint(), res
								.getString(res.getColumnIndex("name")), addr,
								res.getString(res.getColumnIndex("type")), res
								.getString(res.getColumnIndex("title")));

						branches.add(mBranch);
						res.moveToNext();

					}
					// Distances are set only when an origin exists; with neither pt nor a GPS fix,
					// branches keep query order and nothing is filtered.
					GeoPoint p = GPSManager.getInstance(context).getPoint();
					if(pt != null)
					 p = pt;
					if (p != null) {
						sortArrayList(branches, p, nearBy);
					}
					v.findViewById(R.id.nearby_selectable_baseOn_type)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									PhysicalKeyHaldler.getInstance().OnkeyPress(
											KeyEvent.KEYCODE_BACK);
								}
							});
					// count is incremented before the check, so 50 rows are added and the loop
					// exits on the 51st; it stays 0 only when branches is empty.
					int count = 0;
					for (NearbyPOI br : branches) {
						count++;
						if (count > 50)
							break;
						View tmp = context.getLayoutInflater().inflate(
								R.layout.search_result, null);
						// The tag carries the NearbyPOI so the caller's listener can tell which
						// result was chosen.
						tmp.setTag(br);
						tmp.setOnClickListener(searchResultClickInternal);
						((TextView) tmp.findViewById(R.id.textResultTitle))
								.setText(br.getName());
						((TextView) tmp.findViewById(R.id.textResultTitle))
								.setTypeface(yekan_typeFace);
						tmp.findViewById(R.id.layerType).setBackgroundResource(LayerIcon.get(br.getType()));
                        Log.v("searchUtil","brrrrrr is : type is::"+br.getType() +" addrrrrrr is :::"+br.getAddress());
						((TextView) tmp
								.findViewById(R.id.search_textResultDesc))
								.setText(br.getAddress());
						((TextView) tmp
								.findViewById(R.id.search_textResultDesc))
								.setTypeface(yekan_typeFace);
						TextView tDistance = ((TextView) tmp
								.findViewById(R.id.textDistance));
						TextView tdistance_meter = ((TextView) tmp
								.findViewById(R.id.search_item_text_meter_txt));
						// Zero, NaN and distances of 3,000,000 m or more show only the unit label
						// with no number; writing !(d < 3e6) is what lets NaN into this branch.
						double d = br.getDistance();
						if (d == 0 || !(d < 3e6)) {
							tDistance.setText("متر");
							tdistance_meter.setVisibility(View.VISIBLE);
						} else {
							// Example: d = 123.4 gives ceil 124, minus one 123, then 123 - 23 + 50
							// = 150; d = 100 gives 99, then 99 - 49 + 50 = 100. Values of 50 or
							// less skip the decrement, so d = 30 gives 50 and d = 50 gives 100.
							int di = (int) Math.ceil(d);
							if (di <= 50) {
								if (pt == null) {
								}
							} else
								di = di - 1;
							// round up to the next multiple of 50 meters
							String distanceText = String
									.valueOf(di - (di % 50) + 50);
							tDistance.setTypeface(yekan_typeFace);
							tdistance_meter.setText("متر");
							tDistance.setText(distanceText);
							tdistance_meter.setTypeface(yekan_typeFace);
						}

                        if(!nearBy)
                        {
                            tdistance_meter.setVisibility(View.INVISIBLE);
                            tDistance.setVisibility(View.INVISIBLE);
                        }

						list.addView(tmp);
					}

					// The placeholder row uses the same listener and has no tag, so tapping it
					// cancels the popup and hands the caller a view whose tag is null.
					if (count == 0) {
						View tmp = context.getLayoutInflater().inflate(
								R.layout.search_result, null);
						tmp.setOnClickListener(searchResultClickInternal);
						((TextView) tmp.findViewById(R.id.textResultTitle))
								.setText("نتیجه\u200cای پیدا نشد");
						((TextView) tmp.findViewById(R.id.textResultDesc))
								.setVisibility(View.INVISIBLE);
						tmp.findViewById(R.id.layerType).setBackgroundResource(
								R.drawable.error);
						list.addView(tmp);
					}

					final ScrollView list_View = (ScrollView) v
							.findViewById(R.id.layerlist_LIST_view);
					final ExpandableListView expandable_list = (ExpandableListView) v
							.findViewById(R.id.layerlist_expandable_list);
					// The grouped view gets the whole filtered, sorted list, not the 50-row cap of
					// the flat list.
					HashMap<String , ArrayList<NearbyPOI> > hashMap = sortArrayList_byType(branches, true);
					expandable_list
							.setAdapter(new SearchListAdapter(context
									.getApplicationContext(),
									hashMap,
									searchResultClickInternal,nearBy));
					final ImageView based_OnType = (ImageView) v
							.findViewById(R.id.layer_list_type_btn);
					final ImageView based_OnDistance = (ImageView) v
							.findViewById(R.id.layer_list_distance_btn);

					// The two buttons switch which result view is visible and swap their selected
					// and deselected icons; the starting visibility comes from the layout.
					based_OnDistance
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
                                    expandable_list.setVisibility(View.GONE);
                                    list_View.setVisibility(View.VISIBLE);

									based_OnDistance
											.setImageResource(R.drawable.basedon_distance_selected);
									based_OnType
											.setImageResource(R.drawable.basedon_type_deselected);
								}
							});

					based_OnType.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							expandable_list.setVisibility(View.VISIBLE);
							list_View.setVisibility(View.GONE);
							based_OnDistance
									.setImageResource(R.drawable.basedon_distance_deselected);
							based_OnType
									.setImageResource(R.drawable.basedon_type_selected);
						}
					});
					final View vp = v;


					// Dialogs must be created on the UI thread. The progress dialog is dismissed
					// in finally, which can run before this runnable does.
					context.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							// that code will be executed on the main UI thread
							popup = new  AlertDialog.Builder(context).create();
							if(nearBy)
							popup.setTitle("این دور برها");
							else
							popup.setTitle("نتایج جستجو '"+ searchText+"'");
							popup.setView(vp);
							popup.setCanceledOnTouchOutside(true);
							// Assumes the activity layout contains search_bar_editText; dismissal
							// clears its pending composing text.
							popup.setOnDismissListener(new OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									((EditText) context.findViewById(R.id.search_bar_editText)).clearComposingText();
								}
							});

							popup.show();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (progress != null)
						progress.dismiss();

				}
			}

		});
		t.start();
	}


	/**
	 * Sets each POI's distance in meters from p, removes out-of-range entries, then sorts nearest
	 * first. && binds tighter than ||, so a POI goes when nearBy and it is over 500 m, or when the
	 * list began with more than 50 entries and it is over 5000 m. Example: 80 text results keep
	 * only those within 5000 m; 30 keep all.
	 */
	private void sortArrayList(ArrayList<NearbyPOI> lst, GeoPoint p, Boolean nearBy) {

		boolean needFilter = lst.size() > 50;

		for (int i = 0; i < lst.size(); i++) {
			NearbyPOI poi = lst.get(i);
			poi.setDistance(distanceKm(poi.getPoint(), p));
			if (nearBy && poi.getDistance() > MAX_DIS_NEARBY || needFilter
					&& poi.getDistance() > 5000)

			{
				// Stepping i back revisits the element that shifted into this index.
				lst.remove(i);
				i--;
			}
		}
		Collections.sort(lst, new NearByCompare(p));
	}

	/**
	 * Starts one empty list for each of sixteen type keys and appends each POI to the list for its
	 * type, keeping input order within a group; empty groups stay in the map.
	 */
	private HashMap<String , ArrayList<NearbyPOI>> sortArrayList_byType(ArrayList<NearbyPOI> lst, Boolean nearBy) {

        HashMap<String , ArrayList<NearbyPOI>> sorted_byType = new HashMap<String , ArrayList<NearbyPOI>>();

        sorted_byType.put("benzin", new ArrayList<NearbyPOI>());
        sorted_byType.put("bridge", new ArrayList<NearbyPOI>());
        sorted_byType.put("darmongah", new ArrayList<NearbyPOI>());
        sorted_byType.put("darookhaneh", new ArrayList<NearbyPOI>());
        sorted_byType.put("kalantari", new ArrayList<NearbyPOI>());
        sorted_byType.put("gaz", new ArrayList<NearbyPOI>());
        sorted_byType.put("hospital", new ArrayList<NearbyPOI>());
        sorted_byType.put("parking", new ArrayList<NearbyPOI>());
        sorted_byType.put("supermarket", new ArrayList<NearbyPOI>());
        sorted_byType.put("tamirgah", new ArrayList<NearbyPOI>());
        sorted_byType.put("tarebar", new ArrayList<NearbyPOI>());
        sorted_byType.put("restaurant", new ArrayList<NearbyPOI>());
        sorted_byType.put("tiket", new ArrayList<NearbyPOI>());
        sorted_byType.put("metro_station", new ArrayList<NearbyPOI>());
        sorted_byType.put("university", new ArrayList<NearbyPOI>());
        sorted_byType.put("bus_station", new ArrayList<NearbyPOI>());

        // group the results by their type
        for (NearbyPOI poi : lst) {
            sorted_byType.get(poi.getType()).add(poi);
        }
		return sorted_byType;
	}

	/**
	 * Compares the distances already stored on each POI, so sortArrayList must set them before
	 * sorting.
	 */
	private class NearByCompare implements Comparator<NearbyPOI> {

		public NearByCompare(GeoPoint p) {


		}

		@Override
		public int compare(NearbyPOI poi1, NearbyPOI poi2) {
			double d1 = poi1.getDistance();
			double d2 = poi2.getDistance();

			return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
		}

	}



    /**
     * Haversine distance on a sphere of radius 6,371,000 m, so the result is in meters. Example:
     * points 0.001 degrees of latitude apart on one meridian give about 6371000 × 0.0000175 ≈ 111
     * m.
     */
    private double distanceKm(GeoPoint p1, GeoPoint p2) {
        double R = 6371000;
        double l1 = p2.getLatitude() - p1.getLatitude();
        double t1 = p2.getLongitude() - p1.getLongitude();

        double a1 = Math.sin(Math.toRadians(l1 / 2));
        double a2 = Math.sin(Math.toRadians(t1 / 2));
        double a = a1 * a1 + a2
                * a2 * Math.cos(Math.toRadians(p1.getLatitude()))
                * Math.cos(Math.toRadians(p2.getLatitude()));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;

        return d;

    }
}
