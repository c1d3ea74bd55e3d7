/*
 * Wraps a routing JSON response that holds several alternative transit routes under res.data and
 * exposes them one at a time through the cursor rindex, which next and prev keep within
 * 0..count-1. For the current route or a given one, drawResponse adds station markers and coloured
 * polylines to the overlays it is given, and getResponseDescription turns the same sections into
 * BusInstruction objects. Colours and icons come from the DrawableConfig fetched once from Factory
 * in the constructor. Metro legs pick theirs by the leading digit of the line name and bus legs by
 * their order of appearance.
 */
package org.zenvevex.map.routing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.ArrayWayOverlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.neshan.DrawableConfig;
import org.zenvevex.neshan.Factory;

public class BusRoutingResults implements IRoutingResult {
	private static final String TAG = "xx";
	private JSONObject json;
	private Context context;
	/**
	 * Current route index; the overloads without an index use it.
	 */
	private int rindex  ;
	/**
	 * Cached route count, where 0 also means not read yet, so an empty or unreadable data array is
	 * read again on every call.
	 */
	private int count=0;
	private int colors[]={Color.rgb(255,138,0),Color.rgb(204,1,255),Color.rgb(190,43,86),Color.rgb(46,138,118),Color.rgb(191,159,98),Color.rgb(156,247,255)};
	private int images[];
	private final int metroImage[];
	/**
	 * Indexed by a metro line's leading digit; entries 0 and 3 hold 0, which is a fully
	 * transparent colour int.
	 */
	private final int metroColor[]={0,Color.rgb(255,7,7),Color.rgb(0,30,255),0,Color.rgb(250,230,11),Color.rgb(84,194,11)};
	private DrawableConfig drawbles;

	public BusRoutingResults(JSONObject json, Context busConfigActivity) {
		Log.d(TAG, json.toString());
		this.json=json;
		this.context=busConfigActivity;
		rindex=0;
		drawbles = Factory.getInstance(null).getDrawableConfig();
		images = drawbles.getBusIconsId();
		metroImage = drawbles.getMetroIconsId();
		drawbles.getWalkIconId();
	}

	@Override
	public boolean next() {
		// With no routes the count is 0, and the test 0 >= -1 keeps the cursor from moving.
		if(rindex>=getResponseCount()-1){
			return false;
		}
		rindex++;
		return true;
	}

	@Override
	public boolean prev() {
		if(rindex<=0){
			return false;
		}

		rindex--;
		return true;
	}

	@Override
	public int getIndex() {
		return rindex;
	}

