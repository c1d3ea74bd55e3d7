/*
 * Shows a player's last known location. It reads the "title" and "playerId" arguments to fill the
 * header and avatar, then looks up the cached whereIs JSON for that id. On a hit, the WGS84
 * lng/lat is projected into map coordinates, and a routing button to that point is added. After a
 * one-second delay, the camera flies to the point, which is marked with a pin and an accuracy
 * circle. A missing entry or a malformed object closes the sheet.
 */
package app.bus;

import android.os.Handler;

import com.carto.core.MapPos;

import app.core.WhereIsCache;
import app.map.AvatarHelper;
import app.map.ui.PoiDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class PlayerLocationSheet extends PoiDetailFragment {
    public MapPos playerPosition;

    @Override
    public void initScrollState() {
        super.initScrollState();

        hideLoading();
        String driverName = getArguments().getString("title");
        int driverId = getArguments().getInt("playerId");

        setHeaderTextWithColor(driverName, R.color.theme_color, R.color.white);
        AvatarHelper.loadAvatar(getActivity(), getIconView(), driverId, R.drawable.ic_avatar);

        // load wherIs data
        try {
            JSONObject whereIsObject = WhereIsCache.getInstance(getActivity()).getWhereIs(driverId);
            if (whereIsObject != null) {
                double lng = whereIsObject.getDouble("lng");
                double lat = whereIsObject.getDouble("lat");
                // MapPos takes longitude as x and latitude as y, and the projection converts them
                // into the map view's coordinate system.
                playerPosition = MapView.PROJECTION.fromWgs84(new MapPos(lng, lat));
                int accuracy = whereIsObject.getInt("accuracy");

                // The delayed work checks attachment again because the sheet may have been
                // detached during that second.
                new Handler().postDelayed(() -> {
                    if (isAttachedToMainActivity()) {
                        flyToPositionWithOffset(playerPosition, 56, 17.5f, true);

                        getFloatMapFragment().showPin(playerPosition);
                        getFloatMapFragment().showAccuracyCircle(playerPosition, accuracy);

                        unlockMap();
                    }
                }, 1000);


                // The button reads playerPosition when it is clicked, so routing targets the
                // projected map position.
                addActionButton("مسیریابی", R.drawable.ic_directions_white_24dp, () -> {
                    ((MainActivity2) getActivity())
                            .showRouting(null, null,
                                    playerPosition, getHeaderText(), false, true, true);
                });

            } else {
                closeBottomSheet();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeBottomSheet();
        }


    }
}
