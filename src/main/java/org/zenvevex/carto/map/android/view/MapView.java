/*
 * Extends the map view with tile setup read from XML attributes, plus app-level listener lists. On
 * inflation, init creates a LayerManager, then reads the tiles, tileURL and center attributes to
 * add one tile layer and position the map, and finally routes the map's click, move and stable
 * events into this class. Map clicks are dispatched by click type: single and long presses go
 * through their listener lists in order until one consumes them, and double and dual clicks zoom.
 * Raw touches are offered first to vector layers whose data source implements MapTouchListener.
 * onVectorElementClick tries cluster fitting or the layer's ElementClickListener before falling
 * back to the same click dispatch.
 */
package org.zenvevex.carto.map.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.carto.core.BinaryData;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.core.StringMap;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.datasources.CombinedTileDataSource;
import com.carto.datasources.HTTPTileDataSource;
import com.carto.datasources.MBTilesTileDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.VectorDataSource;
import com.carto.layers.Layer;
import com.carto.layers.LayerVector;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorLayer;
import com.carto.layers.VectorTileLayer;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.styles.CompiledStyleSet;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;
import com.carto.utils.AssetUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectorelements.VectorElement;
import com.carto.vectortiles.MBVectorTileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.map.listener.MapClickListener;
import app.map.overlay.ClusterFields;
import app.map.overlay.ElementClickListener;
import app.map.overlay.LayerManager;
import app.map.overlay.MapTouchListener;

/**
 * A <code>MapView</code> that displays a map.
 */
public class MapView extends com.carto.ui.MapView {

    /**
     * Spherical Mercator projection offered to callers; setMapGenerator builds its own EPSG3857
     * instance rather than using this field.
     */
    public static final Projection PROJECTION = new EPSG3857();

    /**
     * Set in init and stays null when the view runs in edit mode. setMapGenerator adds its layer
     * through it, so it must be assigned before attribute setup runs.
     */
    public LayerManager helper;
    /**
     * Consulted in insertion order, and the first listener that returns true stops the rest. The
     * setOn methods append, so registering the same listener twice calls it twice.
     */
    public ArrayList<PositionListener> tapListeners = new ArrayList<PositionListener>();
    public ArrayList<PositionListener> longPressListeners = new ArrayList<PositionListener>();

    /**
     * Unlike the tap and long-press lists, every listener here runs on each event and none can
     * stop the others.
     */
    public ArrayList<MapStableListener> mapStableListeners = new ArrayList<MapStableListener>();
    public ArrayList<MapMovedListener> mapMovedListeners = new ArrayList<MapMovedListener>();

    /**
     * Passes null attributes, so init skips tile and center setup. Unlike the XML constructor, it
     * leaves the watermark option as the base class set it.
     */
    public MapView(Context context) {
        super(context);
        if (!isInEditMode()) {

            init(context, null);
        }
    }

    /**
     * Clears the watermark bitmap and runs init with the inflated attributes. In edit mode both
     * steps are skipped and helper stays null.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            getOptions().setWatermarkBitmap(null);
            init(context, attrs);
        }
    }

    /**
     * Uses the external cache directory only when external storage is mounted and the context
     * returns one; otherwise it uses the internal cache. Both the copied tile asset and tiles.db
     * are placed here, so they can land in different places when the mount state changes.
     */
    @TargetApi(8)
    private String getCacheDir() {
        File cacheDir = isExternalStorageMounted() && getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        return cacheDir.toString();
    }

