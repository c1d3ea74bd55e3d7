/*
 * Expandable list of points of interest grouped by a type key. The groups are the map keys whose
 * lists are not empty, and the children are the entries of those lists. Each child row shows a
 * name, an address and a distance rounded to 50, plus a unit label in nearby mode, all in the
 * BYekan typeface. Clicks go to the supplied listener, and the clicked row's POI is the view's
 * tag. Group headers get their name and icon from LayerIcon.
 */
package org.zenvevex.map.traffic.tehran;

import BehNevis.MBFontViewer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.traffic.tehran.R;

public class SearchListAdapter extends BaseExpandableListAdapter {
	

	private Context _context;
	private Typeface face;
	/**
	 * Group order follows the HashMap's iteration order, so it is not tied to insertion order.
	 */
	public ArrayList<String>HeaderList;
	private HashMap<String, ArrayList<NearbyPOI>> _listData;
	private View.OnClickListener childclick;
	MBFontViewer fv = new MBFontViewer() ;
	/**
	 * When true, child rows show the distance unit label; otherwise that label is hidden.
	 */
	boolean isnearby = false;
	public SearchListAdapter(Context context, HashMap<String, ArrayList<NearbyPOI>> listChildData,View.OnClickListener click, boolean isnearby) 
	{
	        face = Typeface.createFromAsset(context.getAssets(), "BYekan.ttf");
		this._context = context;
		this._listData = listChildData;
		HeaderList = new ArrayList<String>();
		 // FetchArrayList reads the _listData field, so _listData must be assigned before this
		 // call.
		 HeaderList= FetchArrayList(_listData);
		 childclick = click;
		 this.isnearby = isnearby;
	}
	
	private ArrayList<String> FetchArrayList(HashMap<String, ArrayList<NearbyPOI>> _listDaeta)
	{
		for (Map.Entry<String, ArrayList<NearbyPOI>> entry : _listData.entrySet()) {
			 // Keys with empty lists are left out, so group positions index only the non-empty
			 // types.
			 if(entry.getValue().size() !=0)
				 HeaderList.add(entry.getKey());
		}
		return HeaderList;
	}
	@Override
	public Object getChild(int groupPosition, int childPosititon) 
	{
		return null;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		child_wrapper cWrapper = new child_wrapper();
		LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = infalInflater.inflate(R.layout.expand_layer_seprator_unused, null);
		// The click is forwarded to the caller's listener; it gets the POI from the view tag set
		// below.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				childclick.onClick(v);
			}
		});
		
		cWrapper.title = (TextView) convertView.findViewById(R.id.child_title_txt);
		cWrapper.distance = (TextView)convertView.findViewById(R.id.child_distance_text);
		cWrapper.address = (TextView) convertView.findViewById(R.id.child_desc_txt);
		cWrapper.meter_txt = (TextView) convertView.findViewById(R.id.child_distance_text_meter);
		// The POI is stored as the row's tag so the click listener can tell which item was chosen.
		convertView.setTag(_listData.get(HeaderList.get(groupPosition)).get(childPosition));
		double d = _listData.get(HeaderList.get(groupPosition)).get(childPosition).getDistance();
		String s = "";
		// A zero distance is also shown blank, along with anything at or beyond the limit.
		if( d == 0 || d >= 3000000 ) // 3000km as MAX
        	s = "";
        else
        {
        	// Worked example: 120 becomes 119, and 119 - 19 + 50 gives 150. For 100, the decrement
        	// gives 99, and 99 - 49 + 50 gives 100, so exact multiples above 50 stay unchanged.
        	int di = (int) Math.ceil(d);
        	// round up to the next multiple of 50
        	if(di > 50)di--;
        	int x = di % 50;
        	s = String.valueOf( ( di -  x ) + 50 );
        }
		cWrapper.distance.setText(s);
		cWrapper.title.setText(_listData.get(HeaderList.get(groupPosition)).get(childPosition).getName());
		cWrapper.address.setText(_listData.get(HeaderList.get(groupPosition)).get(childPosition).getAddress());
		if(isnearby){
			cWrapper.meter_txt.setVisibility(View.VISIBLE);
			cWrapper.meter_txt.setText(fv.ReShape("متر", false));}
		else
			cWrapper.meter_txt.setVisibility(View.INVISIBLE);
		cWrapper.distance.setTypeface(face);
		cWrapper.address.setTypeface(face);
		cWrapper.meter_txt.setTypeface(face);
		cWrapper.title.setTypeface(face);
		
		return convertView;
	}
	
	
	public int getChildrenCount(int groupPosition) {
		int v = this._listData.get(this.HeaderList.get(groupPosition))
				.size();
		// Logs every count request under the tag "count".
		Log.i("count", String.valueOf(v));
		return v;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}
	
	@Override
	public int getGroupCount() {
		return this.HeaderList.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		group_wrapper gWrapper = new group_wrapper();
		// Views are reused through the tagged group_wrapper, so findViewById runs only when a
		// header is first inflated.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group, null);
			
			gWrapper.headerTxt = (TextView) convertView.findViewById(R.id.lblListHeader);
			gWrapper.headerIcon = (ImageView) convertView.findViewById(R.id.sorted_list_icon);
			convertView.setTag(gWrapper);
			
		} else {
			gWrapper = (group_wrapper) convertView.getTag();
		}
		
		gWrapper.headerTxt.setText(LayerIcon.getName(HeaderList.get(groupPosition)));
		// The header icon is looked up in LayerIcon by the group's type key.
		gWrapper.headerIcon.setImageResource(LayerIcon.get(HeaderList.get(groupPosition)));
		
		gWrapper.headerTxt.setTypeface(face);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	class child_wrapper {
		TextView address;
		TextView title;
		TextView meter_txt;
		TextView distance;
		ImageView icon;
		NearbyPOI poi;
	}
	private class group_wrapper
	{
		 TextView headerTxt = null;
		 ImageView headerIcon = null;
	}
}