	@Override
	public int getResponseCount() {
		if(count!=0)return count;
		try {
			count = json.getJSONObject("res").getJSONArray("data").length();
			return count;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when res or data is missing, so such a response counts as having no routes.
		return 0;
	}

	/** returns the sections of the route at the given index
	 *
	 * @param index : the index of the route
	 * @throws JSONException
	 */
	protected JSONArray getInstruction(int index) throws JSONException{

		return json.getJSONObject("res").getJSONArray("data").getJSONArray(index);

	}

	private void drawBusLine(JSONObject line, ArrayWayOverlay activeWayOverlay, int busColor) throws JSONException {
		JSONArray jsonPoints ;
		if(!line.isNull("path")){
			GeoPoint [] []points = new GeoPoint[1][];
			// Only the first entry of path.list is drawn, and each point is an object with lat and
			// lng.
			jsonPoints = line.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
			points[0]=new GeoPoint[jsonPoints.length()];
			for (int j = 0; j < jsonPoints.length(); j++) {
				points[0][j]=new GeoPoint(jsonPoints.getJSONObject(j).getDouble("lat"),jsonPoints.getJSONObject(j).getDouble("lng"));
			}

			OverlayWay way=new OverlayWay(points);
			Paint line1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			line1Paint.setStyle(Paint.Style.STROKE);
			line1Paint.setColor(busColor);
			line1Paint.setAlpha(92);
			line1Paint.setStrokeWidth(6);
			way.setPaint(line1Paint, line1Paint);
			activeWayOverlay.addWay(way);
		}
	}

	private void drawBusStation(JSONObject busStationList,ArrayItemizedOverlay activeOverlay,Drawable icon) throws JSONException{
		JSONArray busStationListJson ;
		if(!busStationList.isNull("point")){
			busStationListJson = busStationList.getJSONObject("point")
					.getJSONArray("list");
			for (int j = 0; j < busStationListJson.length(); j++) {
				//check if has place in station
				if((busStationListJson.getJSONObject(j).isNull("lat"))){
					Log.d("BUG", busStationListJson.toString());
					continue;
				}
				GeoPoint p =new GeoPoint(busStationListJson.getJSONObject(j).getDouble("lat"),busStationListJson.getJSONObject(j).getDouble("lng"));
				OverlayItem it = new OverlayItem(p, "sss", "xxxx",icon);
				activeOverlay.addItem(it);
			}
		}
	}

	@Override
	public synchronized void drawResponse(ArrayWayOverlay activeWayOverlay, ArrayItemizedOverlay activeOverlay) throws JSONException {
		drawResponse(rindex, activeWayOverlay, activeOverlay);
	}

	@Override
	public synchronized void drawResponse(int jsonIndex, ArrayWayOverlay activeWayOverlay,
			ArrayItemizedOverlay activeOverlay) throws JSONException {


		Paint line1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		line1Paint.setStyle(Paint.Style.STROKE);
		line1Paint.setColor(0xFF00FF00);
		line1Paint.setAlpha(220);
		line1Paint.setStrokeWidth(4);

		//draw bus line
		int colorsSelector=0;
		JSONArray instructions =  getInstruction(jsonIndex);
		Drawable busImg = ArrayItemizedOverlay.boundCenter(context.getResources().
				getDrawable(drawbles.getBusStationId()));
		Drawable metroImg = ArrayItemizedOverlay.boundCenter(context.getResources().
				getDrawable(drawbles.getMetroStationId()));
		// Stops before the last element of the section array, as getResponseDescription also does,
		// so that element is never drawn.
		for (int i = 0; i < instructions.length()-1; i++) {
			if(instructions.getJSONObject(i).getJSONObject("section").getString("type").compareTo("walk")==0){
				// walking sections are not drawn
				continue;
			}else if(instructions.getJSONObject(i).getJSONObject("section").getString("type").compareTo("metro")==0){
				drawBusStation(instructions.getJSONObject(i),activeOverlay,metroImg);
				// The name is trimmed here because getMetroColor does not trim, e.g. " 4" becomes
				// "4" and selects metroColor[4].
				drawBusLine(instructions.getJSONObject(i),activeWayOverlay,getMetroColor(instructions.getJSONObject(i).getString("line_name").trim()));
				Log.v("coolor",String.valueOf(getMetroColor(instructions.getJSONObject(i).getString("line_name").trim())));
			}else {
				drawBusStation(instructions.getJSONObject(i),activeOverlay,busImg);
				// Each bus section takes the next entry of colors in order, while metro sections
				// use their line colour and do not advance the selector.
				drawBusLine(instructions.getJSONObject(i),activeWayOverlay,colors[colorsSelector++]);
			}
		}
	}

	@Override
	public ArrayList<IRouteInstruction> getResponseDescription() throws JSONException {
		return getResponseDescription(rindex);
	}

	@Override
	public ArrayList<IRouteInstruction> getResponseDescription(int index) throws JSONException {

		ArrayList<IRouteInstruction> lst =new ArrayList<IRouteInstruction>();
		JSONArray instructions = getInstruction(index);
		int i ,j =0;
		for (i = 0; i < instructions.length()-1; i++) {
			IRouteInstruction instruction=null;
			JSONObject data = instructions.getJSONObject(i);
			String type = data.getJSONObject("section").getString("type");
			if(type.compareTo("walk")==0){


				// Short-circuiting keeps getJSONObject from being called on an end that is a plain
				// string; such a string is used as the end name as it is, otherwise the end
				// object's unique_id is used.
				if(data.get("end").getClass()==String.class||data.getJSONObject("end").getString("unique_id")==null){
					instruction = new BusInstruction(BusType.WALK,null,
							data.getJSONObject("section").getInt("distance"),
							null,data.getString("end"));
				}else{
					instruction = new BusInstruction(BusType.WALK,null,
							data.getJSONObject("section").getInt("distance"),
							null,data.getJSONObject("end").getString("unique_id"));
				}
			}else if(type.compareTo("bus")==0 && data.getJSONObject("end")!=null 
					&& data.getJSONObject("end").getString("unique_id")!= null){
				// Bus legs take successive entries of the bus icon array, with j counting only bus
				// sections, e.g. the second bus leg gets images[1].
				instruction = new BusInstruction(BusType.BUS,
						data.getString("line_name"),
						data.getInt("station_between"),
						data.getJSONObject("start").getString("unique_id"),
						data.getJSONObject("end").getString("unique_id"));
				((BusInstruction) instruction).setImage(images[j++]);
			}else if(type.compareTo("metro")==0 && data.getJSONObject("end")!=null 
					&& data.getJSONObject("end").getString("unique_id")!= null){
					instruction = new BusInstruction(BusType.METRO,
							data.getString("line_name"),
							data.getInt("station_between"),
							data.getJSONObject("start").getString("unique_id"),
							data.getJSONObject("end").getString("unique_id"));
					((BusInstruction) instruction).setImage(getMetroImage(data.getString("line_name")));
			}

			// Sections of any type other than walk, bus and metro produce no instruction and are
			// left out of the list.
			if(instruction!=null)
				lst.add(instruction);
		}
		return lst;
	}

	private int getMetroImage(String lineName) {
		int x=0;
		try{
			// For example, " 2 " trims to "2" and selects metroImage[2].
			x = Integer.valueOf((lineName.trim()).substring(0,1));
			x= metroImage[x];
		}catch(NumberFormatException e){
			// Non-numeric line names get the walk icon, and so does a digit beyond the array.
			x =drawbles.getWalkIconId();
		}catch(ArrayIndexOutOfBoundsException e){
			x =drawbles.getWalkIconId();
		}
		return x;
	}

	private int getMetroColor(String lineName){
		Log.v("st","step into metro color");
		int colorNum = 0;
		try{
			// A leading digit of 6 or more, or a leading non-digit, ends in the fallback value 56.
			colorNum = Integer.valueOf((lineName).substring(0,1));
			Log.v("number of color",String.valueOf(colorNum));
			colorNum= metroColor[colorNum];
		}catch(NumberFormatException e){
			e.printStackTrace();
			colorNum =56;
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
			colorNum =56;
		}
		return colorNum;
	}
}
