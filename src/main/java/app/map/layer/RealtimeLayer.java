/*
 * Loads the points of one or more dynamic sublayers and shows them as clickable markers. A
 * background thread reads the cached dynamic-layer menu JSON and selects sublayers, either all of
 * a category or those matching a sublayer id. It then requests each sublayer's points over
 * Retrofit. Each response is handled on a new thread that decodes the sublayer icon and builds one
 * marker per point from its WKT geometry. Every marker gets an id from a static counter, and point
 * metadata is stored under that id in a static map. onElementClick uses the id to open the detail
 * view on the UI thread.
 */
package app.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import app.map.overlay.ElementClickListener;
import app.map.overlay.PointMarkerSource;
import org.zenvevex.map.utils.DrawableConverter;
import app.location.CacheScope;
import app.map.PrefsStore;
import app.map.ViewUtils;
import app.data.ServiceFactory;
import app.maptiles.LayerHelper;
import app.map2.DetailItem;
import app.map2.DynamicLayer;
import app.base.common.model.layer.LayersResponse;
import app.base.common.model.layer.DynamicSubLayer;
import app.map2.LayerPoints;
import app.mobile.client.model.layers.LayerPointsResponse;
import app.map2.MapPoint;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class RealtimeLayer extends PointMarkerSource implements ElementClickListener {

    public final Context context;
    public int layerId;
    public boolean byCategory;
    /**
     * This counter is shared by all instances and only grows, so element ids stay unique across
     * layers. It is incremented under the class lock in addElement.
     */
    public static int nextElementId = 1;
    // Metadata of the added points, keyed by element id
    public static SparseArray<List<DetailItem>> metadataByElement = new SparseArray<>();

    public RealtimeLayer(Context context, int layerId, boolean byCategory) {
        super(MapView.PROJECTION);
        this.context = context;
        this.layerId = layerId;
        this.byCategory = byCategory;
        // Loading runs on its own thread, so the constructor returns before any marker exists.
        loadLayers();
    }

    public final void loadLayers() {
        new Thread(() -> {
            try {
                PrefsStore ps = PrefsStore.getInstance(context);
                // If nothing is cached, Gson parses the null string to a null response. The next
                // call then throws, the catch logs it, and no points load.
                String json = ps.getString(CacheScope.General, "MENU_DYNAMIC_LAYERS", null);
                LayersResponse response = new GsonBuilder().create().fromJson(json, LayersResponse.class);
                List<DynamicLayer> dynamic_layers = response.getData().getDynamic_layers();
                DynamicLayer dynamicLayer = null;
                List<DynamicSubLayer> layers = new ArrayList<>();
                for (DynamicLayer dl : dynamic_layers) {
                    // In category mode the whole sublayer list of the first matching category is
                    // taken. Otherwise every dynamic layer is scanned, and a sublayer whose id
                    // matches is collected from each, so the same id under two categories loads
                    // twice.
                    if (byCategory) {
                        if (dl.getCategoryId() == layerId) {
                            layers = dl.getLayers();
                            dynamicLayer = dl;
                            break;
                        }
                    } else if (dl.getLayers() != null) {
                        for (DynamicSubLayer li : dl.getLayers()) {
                            if (li.getId() == layerId) {
                                layers.add(li);
                                dynamicLayer = dl;
                                break;
                            }
                        }
                    }
                }
                if (dynamicLayer != null) {
                    // layers can be null here when a matched category has no sublayer list.
                    if (layers != null) {
                        for (DynamicSubLayer layer : layers) {
                            loadPoints(layer);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    public final void loadPoints(DynamicSubLayer li) {
        // Each sublayer sends its own asynchronous request, and the responses may arrive in any
        // order.
        ServiceFactory.getSecureService().getLayerPoints(li.getId())
                .enqueue(new Callback<LayerPointsResponse>() {
                    @Override
                    public void onResponse(Call<LayerPointsResponse> call, Response<LayerPointsResponse> response) {
                        // Proceeds only for a body with data, a layer and a non-empty point list.
                        // The nested checks below repeat the same conditions.
                        if (response.body() != null && response.body().getData() != null && response.body().getData().getLayer() != null && response.body().getData().getPoints() != null && response.body().getData().getPoints().size() != 0) {
                            LayerPoints layerPoints = response.body().getData();
                            if (layerPoints != null) {
                                if (layerPoints.getLayer() != null) {
                                    if (layerPoints.getPoints() != null) {
                                        if (layerPoints.getPoints().size() != 0) {
                                            // Retrofit delivers this callback on the Android main
                                            // thread, so icon decoding and marker creation move to
                                            // a new thread.
                                            new Thread(() -> {
                                                Bitmap bitmap;
                                                try {
                                                    // Any failure while decoding the icon, including
                                                    // errors that are not exceptions, falls back to the
                                                    // "empty" layer drawable.
                                                    bitmap = ViewUtils.decodeBitmap(li.getIcon());
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                    bitmap = DrawableConverter.toBitmap(LayerHelper.getLayerDrawable(context, "empty"));
                                                }
                                                // One style is built per sublayer and shared by all
                                                // of its points.
                                                addElements(layerPoints.getPoints(), createStyle(bitmap), li.getIcon(), layerPoints.getLayer().getTitle());
                                            }).start();

                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LayerPointsResponse> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }


    /**
     * Each point is added separately, and its failure is logged and skipped, so one bad geometry
     * does not stop the rest.
     */
    public final void addElements(List<MapPoint> points, MarkerStyle markerStyle, String icon, String layerTitle) {
        if (points != null && points.size() != 0) {
            for (MapPoint point : points) {
                try {
                    addElement(point, markerStyle, icon, layerTitle);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public final MarkerStyle createStyle(Bitmap bitmap) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        // Fixed marker size of 15 for every realtime point, whatever the icon bitmap's size.
        markerStyleBuilder.setSize(15f);
        return markerStyleBuilder.buildStyle();
    }

    public final void addElement(MapPoint point, MarkerStyle markerStyle, String icon, String layerTitle) throws ParseException {
        // Geometry of any WKT type is reduced to its centroid. For example, LINESTRING(0 0, 2 0)
        // becomes (1, 0). A ParseException propagates to addElements.
        Point pt = new WKTReader().read(point.getGeometry()).getCentroid();
        MapPos mapPos = new MapPos(pt.getX(), pt.getY());
        // The centroid is taken as WGS84 x/y and projected into the map view's projection.
        VectorElement marker = new Marker(MapView.PROJECTION.fromWgs84(mapPos), markerStyle);
        // This tag is what onElementClick checks to recognise markers from this class.
        marker.setMetaDataElement("__class_name", new Variant("ONLINE_REALTIME_LAYER"));
        final int elementId;
        // The lock is on the class because the counter is static and addElement runs on several
        // loader threads at once.
        synchronized (RealtimeLayer.class) {
            elementId = nextElementId++;
        }
        marker.setMetaDataElement("id", new Variant(String.valueOf(elementId)));
        marker.setMetaDataElement("icon", new Variant(icon));
        if (point.getMetadata() != null && point.getMetadata().size() != 0) {
            // The point's metadata is copied into a new list and a layer_name entry with the layer
            // title is appended. The point's own list is left untouched.
            List<DetailItem> details = new ArrayList<>(point.getMetadata());
            details.add(new DetailItem("layer_name", "لایه", layerTitle));
            synchronized (metadataByElement) {
                metadataByElement.put(elementId, details);
            }
        }
        add(marker);
    }

    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        try {
            // The element must carry both a class-name and an id string. The inner check then
            // requires the class name to be ONLINE_REALTIME_LAYER.
            if (vectorElement.getMetaDataElement("__class_name") != null && vectorElement.getMetaDataElement("__class_name").getString() != null && vectorElement.getMetaDataElement("id") != null && vectorElement.getMetaDataElement("id").getString() != null) {
                if (vectorElement.getMetaDataElement("__class_name") != null && vectorElement.getMetaDataElement("__class_name").getString() != null && "ONLINE_REALTIME_LAYER".equals(vectorElement.getMetaDataElement("__class_name").getString())) {
                    // The id parsed here is the counter value written in addElement. The context
                    // must be a MainActivity2, or the cast throws and the catch returns false.
                    final int id = Integer.parseInt(vectorElement.getMetaData().get("id").getString());
                    ((MainActivity2) context).runOnUiThread(() -> ((MainActivity2) context).showOnlineRealtimePointDetail(id, vectorElement.getMetaData().get("icon").getString(), vectorElement.getGeometry().getCenterPos()));
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Reached for other elements or on any error, meaning the click was not handled here.
        return false;
    }

}
