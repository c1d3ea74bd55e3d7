/*
 * Turns layer show and hide requests into map layers registered in one shared LayerManager.
 * updateLayer picks a builder by the request's geometry type, and named custom layers are built in
 * addTypedLayer. Each builder registers its layer under a name, so later requests can find, reshow
 * or remove it. One static instance is shared, and getInstance points it at the latest activity.
 */
package app.map.layer;

import android.graphics.Color;
import android.widget.Toast;

import app.core.AppUtils;
import app.core.TrafficSettings;
import app.data.ServiceFactory;
import app.maptiles.LayerHelper;
import app.map.overlay.DbMarkerItem;
import map.place.GeoLayerRequest;
import app.profile.UserProfile;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.tools.GeoType;

public class LayerController {

    /**
     * Shared instance; stays null until getInstance gets a non-null activity, and resetInstance
     * clears it.
     */
    public static LayerController instance;
    public final LayerManager layerManager;
    /**
     * Set from the user's profile level on each getInstance call and passed as the minimum zoom of
     * point layers.
     */
    public int zoomLevel;
    public MainActivity2 activity;

    public LayerController(MainActivity2 activity) {
        this.activity = activity;
        layerManager = new LayerManager(activity, activity.getMapView());
    }


    /**
     * With a null activity this only returns the current instance, which is null before the first
     * successful call. With an activity it creates the instance on first use; after that it keeps
     * the existing LayerManager and refreshes only the activity and zoomLevel.
     */
    public static LayerController getInstance(MainActivity2 activity) {
        if (instance == null && activity != null) {
            instance = new LayerController(activity);
        }
        if (instance != null && activity != null) {
            instance.activity = activity;
            instance.zoomLevel = UserProfile.getInstance(activity).getUserLevel();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * Returns true when the request was handled and false when any exception was thrown, which is
     * printed. Synchronized so that concurrent requests do not interleave their checks and adds on
     * the manager.
     */
    public synchronized boolean updateLayer(GeoLayerRequest request, boolean show) {
        try {
            // Realtime layers are stored under the name plus "_" plus the id, so the old one is
            // always dropped first and a show request builds a fresh one. For example, name
            // "__online_realtime" with id 7 removes "__online_realtime_7".
            if (request.getName().equals("__online_realtime") || request.getName().equals("__online_realtime_merged")) {
                layerManager.removeLayer(request.getName() + "_" + request.getId(), false);
            }
            if (show) {
                if (!layerManager.hasLayer(request.getName())) {
                    if (request.getType() == GeoType.Point) {
                        addPointLayer(request.getName(), zoomLevel);
                    } else if (request.getType() == GeoType.Polygon) {
                        addPolygonLayer(request.getName());
                    } else if (request.getType() == GeoType.Online) {
                        addOnlineLayer(request);
                    } else if (request.getType() == GeoType.Custom) {
                        addTypedLayer(request);
                    }
                } else {
                    // The name is already registered, so addLayer ignores the null layer and only
                    // makes the existing one visible.
                    layerManager.addLayer(null, request.getName(), false);
                }
            } else {
                // Hiding the personal layer also removes the favorites layer that addTypedLayer
                // created alongside it.
                switch (request.getName()) {
                    case "__personal":
                        layerManager.removeLayer("__favorite", false);
                        break;
                }
                layerManager.removeLayer(request.getName(), false);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Names not listed here add nothing. Every layer is registered with a false default flag, so a
     * later removeLayer without forcing detaches it fully.
     */
    public final void addTypedLayer(GeoLayerRequest request) {

        switch (request.getName()) {
            case "__event":
                EventLayerGroup groupLayer = new EventLayerGroup(activity);
                layerManager.addLayer(groupLayer, request.getName(), false);
                break;
            case "__culture_events":
                CultureEventLayer eventLayer2 = new CultureEventLayer(activity);
                layerManager.addVectorLayer(eventLayer2, request.getName(), false);
                break;
            case "__camera":
                CameraLayer cameraLayer = new CameraLayer(activity);
                layerManager.addVectorLayer(cameraLayer, request.getName(), false);
                break;
            case "__personal":
                PersonalLayer personalLayer = new PersonalLayer(activity, request.getId());
                layerManager.addVectorLayer(personalLayer, request.getName(), false);

                FavoriteLayer favoriteLayer = new FavoriteLayer(activity);
                layerManager.addVectorLayer(favoriteLayer, "__favorite", false);

                break;
            case "__favorite":
                FavoriteLayer favorite = new FavoriteLayer(activity);
                layerManager.addVectorLayer(favorite, "__favorite", false);
                break;
            case "__pligrim":
                PligrimLayer pligrim = new PligrimLayer(activity, request, "PLIGRIM_LINE", "PLIGRIM_STATIONS", "LINENUMBER", "mookeb.png");
                layerManager.addVectorLayer(pligrim, request.getName(), false);
                break;
            case "__metro":
                MetroLayer metro = new MetroLayer(activity, request.getId());
                layerManager.addVectorLayer(metro, request.getName(), false);
                break;
            case "__online_realtime":
            case "__online_realtime_merged":
                // Needs both a connection and a successful ping; otherwise a short toast is shown
                // on the UI thread and no layer is added.
                if (AppUtils.isNetworkConnected(activity) && AppUtils.isPingOnline(activity)) {
                    RealtimeLayer realtimeLayer = new RealtimeLayer(activity, request.getId(), request.getName().contains("merged"));
                    layerManager.addVectorLayer(realtimeLayer, request.getName() + "_" + request.getId(), false);
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "خطا در اتصال به اینترنت !", Toast.LENGTH_SHORT).show());
                }
                break;
            case "__traffic":
                // The refresh time is read in minutes and converted to milliseconds, e.g. 5
                // becomes 5 * 60 * 1000 = 300000.
                TrafficLayer trafficLayer = new TrafficLayer(activity, TrafficSettings.getRefreshTime(activity) * 60 * 1000, activity.getMapView(), MapView.PROJECTION);
                trafficLayer.setVisible(true);
                // Forced removal disposes and detaches any existing traffic layer, so the new one
                // replaces it instead of the old one just being reshown.
                layerManager.removeLayer(request.getName(), true);
                layerManager.addLayer(trafficLayer, request.getName(), false);
                break;
        }
    }

    /**
     * A null name is registered and queried as the empty string.
     */
    public final void addPolygonLayer(String layerName) {
        if (layerName == null) {
            layerName = "";
        }
        SpatialPolygonLayer spatialPolygonLayer = new SpatialPolygonLayer(activity, layerName) {
            @Override
            public int getColor() {
                // Opaque orange (0xFFFF7000) for the traffic_zone table and blue for any other
                // table.
                return this.table.equals("traffic_zone") ? 0xFFFF7000 : Color.BLUE;
            }
        };

        layerManager.addVectorLayer(spatialPolygonLayer, layerName, false);
    }

    public final void addPointLayer(String layerName, int minZoom) {
        if (layerName == null) {
            layerName = "";
        }
        DbMarkerLayer spatialMarkerLayer = new DbMarkerLayer(activity, layerName,
                LayerHelper.getLayerDrawable(activity, layerName), ServiceFactory.getConnection(activity), minZoom) {

            // Every tapped item is accepted and handed to the floating map fragment, which shows
            // its marker event.
            @Override
            public boolean acceptItem(final DbMarkerItem item) {
                ((MainActivity2) context).getFloatMapFragment().showMarkerEvent(item);
                return true;
            }

        };

        layerManager.addVectorLayer(spatialMarkerLayer, layerName, false);
    }

    public final void addOnlineLayer(GeoLayerRequest request) {
        ServerMarkerLayer layer = new ServerMarkerLayer(activity, request.getId(), request.getName());
        layerManager.addVectorLayer(layer, request.getName(), false);
    }

}
