/*
 * Applies the action behind a right-menu item to the map, dispatching on the item's type.
 * Depending on the type it switches base maps, shows or hides map layers by tag, toggles style
 * parameters on styled tile layers, adds geo layers through LayerController, draws metro lines
 * read from a spatial database, or fetches a georeferenced image overlay over HTTP. handleItem
 * sets an item's state from a selection, while toggleItem re-applies an item by deactivating it
 * and then activating it. The isFromMapClick field is shared state: each entry point writes it
 * before dispatch, and applyLayer and the action cases read it to decide whether to show a toast
 * or move the camera. Layers are registered in LayerManager under item keys or the fixed key
 * __metro__, which is how deactivation finds them again.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.ScreenPos;
import com.carto.core.ScreenPosVector;
import com.carto.datasources.BitmapOverlayRasterTileDataSource;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.VectorElement;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.map.PrefsStore;
import app.map.StringUtils;
import app.map.MapLayers;
import app.map.layer.LayerController;
import app.map.layer.LayerManager;
import app.map.layer.MapBaseLayer;
import app.location.CacheScope;
import app.network.HttpClient;
import app.data.ServiceFactory;
import app.maptiles.StyledTileLayer;
import map.place.GeoLayerRequest;
import app.map2.TileSet;
import transit.overlay.MetroLine;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.model.core.MapItemStyle;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class RightMenuActionHandler {

    /**
     * Activity that supplies the map view, the current layer item, the drawer fragment and the
     * application used for style lookup.
     */
    public MainActivity2 activity;
    public MapView mapView;
    /**
     * Written by handleItem and toggleItem before they dispatch, and read by applyLayer and the
     * action cases, so it reflects only the most recent entry-point call.
     */
    public boolean isFromMapClick;

    /**
     * Caches the activity's map view once; loadImageOverlay and the action cases call
     * activity.getMapView() afresh instead of using this field.
     */
    public RightMenuActionHandler(MainActivity2 myMapActivity) {
        this.activity = myMapActivity;
        this.mapView = activity.getMapView();
    }

    /**
     * Shows the base layer named by the item's tag, or passes null on deactivation; it reports
     * success unconditionally.
     */
    public final boolean applyBaseMap(RightMenuItem item, boolean activated) {
        if (activated)
            MapLayers.showLayerByName(activity, mapView, item.tag);
        else
            MapLayers.showLayerByName(activity, mapView, null);
        return true;
    }

    /**
     * Activation only queues an asynchronous JSON request and returns true at that point, so true
     * does not mean the image loaded; false comes only when starting the request throws.
     * Deactivation removes the layer registered under the item's key.
     */
    public final boolean loadImageOverlay(RightMenuItem item, boolean activated) {
        if (activated) {
            try {
                HttpClient.requestJson(item.url, null,
                        data -> {
                            // The overlay is built only if the stored boolean for this item's
                            // name-derived key is true when the response arrives; it defaults to
                            // false when nothing is stored.
                            if (PrefsStore.getInstance(activity).getBoolean(CacheScope.RightMenu5, StringUtils.toKey(item.name), false)) {
                                try {
                                    TileSet tileSet = TileSet.parseJson(data);
                                    // The tile set carries the image as Base64 text, which is
                                    // decoded to bytes and then to an Android bitmap.
                                    byte[] imageData = Base64.decode(tileSet.image, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                    MapPosVector geoPositions = new MapPosVector();
                                    ScreenPosVector uvPositions = new ScreenPosVector();
                                    // Each georeference pairs a map position (longitude, latitude)
                                    // with a pixel position in the image, so entry i of both
                                    // vectors describes the same control point and the vectors
                                    // must stay index-aligned.
                                    for (TileSet.GeoReference geoRef : tileSet.imageGeoReferences) {
                                        geoPositions.add(new MapPos(geoRef.lng, geoRef.lat));
                                        uvPositions.add(new ScreenPos(geoRef.x, geoRef.y));
                                    }
                                    // drop any bitmap overlay that is already on the map
                                    for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
                                        Layer layer = activity.getMapView().getLayers().get(i);
                                        if (layer instanceof RasterTileLayer &&
                                                ((RasterTileLayer) layer).getDataSource() instanceof BitmapOverlayRasterTileDataSource
                                        ) {
                                            activity.getMapView().getLayers().remove(layer);
                                        }
                                    }
                                    // The new layer is limited to the tile set's zoom range and is
                                    // registered under the item key, which the deactivation path
                                    // uses to remove it.
                                    Layer layer = MapLayers.createBitmapOverlayLayer(tileSet.minZoom, tileSet.maxZoom,
                                            BitmapUtils.createBitmapFromAndroidBitmap(bitmap), geoPositions, uvPositions);
                                    LayerController.getInstance(activity).getLayerManager().addLayer(layer, item.key, false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        },
                        error -> {
                            // A failed request logs the error, then posts both the toast and the
                            // drawer selection update to the UI thread.
                            error.printStackTrace();
                            activity.runOnUiThread(() -> {
                                Toast.makeText(activity, R.string.server_access_error, Toast.LENGTH_LONG).show();
                                activity.getRightDrawerFragment().setItemSelected(item, true);
                            });

                        }
                );
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        LayerController.getInstance(activity).getLayerManager().removeLayer(item.key, false);
        return true;
    }

    /**
     * Activation goes through applyLayer and deactivation through openMapTag; the result is
     * whatever that call reports.
     */
    public final boolean handleMap(RightMenuItem item, boolean activated) {
        if (activated) {
            return applyLayer(item);
        } else {
            return openMapTag(item);
        }
    }


    /**
     * Styles change only after the layer step succeeds: activation applies the active values when
     * applyLayer returns true, and deactivation applies the inactive values when openMapTag
     * returns true. Otherwise nothing is styled and false is returned.
     */
    public final boolean handleMapStyle(RightMenuItem item, boolean activated) {
        if (activated) {
            if (applyLayer(item)) {
                activateItem(item);
                return true;
            }
        } else {
            if (openMapTag(item)) {
                deactivateItem(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns true, even when no target resolves to a styled layer and applying the styles
     * does nothing.
     */
    public final boolean handleStyle(RightMenuItem item, boolean activated) {
        if (activated)
            activateItem(item);
        else
            deactivateItem(item);
        return true;
    }

    /**
     * Dispatches a selection or deselection by item type. The point, polygon, online and manual
     * cases only update a geo layer and then fall through to true, while manualStyle updates the
     * layer and then the styles.
     */
    public boolean handleItem(RightMenuItem item, boolean activated, boolean isFromMapClick) {
        this.isFromMapClick = isFromMapClick;
        switch (item.type) {
            case mapStyle:
                return handleMapStyle(item, activated);
            case map:
                return handleMap(item, activated);
            case baseMap:
                return applyBaseMap(item, activated);
            case style:
                return handleStyle(item, activated);
            case point:
                // Each GeoLayerRequest carries the item's tag, name and id with a geometry type,
                // and the activated flag is passed through unchanged.
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Point, item.name, item.id, true), activated);
                break;
            case polygon:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Polygon, item.name, item.id, true), activated);
                break;
            case online:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Online, item.name, item.id, true), activated);
                break;
            case manual:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), activated);
                break;
            case manualStyle:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), activated);
                return handleStyle(item, activated);
            case actionMap:
                // The camera moves to the item's x/y at its zoom only when activating from a map
                // click; deselection and other sources leave the view where it is.
                if (activated && isFromMapClick) {
                    activity.getMapView().focusAndZoom(new MapPos(item.x, item.y), item.zoom, 0.5f);
                }
                return handleMap(item, activated);
            case actionStyle:
                if (activated && isFromMapClick) {
                    activity.getMapView().focusAndZoom(new MapPos(item.x, item.y), item.zoom, 0.5f);
                }
                return handleStyle(item, activated);
            case action:
                if (activated && isFromMapClick) {
                    activity.getMapView().focusAndZoom(new MapPos(item.x, item.y), item.zoom, 0.5f);
                }
                break;
            case metro:
                return toggleMetroLines(activated);
            case imageOverlay:
               return loadImageOverlay(item, activated);
            // Unknown types change nothing yet still report success.
            default:
                break;
        }
        return true;
    }

    public final void activateItem(RightMenuItem item) {
        applyStyles(item, true);
    }

    public final void deactivateItem(RightMenuItem item) {
        applyStyles(item, false);
    }

    /**
     * Re-applies an item by running its deactivate step and then its activate step, returning the
     * activate result. It always counts as a map click, so applyLayer may show its toast. Unlike
     * handleItem, the action case does not move the camera and unknown types return false.
     */
    public boolean toggleItem(RightMenuItem item) {
        this.isFromMapClick = true;
        switch (item.type) {
            case mapStyle:
                handleMapStyle(item, false);
                return handleMapStyle(item, true);
            case manualStyle:
                // The geo layer is removed and re-added around the style reset; if re-applying the
                // styles reports failure, the layer is removed again so that layer and styles
                // agree.
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), false);
                handleStyle(item, false);
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), true);
                if (!handleStyle(item, true)) {
                    LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), false);
                    return false;
                } else {
                    return true;
                }
            case map:
                handleMap(item, false);
                return handleMap(item, true);
            case baseMap:
                applyBaseMap(item, false);
                return applyBaseMap(item, true);
            case style:
                handleStyle(item, false);
                return handleStyle(item, true);
            case point:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Point, item.name, item.id, true), false);
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Point, item.name, item.id, true), true);
                return true;
            case polygon:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Polygon, item.name, item.id, true), false);
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Polygon, item.name, item.id, true), true);
                return true;
            case online:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Online, item.name, item.id, true), false);
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Online, item.name, item.id, true), true);
                return true;
            case manual:
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), false);
                LayerController.getInstance(activity).updateLayer(new GeoLayerRequest(item.tag, GeoType.Custom, item.name, item.id, true), true);
                return true;
            case actionMap:
                handleMap(item, false);
                return handleMap(item, true);
            case actionStyle:
                handleStyle(item, false);
                return handleStyle(item, true);
            // Plain actions have no map state to reset.
            case action:
                return true;
            case metro:
                toggleMetroLines(false);
                return toggleMetroLines(true);
            case imageOverlay:
                loadImageOverlay(item, false);
                return loadImageOverlay(item, true);
            default:
                return false;
        }
    }

    /**
     * Makes the maps named by the item's tag visible; any exception is logged and reported as
     * false.
     */
    public final boolean openMapTag(RightMenuItem item) {
        try {
            MapLayers.setMapsVisible(activity, mapView, item.tag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Activation rebuilds the metro layer from the METRO_LINES table on every call, while
     * deactivation only removes the __metro__ layer. False is returned when the query, a geometry
     * read or a colour parse throws, and in that case any existing metro layer stays in place.
     */
    public final boolean toggleMetroLines(boolean activated) {
        if (activated)
            try {
                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(activity));
                PreparedStatement statement = connection.prepareStatement("SELECT * FROM METRO_LINES");
                SpatialResultSet spatialResultSet = statement.executeQuery().unwrap(SpatialResultSet.class);
                List<MetroLine> lines = new ArrayList<>();
                while (spatialResultSet.next()) {
                    int lineNumber = spatialResultSet.getInt("LINENUMBER");
                    String title = String.format(Locale.US, "%s %s-%s", spatialResultSet.getString("title"),
                            spatialResultSet.getString("origin"), spatialResultSet.getString("DESTINATION"));
                    Geometry geometry = spatialResultSet.getGeometry("GEOMETRY");
                    // Color.parseColor throws IllegalArgumentException for an unrecognised colour
                    // string, which aborts the whole load through the catch below.
                    int color = Color.parseColor(spatialResultSet.getString("color"));
                    lines.add(new MetroLine(lineNumber, null, geometry, title, null, "metro", "METRO", color));

                }
                spatialResultSet.close();
                connection.close();
                // clicking an element with a numeric id opens its detail
                MapBaseLayer mapBaseLayer = new MapBaseLayer() {
                    @Override
                    public boolean onElementClick(VectorElement vectorElement) {
                        activity.runOnUiThread(() -> {
                            // Ids that are not numeric, such as "abc", are ignored, while "12"
                            // opens the detail for station 12.
                            String id = vectorElement.getMetaDataElement("id").getString();
                            if (StringUtils.isNumeric(id))
                                activity.showMetroStationDetail(Integer.parseInt(id));
                        });
                        return true;
                    }
                };
                for (MetroLine line : lines) {
                    line.addToMap(activity, mapBaseLayer);
                }
                LayerManager layerManager = LayerController.getInstance(activity).getLayerManager();
                // The old __metro__ layer is removed first, so a repeated activation replaces the
                // layer under that key instead of adding another.
                layerManager.removeLayer("__metro__", false);
                layerManager.addVectorLayer(mapBaseLayer, "__metro__", false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        else
            LayerController.getInstance(activity).getLayerManager().removeLayer("__metro__", false);
        return true;
    }

    /**
     * True when the activity's current layer key equals any entry; an empty list gives false.
     */
    public final boolean isCurrentLayerIn(List<String> layers) {
        for (String layer : layers) {
            if (activity.getLayerItem().key.equals(layer))
                return true;
        }
        return false;
    }

    /**
     * Returns true only after removing the layer named by the item's tag, which happens when the
     * item lists no validating layers or when the current layer is one of them. Otherwise it
     * returns false; on a map click with current layer "hybrid" and tag "3d" it first shows a long
     * toast. Exceptions are logged and also give false.
     */
    public final boolean applyLayer(RightMenuItem item) {
        try {
            if (item.validateLayer == null || item.validateLayer.size() == 0) {
                MapLayers.removeLayerByName(activity, mapView, item.tag);
                return true;
            }
            if (isCurrentLayerIn(item.validateLayer)) {
                MapLayers.removeLayerByName(activity, mapView, item.tag);
                return true;
            }
            if (isFromMapClick)
                if (activity.getLayerItem().key.equals("hybrid") && item.tag.equals("3d"))
                    Toast.makeText(activity, "\u0642\u0627\u0628\u0644\u06cc\u062a \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u00ab\u0646\u0645\u0627\u06cc \u0633\u0647 \u0628\u0639\u062f\u06cc \u0634\u0647\u0631\u00bb \u0628\u0631 \u0631\u0648\u06cc \u00ab\u0646\u0642\u0634\u0647 \u0645\u0627\u0647\u0648\u0627\u0631\u0647\u200c\u0627\u06cc\u00bb \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For each target map tag that resolves to a StyledTileLayer, sets every listed style
     * parameter to the active or deactivate value of that map item's style. Targets that are
     * missing, or are not styled tile layers, are skipped, and a null or empty style list does
     * nothing.
     */
    public final void applyStyles(RightMenuItem item, boolean activeStyle) {
        if (item.style != null && item.style.size() > 0) {
            for (String mapTag : item.mapTarget) {
                Layer layer = LayerController.getInstance(activity).getLayerManager().getLayer(mapTag);
                if (layer != null && layer instanceof StyledTileLayer) {
                    for (String styleTag : item.style) {
                        MapItemStyle style = ((NeshanApplication) activity.getApplication()).findMapItem(mapTag).getStyle(styleTag);
                        ((StyledTileLayer) layer).updateStyleParameter(styleTag, activeStyle ? style.active : style.deactivate);
                    }
                    // The layer is refreshed once, after all of its style parameters have been
                    // set, rather than once per style.
                    layer.refresh();
                }
            }
        }
    }

}