    /**
     * Tile setup runs only when a tiles attribute names an asset. The asset is copied to the cache
     * and opened as MBTiles, and its format metadata picks the layer type, defaulting to png when
     * the key is absent. Centering needs both center attributes; the zoom is set regardless.
     */
    private void setMapGenerator(AttributeSet attrs) throws IOException {
        String assetName = getAttributeValue(attrs, "tiles");
        if (assetName != null) {

            String localFileName = copyAssetToCache(assetName);

            MBTilesTileDataSource mbTilesSource = new MBTilesTileDataSource(localFileName);
            StringMap meta = mbTilesSource.getMetaData();
            String format = "png";

            if (meta.has_key("format")) {
                format = mbTilesSource.getMetaData().get("format");
            }

            TileLayer layer = null;

            // A pbf file is drawn with the compiled style set from the ms.zip asset, and no
            // network source is combined with it, so vector tiles come only from the local file.
            if ("pbf".equals(format)) {
                BinaryData bunData = AssetUtils.loadAsset("ms.zip");
                CompiledStyleSet compiledStyleSet = new CompiledStyleSet(new ZippedAssetPackage(bunData));

                MBVectorTileDecoder decoder = new MBVectorTileDecoder(compiledStyleSet);
                layer = new VectorTileLayer(mbTilesSource, decoder);
            } else {
                // The raster branch needs a numeric maxzoom entry in the metadata. A non-numeric
                // value makes parseInt throw NumberFormatException, which escapes the IOException
                // catch in init.
                int maxZoom = Integer.parseInt(meta.get("maxzoom"));

                // Network tiles come from the tileURL attribute for zooms maxZoom to 21 and are
                // persisted in tiles.db under the cache directory.
                HTTPTileDataSource httpTileSource
                        = new HTTPTileDataSource(maxZoom, 21, getAttributeValue(attrs, "tileURL"));
                PersistentCacheTileDataSource cache
                        = new PersistentCacheTileDataSource(httpTileSource, getCacheDir() + "/tiles.db");
                // Zooms below maxZoom + 1 come from the MBTiles file and higher ones from the
                // cached HTTP source. For example, with maxzoom 14 the file serves up to 14 and
                // the network serves 15 to 21.
                CombinedTileDataSource combinedSource
                        = new CombinedTileDataSource(mbTilesSource, cache, maxZoom + 1);
                layer = new RasterTileLayer(combinedSource);

            }

            getHelper().addLayer(layer);
        }
        // set map center from its attributes
        EPSG3857 projection = new EPSG3857();

        String centerLatitude = getAttributeValue(attrs, "center_lat");
        String centerLongitude = getAttributeValue(attrs, "center_lng");

        // An unpaired latitude or longitude is ignored. MapPos takes x first, so longitude goes
        // first, and fromWgs84 converts degrees to projected meters.
        if (centerLatitude != null && centerLongitude != null) {
            float lat = Float.parseFloat(centerLatitude);
            float lng = Float.parseFloat(centerLongitude);

            System.out.printf("center: [%f %f]\n", lat, lng);

            // The camera pans to the center over 0.1 seconds.
            setFocusPos(projection.fromWgs84(new MapPos(lng, lat)), 0.1f);
        }
        // Zoom 13 is applied at once even when no tiles or center attributes were given.
        setZoom(13, 0);

    }

    /**
     * helper method to read an attribute as a string, resolving it when it
     * refers to a resource
     */
    public final String getAttributeValue(AttributeSet attrs, String value) {

        // A resource reference such as @string/name yields a nonzero id. A literal value yields
        // the default 0 and falls through to the raw string, which is null when the attribute is
        // absent.
        int resId = attrs.getAttributeResourceValue(null, value, 0);
        if (resId != 0) {
            //resource value, not simple string value
            return getContext().getResources().getString(resId);

        } else {
            return attrs.getAttributeValue(null, value);
        }
    }

