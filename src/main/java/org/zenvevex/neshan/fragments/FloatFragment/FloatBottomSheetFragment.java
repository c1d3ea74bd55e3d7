/*
 * Hosts a bottom sheet over the map and decides which detail fragment fills it. Argument bundles
 * come in through loadArguments and dispatchBundle, which uses the "BST" string to pick a show
 * method. Each show method either updates the visible inner fragment when it has the matching
 * type, or builds a new sheet through SheetFactory.Builder with the bundle as its arguments.
 * Intents reaching dispatchIntent drive the sheet's peeks, locking, menu, helper row, more-action
 * label and street-view preview, which PanoTask shows only while the layout's tag still holds the
 * position it was started for. Closing goes through closeSheet, which clears map state and sets
 * sheetClosed, the flag the slide listener checks; createView must run before onViewReady, since
 * the listeners use the views it caches.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import a.aa;
import a.u;
import a.w;
import a.z;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusStationDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.CameraDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.EventDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MeasureFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MessageFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MetroLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MetroStationDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.OnlinePointDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PersonWhereIsFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.RoadDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.TaxiDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.PanoResponse;
import org.zenvevex.neshan.tools.image.ImageLoader;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.UrlUtils;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.widget.BottomSheetLayout.SheetFactory;
import com.carto.core.MapPos;

public class FloatBottomSheetFragment extends FloatFragment
{
	/**
	 * Holds the current inner fragment; every show method and most intents act on this layout.
	 */
	private BottomSheetLayout bottomSheet;
	/**
	 * Set to true by closeSheet and back to false once the sheet reports it is shown; while true,
	 * the slide listener leaves the helper label, shadow and more-action view untouched.
	 */
	private boolean sheetClosed;
	private View moreActionView;
	private ImageButton menuButton;
	private ImageButton closeButton;
	private View helperView;
	private View helperShadowView;
	private TextView helperText;
	private TextView actionText;
	private ImageView centerScreenImage;
	private RelativeLayout streetViewLayout;
	private ImageView streetViewImage;
	
	/**
	 * Set by the first back press that reaches allowsBackNavigation at peek index 0. While true,
	 * closeSheet does not send the CLOSE_BOTTOM_SHEET intent, and nothing here sets it back to
	 * false.
	 */
	private boolean closedByBack = false;

	// Street-view layer ids of the city this build targets
	private int[] getLayerIds() {
		// With city fixed to "tehran", only the second branch is taken, returning the 25 ids 201
		// through 225; they become the "layers" array of PanoTask's request.
		String city = "tehran";
		if ("mashhad".equals(city)) {
			return new int[]{661};
		} else if ("tehran".equals(city)) {
			return new int[]{201, 202, 203, 204, 205, 206, 207, 208, 209,
					210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220,
					221, 222, 223, 224, 225};
		} else if ("kashan".equals(city)) {
			return new int[]{1, 2, 3, 4, 5};
		}
		return null;
	}

	/**
	 * Routes a bundle to one show method by its "BST" string, and each method then reads its own
	 * keys from the same bundle. A value matching no case does nothing. A missing key gives null,
	 * which makes the String switch throw NullPointerException; that exception is not caught here.
	 */
	public void dispatchBundle(Bundle sheetHost)
	{
		String s = sheetHost.getString("BST");
		switch (s)
		{
			case "showRoadDetailByPos":
				showRoadDetailByPos(sheetHost);
				break;

			case "showRoadDetailByNode":
				showRoadDetailByNode(sheetHost);
				break;

			case "showPersonWhereIs":
				showPersonWhereIs(sheetHost);
				break;

			case "showPointDetail":
				showPointDetail(sheetHost);
				break;

			case "showOnlinePointDetail":
				showOnlinePointDetail(sheetHost);
				break;

			case "showTaxiDetail":
				showTaxiDetail(sheetHost);
				break;

			case "showBusLineDetail":
				showBusLineDetail(sheetHost);
				break;

			case "showBusStationDetail":
				showBusStationDetail(sheetHost);
				break;

			case "showEventDetail":
				showEventDetail(sheetHost);
				break;

			case "showMeasure":
				showMeasure(sheetHost);
				break;

			case "showMessage":
				showMessage(sheetHost);
				break;

			case "showCameraDetail":
				showCameraDetail(sheetHost);
				break;

			case "showMetroLineDetail":
				showMetroLineDetail(sheetHost);
				break;

			case "showMetroStationDetail":
				showMetroStationDetail(sheetHost);
				break;
		}
	}

	// Looks up the nearest panorama and shows its preview if the street-view tag still points at the same position
	private class PanoTask extends AsyncTask<Void, Void, PanoResponse>
	{
		/**
		 * The address and path are joined and lower-cased in doInBackground.
		 */
		private String baseUrl = "http://Streetview.Tehran.ir/GisProxy_/PanoService/";
		private String servicePath = "GetPanoDataInLayers?prefetch=true&fillxml=false";
		/**
		 * Kept in WGS84 from showPanorama, so onPostExecute can compare them with the street-view
		 * layout's tag.
		 */
		private double longitude;
		private double latitude;
		private String requestJson;

		/**
		 * Builds the request JSON once, on the calling thread, as an object with "lng", "lat" and
		 * a "layers" array. If layers is null or a put fails, the exception is printed and
		 * requestJson stays null.
		 */
		public PanoTask(double lng, double lat, int[] layers)
		{
			super();
			longitude = lng;
			latitude = lat;
			try{
				JSONArray allLayers = new JSONArray();
				for(int layer : layers)
					allLayers.put(layer);

				JSONObject o = new JSONObject();
				o.put("lng", (longitude));
				o.put("lat", (latitude));
				o.put("layers", allLayers);

				requestJson = o.toString();}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected PanoResponse doInBackground(Void... voids) {
			// Any exception while building, sending or parsing the request returns null, which
			// onPostExecute treats as no panorama found.
			try
			{
				// The whole address, query string included, is lower-cased before use.
				String url = (baseUrl + servicePath).toLowerCase();
				u json = u.a("application/json; charset=utf-8");

				w client = new w();

				aa body = aa.a(json, requestJson);
				z request = new z.a_2()
						.a(url).a(body)
						.b();

				String response = client.a(request).a().f().g();
				// The reply text is handed whole to PanoResponse.parse; its data x and y are read
				// later as WGS84 longitude and latitude.
				return PanoResponse.parse(response);
			}
			catch (Exception e) {}
			return null;
		}

		@Override
		protected void onPostExecute(PanoResponse result)
		{
			super.onPostExecute(result);
			// Checked first because the task can finish after the fragment has left its activity;
			// no view is touched in that case.
			if (!isActivityReady()) return;
			if (result == null) return;
			// The requested point and the panorama's x,y are both projected into map coordinates
			// so distanceFromPoint measures in projection units. A panorama more than 15 units
			// away is ignored.
			final double distance = MapView.projection
					.fromWgs84(new MapPos(longitude, latitude))
					.distanceFromPoint(MapView.projection.fromWgs84(new MapPos(result.data.x, result.data.y)));
			if (distance > 15) return;
			// The preview address joins result.baseUrl with the provider path and the panorama's
			// cd value, with x, y and z all set to 0.
			String img_url = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d", result.baseUrl, result.data.cd, 0, 0, 0);
			// Drops stale results. showPanorama stores the requested WGS84 position on the layout
			// before starting the task, and hidePanorama clears it. If the user asks for point A
			// and then point B, A's late result finds B's coordinates (or null) and is discarded.
			// Exact double comparison works because both values come from the same MapPos.
			if(streetViewLayout.getTag()==null)
				return;
			if(!(streetViewLayout.getTag() instanceof MapPos))
				return;
			MapPos mapPos = (MapPos) streetViewLayout.getTag();
			if((mapPos.getX()!=longitude) || (mapPos.getY()!=latitude))
				return;

			if(!UrlUtils.isValid(img_url))
				return;

			// The layout is made visible only after every check passes; the image then loads into
			// streetViewImage.
			streetViewLayout.setVisibility(View.VISIBLE);
			ImageLoader.with(getActivity()).load(img_url).into(streetViewImage);
		}
	}

	/**
	 * Converts the map position to WGS84 and tags both views with it before starting the task,
	 * because onPostExecute and the layout's click handler read that tag. Running on the thread
	 * pool executor lets several lookups proceed at once instead of queuing behind each other.
	 */
	public void showPanorama(MapPos mapPos){
		mapPos = MapView.projection.toWgs84(mapPos);
		streetViewLayout.setTag(mapPos);
		streetViewImage.setTag(mapPos);
		new PanoTask(mapPos.getX(), mapPos.getY(), getLayerIds()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Clearing the tag as well as hiding the layout makes any lookup still in flight discard its
	 * result.
	 */
	public void hidePanorama(){
		streetViewLayout.setVisibility(View.GONE);
		streetViewLayout.setTag(null);
	}

	/**
	 * Wires the sheet and button listeners. It reads the view fields set by createView, so it must
	 * run after that method.
	 */
	@Override
	protected void onViewReady()
	{
		bottomSheet.setSlideListener(new BottomSheetLayout.OnSlideListener()
		{
			@Override
			public void onSlide(int state, int offset)
			{
				// Updates run only while the sheet is open and holds a MapBottomSheetFragment;
				// other inner fragments leave the helper row as it is.
				if (!FloatBottomSheetFragment.this.sheetClosed && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof MapBottomSheetFragment))
				{
					// State 0 hides the shadow under the helper row; any other state shows it.
					if (state != 0)
						helperShadowView.setVisibility(View.VISIBLE);
					else
						helperShadowView.setVisibility(View.GONE);

					// At peek index 0 the label offers details with an info icon; otherwise it
					// offers the map with a map icon. Index 2 of getCompoundDrawables is the
					// right-hand drawable just set. Calling mutate keeps the dark gray filter from
					// reaching other users of the same drawable resource.
					if (bottomSheet.getPeekActiveIndex() == 0)
					{
						helperText.setText("نمایش جزییات");
						helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
						helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
					}
					else
					{
						helperText.setText("نمایش نقشه");
						helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_map_white_24dp), null);
						helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
					}

					// In state 2 the more-action view fades with the offset. The integer
					// 100-offset is divided by 100f, so offset 25 gives alpha 0.75 and offset 100
					// gives 0.
					if(state == 2)
						moreActionView.setAlpha((100-offset) / 100f);
				}
			}
		});
		bottomSheet.setOnDismissSheetListener(new BottomSheetLayout.OnDismissSheetListener()
		{
			@Override
			public void onDismiss()
			{
				// Passing false lets closeSheet send the close intent unless the close came from
				// the back button.
				closeSheet(false);
			}
		});
		bottomSheet.setOnShowSheetListener(new BottomSheetLayout.OnShowSheetListener()
		{
			@Override
			public void onShow()
			{
				// Runs only when the activity is ready and the map fragment has a touch dispatcher
				// view. The sheet adopts that view once and keeps an already set one. sheetClosed
				// is reset even when the map part is skipped.
				if ((getMapFragment() != null) && (getMapFragment().getTouchDispatcherView() != null))
				{
					if (bottomSheet.getTouchDispatcherView() == null)
						bottomSheet.setTouchDispatcherView(getMapFragment().getTouchDispatcherView());
					getMapFragment().onSheetShown();
					getMapFragment().restoreMapState();
				}
				sheetClosed = false;
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the inner fragment's menu anchored on the button; for other inner types
				// the click does nothing.
				if ((bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof MapBottomSheetFragment))
					((MapBottomSheetFragment) bottomSheet.getInnerFragment()).showMenu(menuButton);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bottomSheet.close();
			}
		});

		helperText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles between the first two peeks. From index 0 it moves to index 1 only if
				// getPeekSheetSize() is above 0; from any other index it returns to 0.
				if (bottomSheet.getPeekActiveIndex() == 0)
				{
					if (bottomSheet.getPeekSheetSize() > 0)
						bottomSheet.setPeekActiveIndex(1);
				}
				else
					bottomSheet.setPeekActiveIndex(0);
			}
		});

		// The layout's tag is the WGS84 MapPos set by showPanorama. Its x and y go to
		// PanoramaActivity as "lng" and "lat", with request code 5050. A null tag throws inside
		// the try, and the exception is only printed.
		streetViewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					Intent intent = new Intent(getActivity(), PanoramaActivity.class);
					MapPos mp = (MapPos) v.getTag();
					intent.putExtra("lng", mp.getX());
					intent.putExtra("lat", mp.getY());
					startActivityForResult(intent,5050);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void loadArguments()
	{
		// Arguments pass through the same dispatchBundle used for later bundles, so the first
		// sheet opens the same way as any other.
		if (getArguments() != null)
			dispatchBundle(getArguments());
	}

	/**
	 * Reuses a visible RoadDetailFragment2 by passing it the new x,y through onMapMoved. Otherwise
	 * it builds a new draggable two-peek road sheet with this bundle as arguments and shows the
	 * helper row. This update-or-build shape repeats in the other show methods.
	 */
	private void showRoadDetailByPos(Bundle sheetHost)
	{
		try
		{
			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof RoadDetailFragment2) ) {
					((RoadDetailFragment2) bottomSheet.getInnerFragment()).onMapMoved(new MapPos(sheetHost.getDouble("x"), sheetHost.getDouble("y")));
					// Each in-place update in the show methods ends by clearing shouldRefreshMap
					// on MainActivity2.
					if (getActivity() != null && getActivity() instanceof MainActivity2)
						((MainActivity2) getActivity()).shouldRefreshMap = false;

			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, RoadDetailFragment2.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekRange(RoadDetailFragment2.FIRST_PEEK_SIZE, RoadDetailFragment2.SECOND_PEEK_SIZE).setArguments(sheetHost).build().show();
				// showHelper decides from getPeekSheetSize whether the helper row appears for the
				// sheet just shown.
				showHelper();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as showRoadDetailByPos, except the visible sheet gets showRoad with the position,
	 * "title", "type" and the float "zoom" from the bundle.
	 */
	private void showRoadDetailByNode(Bundle sheetHost)
	{
		try
		{
			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof RoadDetailFragment2) ) {
					((RoadDetailFragment2) bottomSheet.getInnerFragment()).showRoad(new MapPos(sheetHost.getDouble("x"), sheetHost.getDouble("y")),sheetHost.getString("title"),sheetHost.getString("type"),sheetHost.getFloat("zoom"));
					if (getActivity() != null && getActivity() instanceof MainActivity2)
						((MainActivity2) getActivity()).shouldRefreshMap = false;

			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, RoadDetailFragment2.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekRange(RoadDetailFragment2.FIRST_PEEK_SIZE, RoadDetailFragment2.SECOND_PEEK_SIZE).setArguments(sheetHost).build().show();
				showHelper();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always builds a new single-peek sheet, with no in-place reuse and no helper row.
	 */
	public void showPersonWhereIs(Bundle sheetHost)
	{
		try
		{
			new SheetFactory.Builder<>(getActivity(), bottomSheet, PersonWhereIsFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{PersonWhereIsFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads "point_id". If a PoiBottomSheetFragment is visible and the node from its
	 * openMetroTiming has that id, the sheet moves to its second peek; otherwise the id goes to
	 * the fragment's setPeekActiveIndex, and a null node also takes this path. With no such sheet
	 * visible, a PointDetailFragment2 sheet is built.
	 */
	public void showPointDetail(Bundle sheetHost)
	{
		try
		{
			int id = sheetHost.getInt("point_id");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof PoiBottomSheetFragment))
			{
				POINode p = ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).openMetroTiming();

				if(p!=null&&p.getId()==id) bottomSheet.setPeekActiveIndex(1);
				else ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).setPeekActiveIndex(id);

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2) getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, PointDetailFragment2.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekRange(PointDetailFragment2.FIRST_PEEK_SIZE, PointDetailFragment2.SECOND_PEEK_SIZE).setArguments(sheetHost).build().show();
				showHelper();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads "point_id" and compares it with the id of the node from the visible fragment's
	 * openMetroTiming. A match moves the sheet to peek 1; otherwise the id goes to
	 * setPeekActiveIndex. A null node throws, and the exception is printed.
	 */
	public void showOnlinePointDetail(Bundle sheetHost)
	{
		try
		{
			int id = sheetHost.getInt("point_id");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof OnlinePointDetailFragment))
			{
				if(((OnlinePointDetailFragment) bottomSheet.getInnerFragment()).openMetroTiming().getId()==id) bottomSheet.setPeekActiveIndex(1);
				else ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).setPeekActiveIndex(id);

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2) getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, OnlinePointDetailFragment.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekRange(OnlinePointDetailFragment.FIRST_PEEK_SIZE, OnlinePointDetailFragment.SECOND_PEEK_SIZE).setArguments(sheetHost).build().show();
				showHelper();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses "tid". When it equals openMetroPrice on the visible TaxiDetailFragment, the sheet moves
	 * to peek 1; a different id goes to its setPeekActiveIndex. New taxi sheets have a single peek
	 * and no helper row.
	 */
	public void showTaxiDetail(Bundle sheetHost)
	{
		try
		{
			int tid = sheetHost.getInt("tid");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof TaxiDetailFragment))
			{
				if(((TaxiDetailFragment) bottomSheet.getInnerFragment()).openMetroPrice()==tid) bottomSheet.setPeekActiveIndex(1);
				else ((TaxiDetailFragment) bottomSheet.getInnerFragment()).setPeekActiveIndex(tid);

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2) getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, TaxiDetailFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{TaxiDetailFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses "bid". A match with openMetroPrice moves to peek 1; otherwise loadLine gets the id and
	 * the bundle's x,y, so the open sheet switches lines without being rebuilt.
	 */
	public void showBusLineDetail(Bundle sheetHost)
	{
		try
		{
			int bid = sheetHost.getInt("bid");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof BusLineDetailFragment))
			{
				if(((BusLineDetailFragment) bottomSheet.getInnerFragment()).openMetroPrice()==bid) bottomSheet.setPeekActiveIndex(1);
				else ((BusLineDetailFragment) bottomSheet.getInnerFragment()).loadLine(bid,new MapPos(sheetHost.getDouble("x"), sheetHost.getDouble("y")));

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, BusLineDetailFragment.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekRange(BusLineDetailFragment.FIRST_PEEK_SIZE, BusLineDetailFragment.SECOND_PEEK_SIZE).setArguments(sheetHost).build().show();
				showHelper();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * "sid" is matched against openMetroPrice of the visible BusStationDetailFragment; a different
	 * id is passed to setStationId.
	 */
	public void showBusStationDetail(Bundle sheetHost)
	{
		try
		{
			int sid = sheetHost.getInt("sid");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof BusStationDetailFragment))
			{
				if(((BusStationDetailFragment) bottomSheet.getInnerFragment()).openMetroPrice()==sid) bottomSheet.setPeekActiveIndex(1);
				else ((BusStationDetailFragment) bottomSheet.getInnerFragment()).setStationId(sid);
				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, BusStationDetailFragment.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekRange(BusStationDetailFragment.FIRST_PEEK_SIZE, BusStationDetailFragment.SECOND_PEEK_SIZE).setArguments(sheetHost).build().show();
				showHelper();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Positions are compared with exact double equality. The same x,y re-shows the details; any
	 * other value passes "title", "description", "icon" and the position to showEvent. New event
	 * sheets have one peek and are built without setDraggable.
	 */
	public void showEventDetail(Bundle sheetHost)
	{
		try
		{
			MapPos pos = new MapPos(sheetHost.getDouble("x"), sheetHost.getDouble("y"));

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof EventDetailFragment))
			{
				MapPos pos_old = ((EventDetailFragment)bottomSheet.getInnerFragment()).getPosition();
				if(pos_old.getX() == pos.getX() && pos_old.getY() == pos.getY())
					((EventDetailFragment)bottomSheet.getInnerFragment()).showDetails();
				else
					((EventDetailFragment)bottomSheet.getInnerFragment()).showEvent(sheetHost.getString("title"),sheetHost.getString("description"),sheetHost.getInt("icon"), pos);

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, EventDetailFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{EventDetailFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Like showPersonWhereIs, this always builds a fresh single-peek sheet.
	 */
	public void showMeasure(Bundle sheetHost)
	{
		try
		{
			new SheetFactory.Builder<>(getActivity(), bottomSheet, MeasureFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{MeasureFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A visible MessageFragment just gets the new "message" text; otherwise a single-peek message
	 * sheet is built.
	 */
	public void showMessage(Bundle sheetHost)
	{
		try
		{
			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof MessageFragment) )
			{
				((MessageFragment) bottomSheet.getInnerFragment()).setMessage(sheetHost.getString("message"));
				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, MessageFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{MessageFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A visible CameraDetailFragment with the same "cam_id" re-shows its details. A different id
	 * is loaded through showCamera with the bundle's "title" and x,y.
	 */
	public void showCameraDetail(Bundle sheetHost)
	{
		try
		{
			int cam_id = sheetHost.getInt("cam_id");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof CameraDetailFragment))
			{
				if(((CameraDetailFragment)bottomSheet.getInnerFragment()).getCameraId()==cam_id) ((CameraDetailFragment) bottomSheet.getInnerFragment()).showDetails();
				else ((CameraDetailFragment) bottomSheet.getInnerFragment()).showCamera(cam_id,sheetHost.getString("title"),new MapPos(sheetHost.getDouble("x"), sheetHost.getDouble("y")));
				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, CameraDetailFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{CameraDetailFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A "lineNumber" equal to the visible fragment's getLineNumber moves the sheet to peek 1;
	 * otherwise loadLine reloads the open sheet. Exceptions here are dropped without being
	 * printed.
	 */
	public void showMetroLineDetail(Bundle sheetHost)
	{
		try
		{
			int id = sheetHost.getInt("lineNumber");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof MetroLineDetailFragment))
			{
				if(((MetroLineDetailFragment)bottomSheet.getInnerFragment()).getLineNumber() == id) bottomSheet.setPeekActiveIndex(1);
				else ((MetroLineDetailFragment) bottomSheet.getInnerFragment()).loadLine(id);

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
			{
				new SheetFactory.Builder<>(getActivity(), bottomSheet, MetroLineDetailFragment.class).setExpandable(true).setAnimated(false).setDraggable(true).setPeekSizes(new float[]{MetroLineDetailFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
			}
		}
		catch (Exception e) {}
	}

	/**
	 * "stationId" is matched against openMetroPrice, and a different id goes to reloadStation.
	 * With no such sheet visible, a single-peek station sheet is built. Exceptions are dropped
	 * silently.
	 */
	public void showMetroStationDetail(Bundle sheetHost)
	{
		try
		{
			int sid = sheetHost.getInt("stationId");

			if ((bottomSheet.isSheetVisible()) && (bottomSheet.getInnerFragment() != null) && (bottomSheet.getInnerFragment() instanceof MetroStationDetailFragment))
			{
				if(((MetroStationDetailFragment)bottomSheet.getInnerFragment()).openMetroPrice() == sid)
					bottomSheet.setPeekActiveIndex(1);
				else ((MetroStationDetailFragment) bottomSheet.getInnerFragment()).reloadStation(sid);

				if (getActivity() != null && getActivity() instanceof MainActivity2)
					((MainActivity2)getActivity()).shouldRefreshMap = false;
			}
			else
				new SheetFactory.Builder<>(getActivity(), bottomSheet, MetroStationDetailFragment.class).setExpandable(true).setAnimated(false).setPeekSizes(new float[]{MetroStationDetailFragment.PEEK_SIZE}).setArguments(sheetHost).build().show();
		}
		catch (Exception e) {}
	}

	/**
	 * Nothing is set up here; listeners are attached in onViewReady.
	 */
	@Override
	protected void setupViews()
	{
	}

	/**
	 * Inflates without a parent and caches every view the other methods use; until this runs,
	 * those fields are null.
	 */
	@Override
	protected View createView(LayoutInflater inflater)
	{
		View sheetHost = inflater.inflate(R.layout.float_bottom_sheet_fragment, null);
		bottomSheet = (BottomSheetLayout) sheetHost.findViewById(R.id.bslMain);
		helperView = sheetHost.findViewById(R.id.vBSLHelper);
		helperShadowView = sheetHost.findViewById(R.id.vBSLHelperShadow);
		helperText = (TextView) sheetHost.findViewById(R.id.tvHelper);
		actionText = (TextView) sheetHost.findViewById(R.id.tvAction);
		moreActionView = sheetHost.findViewById(R.id.vMoreAction);
		menuButton = (ImageButton) sheetHost.findViewById(R.id.ibMenu);
		closeButton = (ImageButton) sheetHost.findViewById(R.id.ibClose);
		centerScreenImage = (ImageView) sheetHost.findViewById(R.id.ivCenterScreen);
		streetViewLayout = (RelativeLayout) sheetHost.findViewById(R.id.rlStreetView);
		streetViewImage = (ImageView) sheetHost.findViewById(R.id.ivStreetView);
		return sheetHost;
	}

	/**
	 * Returns null unless isActivityReady holds; each caller shown checks for null before using
	 * the map fragment.
	 */
	private FloatMapFragment getMapFragment()
	{
		return isActivityReady() ? ((MainActivity2) getActivity()).getFloatMapFragment() : null;
	}

	public void showCenterScreen()
	{
		centerScreenImage.setVisibility(View.VISIBLE);
	}

	public void hideCenterScreen()
	{
		centerScreenImage.setVisibility(View.GONE);
	}

	public void showMenu2()
	{
		menuButton.setVisibility(View.VISIBLE);
	}

	public void hideMenu()
	{
		menuButton.setVisibility(View.GONE);
	}

	/**
	 * One peek or none hides the helper row. More than one shows it, reset to the details label
	 * and info icon that onSlide uses at peek index 0. The else-if condition is always true when
	 * it is reached.
	 */
	public void showHelper()
	{
		if (bottomSheet.getPeekSheetSize() <= 1)
		{
			helperView.setVisibility(View.GONE);
		}
		else if (bottomSheet.getPeekSheetSize() > 1)
		{
			helperView.setVisibility(View.VISIBLE);
			helperText.setText("نمایش جزییات");
			helperText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
			helperText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
		}
	}

	public BottomSheetLayout getBottomSheet()
	{
		return bottomSheet;
	}

	/**
	 * The first argument is the label text, s is the drawable resource for the right side, and
	 * drawableRes is the action. A click posts the action through a new Handler on the clicking
	 * thread's looper, so it runs after the click returns; a null action makes the click do
	 * nothing. Each call replaces the previous click listener.
	 */
	public void showMoreAction(String drawable, int s, final Runnable drawableRes)
	{
		actionText.setVisibility(View.VISIBLE);
		actionText.setText(drawable);
		actionText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(s), null);
		actionText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (drawableRes != null)
					new Handler().post(drawableRes);
			}
		});
	}

	/**
	 * Returns false for each action it handles; other actions go to FloatFragment's
	 * dispatchIntent, whose result is returned. A null action throws NullPointerException in the
	 * String switch. The runnable is used only by MORE_ACTION.
	 */
	@Override
	public boolean dispatchIntent(Intent intent, Runnable runnable)
	{
		switch (intent.getAction())
		{
			case "CLOSE_BOTTOM_SHEET":
				closeSheet(false);
				break;

			case "SET_PEEK_ACTIVE_INDEX":
				bottomSheet.setPeekActiveIndex(intent.getExtras().getInt("index"));
				break;

			case "ADD_PEEK_INDEX":
				// The int "peek" extra is widened to float for addPeekHeight.
				bottomSheet.addPeekHeight((float) intent.getExtras().getInt("peek"));
				break;

			case "HEADER_CLICK_HANDLER":
				// A header click opens the second peek when there are at least two peeks.
				// Otherwise it collapses an expanded sheet, and it does nothing if neither holds.
				if (bottomSheet.getPeekSheetSize() > 1)
					bottomSheet.setPeekActiveIndex(1);
				else if (bottomSheet.isExpanded())
					bottomSheet.collapse();
				break;

			case "RELOAD_SECOND_SIZE":
				// Replaces the size at peek index 1 with the "peek" extra.
				bottomSheet.setPeekSize(1, intent.getExtras().getInt("peek"));
				break;

			case "HIDE_MENU":
				hideMenu();
				break;

			case "SHOW_MENU":
				showMenu2();
				break;

			case "MORE_ACTION":
				showMoreAction(intent.getExtras().getString("title"), intent.getExtras().getInt("resId"), runnable);
				break;

			case "LOCK":
				bottomSheet.lock();
				break;

			case "UNLOCK":
				bottomSheet.unlock();
				break;

			case "SHOW_CENTER_SCREEN":
				showCenterScreen();
				break;

			case "ACTIVE_INNER_CLOSE":
				bottomSheet.setInnerCloser(true);
				break;

			case "SHOW_HELPER":
				showHelper();
				break;

			case "CAN_EXPAND":
				bottomSheet.setCanExpand(true);
				break;

			case "CAN_NOT_EXPAND":
				bottomSheet.setCanExpand(false);
				break;

			case "SHOW_PANORAMA":
				// The extras carry map coordinates; showPanorama converts them to WGS84 itself.
				showPanorama(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")));
				break;

			case "HIDE_PANORAMA":
				hidePanorama();
				break;

			default:
				return super.dispatchIntent(intent, runnable);
		}
		return false;
	}

	/**
	 * From a raised peek (index above 0), a back key is passed to the sheet's onKeyPreIme and
	 * false is returned. At index 0, the first call sets closedByBack, closes with false and
	 * returns true. Because closedByBack stays set, later calls only return true.
	 */
	@Override
	public boolean allowsBackNavigation()
	{
		if (bottomSheet.getPeekActiveIndex() > 0)
		{
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
			bottomSheet.onKeyPreIme(KeyEvent.KEYCODE_BACK, keyEvent);
			return false;
		}
		else if (!closedByBack)
		{
			closedByBack = true;
			closeSheet(false);
			return true;
		}

		return true;
	}

	/**
	 * Map state is cleared, in the order shown, only when the back stack holds fewer than two
	 * entries and the map fragment is reachable. The preview and center image are then hidden, and
	 * sheetClosed stops onSlide updates. With fc false and no back-press close, a
	 * CLOSE_BOTTOM_SHEET intent is sent to this fragment class through MainActivity2.
	 */
	private void closeSheet(boolean fc)
	{
		if ((getActivity().getSupportFragmentManager().getBackStackEntryCount() < 2) && (getMapFragment() != null))
		{
			getMapFragment().clearSelection();
			getMapFragment().resetRoute();
			getMapFragment().hideTraffic();
			getMapFragment().hideOverlays();
			getMapFragment().clearMarkers();
			getMapFragment().removeHighlight();
		}

		hidePanorama();
		hideCenterScreen();
		sheetClosed = true;

		if ((!fc) && (!closedByBack))
		{
			((MainActivity2) getActivity()).sendToFragment(FloatBottomSheetFragment.class.getName(), new Intent("CLOSE_BOTTOM_SHEET"));
		}

		// shouldRefreshMap is cleared on every close that reaches this point.
		if (getActivity() != null)
			((MainActivity2)getActivity()).shouldRefreshMap = false;
	}

	/**
	 * Runs FloatFragment's t first, then closeSheet(true), which does the cleanup without sending
	 * the close intent.
	 */
	@Override
	public void t()
	{
		super.t();
		closeSheet(true);
	}
}
