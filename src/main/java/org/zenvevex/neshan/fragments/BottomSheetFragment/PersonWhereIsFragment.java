/*
 * Shows where a person was last located. The sheet gets a title and a playerId, and the person's
 * avatar is loaded into the icon. The stored JSON location for that player is projected into map
 * coordinates. One second later, if the sheet is still active, the map focuses there with a marker
 * and an accuracy circle, and a routing action to that point is offered. A missing location or
 * malformed JSON closes the sheet instead.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.handler.PersonLocationStore;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.AvatarLoader;
import com.carto.core.MapPos;

public class PersonWhereIsFragment extends MapBottomSheetFragment {

    /**
     * Map-projected position set before the delayed runnable and the routing action read it; it
     * stays null when no location is stored.
     */
    MapPos position;

    @Override
    protected void setupViews() {
        super.setupViews();
        // Loading is hidden at once because the location comes from the local store.
        hideLoading();

        String title = h().getString("title");
        int playerId = h().getInt("playerId");

        setHeader1(title , R.color.theme_color, R.color.white);
        AvatarLoader.loadAvatar(j(), getIconView(), playerId, R.drawable.ic_avatar);

        try {
            JSONObject myLocation = PersonLocationStore.getInstance(j()).getLocation(playerId);
            if(myLocation != null){
                double lng = myLocation.getDouble("lng");
                double lat = myLocation.getDouble("lat");
                // MapPos takes longitude as x and latitude as y; fromWgs84 converts those degrees
                // into the map's projection.
                position = MapView.projection.fromWgs84(new MapPos(lng, lat));
                // A missing "accuracy" key, like a missing "lng" or "lat", throws JSONException,
                // which closes the sheet.
                final int locationAccuracy = myLocation.getInt("accuracy");
                // The Handler posts to the current thread's looper. The isSheetActive check skips
                // the map update if the sheet went away during the 1000 ms delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isSheetActive()) {
                            focusPositionAboveSheet(position, 56, 17.5F, true);
                            getFloatMapFragment().showMarker(position);
                            getFloatMapFragment().showAccuracyCircle(position , locationAccuracy);
                            unlockMap();
                        }
                    }
                }, 1000);

                // Routing passes this position and the header text shown at tap time.
                setActionButton("مسیریابی" , R.drawable.ic_directions_white_24dp, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity2)j()).startRouting(null,null,position,
                                getHeader1Text(),false,true);
                    }
                });
            }else{
                closeBottomSheet();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeBottomSheet();
        }
    }
}