    /**
     * Public and can be called again; each call replaces helper and the map event listener. The
     * order is helper, then attribute setup that adds layers to it, then event wiring.
     */
    public void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        // Create the layer helper; visible vector layers get element click listeners
        helper = new LayerManager(context,
                this
                , layer -> {
            if (layer != null && layer.isVisible()) {
                if (layer instanceof VectorLayer) {
                    ((VectorLayer) layer).setVectorElementEventListener(new MapClickListener(this));
                }
            }
        });
        // Attributes are present only for views inflated from XML; the code-only constructor skips
        // tile and center setup. It comes after the helper, which the tile layer is added to.
        if (attrs != null) { // Use attributes
            // An I/O failure while copying the asset only prints a stack trace; the event listener
            // below is still installed, so the view works without tiles.
            try {
                setMapGenerator(attrs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clicks go through onMapClick, whose boolean result is dropped here. Move and stable
        // events fan out to their listener lists.
        this.setMapEventListener(new MapEventListener() {
            @Override
            public void onMapClicked(MapClickInfo mapClickInfo) {
                MapView.this.onMapClick(mapClickInfo);
            }

            @Override
            public void onMapMoved() {
                MapView.this.notifyMapMoved();
            }

            @Override
            public void onMapStable() {
                MapView.this.notifyMapStable();
            }
        });

    }

    /**
     * Returns true as soon as one listener consumes the tap. With no listeners, or none consuming
     * it, the result is false.
     */
    public boolean handleTap(MapPos pos) {
        for (PositionListener tap : tapListeners) {
            boolean eaten = tap.onPosition(pos, this);
            if (eaten) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs for each move event; the listeners' return type is void, so none can stop the others.
     */
    public void notifyMapMoved() {
        for (MapMovedListener moved : mapMovedListeners) {
            moved.onMoved(this);
        }
    }

    public void notifyMapStable() {
        for (MapStableListener moved : mapStableListeners) {
            moved.onStable(this);
        }
    }

    public LayerManager getHelper() {
        return helper;
    }


    /**
     * Layers are checked in the order getAll returns them. A data source that returns true
     * swallows the event, so the base view's pan and zoom handling never sees it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LayerVector layers = getLayers().getAll();

        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer instanceof VectorLayer) {
                VectorLayer vecLayer = (VectorLayer) layer;
                if (vecLayer.getDataSource() instanceof MapTouchListener) {
                    MapTouchListener src = (MapTouchListener) vecLayer.getDataSource();
                    if (src.onTouch(event, this)) {
                        return true;
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Despite the set prefix, these four methods append to their lists, and none of them removes
     * or replaces an earlier listener.
     */
    public void setOnLongPressListener(PositionListener longPressListener) {
        longPressListeners.add(longPressListener);
    }

    public void setOnMapMovedListener(MapMovedListener listener) {
        mapMovedListeners.add(listener);
    }

    public void setOnMapStableListener(MapStableListener listener) {
        mapStableListeners.add(listener);
    }

    public void setOnTapListener(PositionListener tapListener) {
        tapListeners.add(tapListener);
    }

    public boolean onMapClick(MapClickInfo mapClickInfo) {
        ClickType clickType = mapClickInfo.getClickType();
        MapPos clickPos = mapClickInfo.getClickPos();

        return handleClick(clickType, clickPos);
    }

    /**
     * Single and long clicks return whether a listener consumed them. A double click zooms in 1.5
     * levels toward the clicked point, and a dual click zooms out 1.5 levels around the current
     * focus, both over 0.4 seconds. These two cases and any other type return false.
     */
    public boolean handleClick(ClickType clickType, MapPos clickPos) {
        switch (clickType) {
            case CLICK_TYPE_SINGLE:
                return handleTap(clickPos);
            case CLICK_TYPE_LONG:
                return handleLongPress(clickPos);
            case CLICK_TYPE_DOUBLE:
                zoom(1.5f, clickPos, 0.4f);
                break;
            case CLICK_TYPE_DUAL:
                zoom(-1.5f, 0.4f);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Prefers bounds stored in the element's metadata under the cluster min and max keys, each an
     * array of x, y, z. If reading them throws for any reason, such as a missing key or a short
     * array, it uses the geometry's own bounds. Always returns true.
     */
    public boolean fitToElement(VectorElement element) {
        MapBounds bounds = null;
        try {
            StringVariantMap metaData = element.getMetaData();
            Variant p = metaData.get(ClusterFields.minKey);
            double x1 = p.getArrayElement(0).getDouble();
            double y1 = p.getArrayElement(1).getDouble();
            double z1 = p.getArrayElement(2).getDouble();
            p = metaData.get(ClusterFields.maxKey);
            double x2 = p.getArrayElement(0).getDouble();
            double y2 = p.getArrayElement(1).getDouble();
            double z2 = p.getArrayElement(2).getDouble();
            bounds = new MapBounds(new MapPos(x1, y1, z1), new MapPos(x2, y2, z2));
        } catch (Exception e) {
            bounds = element.getGeometry().getBounds();
        }
        // Leaves an eighth of the view as margin on every side. For example, an 800x1200 view fits
        // the bounds into (100,150)-(700,1050), snapping to a whole zoom level over 0.5 seconds.
        int m = getWidth() / 8;
        int n = getHeight() / 8;
        moveToFitBounds(bounds, new ScreenBounds(new ScreenPos(m, n), new ScreenPos(getWidth() - m, getHeight() - n)), true, 0.5f);
        return true;
    }

    /**
     * Same first-consumer-wins walk as handleTap, over the long-press list.
     */
    public boolean handleLongPress(MapPos pos) {
        for (PositionListener tap : longPressListeners) {
            boolean eaten = tap.onPosition(pos, this);
            if (eaten) {
                return true;
            }
        }
        return false;
    }

    /**
     * A clustered element always counts as consumed, because fitToElement returns true. Any other
     * element goes to its layer's data source when that source implements ElementClickListener. An
     * unconsumed click falls back to handleClick, so taps on plain elements still reach the tap
     * listeners or the zoom gestures.
     */
    public boolean onVectorElementClick(VectorElementClickInfo vectorElementClickInfo) {
        boolean consumed = false;

        // Fit the view to the element when its metadata asks for it
        if (vectorElementClickInfo.getVectorElement() != null &&
                vectorElementClickInfo.getVectorElement().getMetaData().has_key(ClusterFields.isClusteredKey) &&
                vectorElementClickInfo.getVectorElement().getMetaData().get(ClusterFields.isClusteredKey).getBool()) {
            consumed = fitToElement(vectorElementClickInfo.getVectorElement());
        } else { // Pass the click to matching layer
            if (vectorElementClickInfo.getLayer() instanceof VectorLayer) {
                VectorDataSource ds = ((VectorLayer) vectorElementClickInfo.getLayer()).getDataSource();
                if (ds instanceof ElementClickListener) {
                    consumed = ((ElementClickListener) ds).onElementClick(vectorElementClickInfo.getVectorElement());
                }
            }
        }
        return consumed || handleClick(vectorElementClickInfo.getClickType(), vectorElementClickInfo.getClickPos());

    }

    /**
     * Copies the asset to the cache directory under the same relative name and returns that path.
     * An existing copy is reused when available() on the file equals available() on the asset
     * stream. Otherwise the file is rewritten in 128 KiB chunks.
     */
    public String copyAssetToCache(String sourcePath) throws IOException {
        String localFileName = getCacheDir() + "/" + sourcePath;

        AssetManager manager = getContext().getAssets();
        InputStream inputStream = manager.open(sourcePath);

        File file = new File(localFileName);
        if (file.exists()) {
            FileInputStream localInput = new FileInputStream(file);
            if (localInput.available() == inputStream.available()) {
                return localFileName;
            }
        }

        OutputStream outputStream = new FileOutputStream(localFileName);
        byte[] buffer = new byte[128 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        outputStream.close();

        inputStream.close();

        return localFileName;
    }

    /**
     * Splits duration evenly, so 2 seconds pans over 1 second and zooms over 1 second. The zoom is
     * a delta from the zoom at call time: a target of 15 from zoom 12 zooms by +3.
     */
    public void focusAndZoom(MapPos mapPos, float zoom, float duration) {
        float timeForPositionChange = duration * 0.5f;
        float timeForZoomChange = duration * 0.5f;
        setFocusPos(mapPos, timeForPositionChange);
        zoom(zoom - getZoom(), timeForZoomChange);
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Return true to consume the position and keep later listeners in the same list from being
     * called.
     */
    public static interface PositionListener {
        public boolean onPosition(MapPos pos, MapView mapView);
    }

    public static interface MapMovedListener {
        public void onMoved(MapView mapView);
    }

    public static interface MapStableListener {
        public void onStable(MapView mapView);
    }

}
