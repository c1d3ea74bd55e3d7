/*
 * Builds map layers from layer descriptions and puts them on a MapView. A named LayerItem is
 * looked up on the application object, configureMapView sets camera and gesture limits from it,
 * and applyLayers walks its LayerMapItem list. For each item it gets a layer from
 * getOrCreateLayer, which picks a create method by item type and stores the result in layerCache.
 * Vector layers share compiled style sets through decoderCache, which getStyleDecoder fills and
 * preloadStyles can warm, while clearCaches empties both maps. Offline layers first copy their
 * packaged tile file into the cache directory through extractAsset, which records the copied
 * version in PrefsStore.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.carto.components.PanningMode;
import com.carto.core.BinaryData;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.core.MapTile;
import com.carto.core.MapVec;
import com.carto.core.ScreenPosVector;
import com.carto.datasources.BitmapOverlayRasterTileDataSource;
import com.carto.datasources.CacheTileDataSource;
import com.carto.datasources.CombinedTileDataSource;
import com.carto.datasources.MBTilesTileDataSource;
import com.carto.datasources.MemoryCacheTileDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.datasources.components.TileData;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorTileRenderOrder;
import com.carto.styles.CompiledStyleSet;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.carto.utils.AssetUtils;
import com.carto.utils.BitmapUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectorelements.Polygon;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.constants.MapConfig;
import app.maptiles.HttpTileDataSource;
import app.maptiles.StyledTileLayer;
import app.map.layer.LayerController;
import app.location.CacheScope;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.MapItem;
import org.zenvevex.neshan.model.core.MapItemStyle;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Every member is static, so both caches below live as long as the process and are shared by all
 * callers.
 */
public class MapLayers {

    /**
     * Built layers keyed by their LayerMapItem, so lookups depend on that type's equals and
     * hashCode. A null is stored when creation failed, so later calls for the same item return
     * null instead of trying again.
     */
    public static HashMap<LayerMapItem, Layer> layerCache = new HashMap<>();
    /**
     * Decoders keyed by style asset file name. Items naming the same file share one decoder, with
     * the style parameters of whichever item loaded it first.
     */
    public static HashMap<String, MBVectorTileDecoder> decoderCache = new HashMap<>();

    /**
     * Buffers the centre point by radius with JTS and returns the ring's vertices, in the same
     * units as center. JTS's default of 8 segments per quadrant gives 32 segments, plus the first
     * point repeated at the end: 33 positions. A radius of zero or less gives an empty geometry
     * and so an empty array.
     */
    public static MapPos[] circleVertices(MapPos center, float radius) {
        Geometry g = new GeometryFactory()
                .createPoint(new Coordinate(center.getX(), center.getY()))
                .buffer(radius);
        return toMapPosArray(g);
    }

    /**
     * Unlike applyLayerByNameWithOptions, this path also resets the camera, zoom range and
     * gestures through configureMapView before the layers are applied.
     */
    public static void showMapByName(Activity activity, final MapView mapView, String layerName, boolean hideExistingLayers, boolean showLayers) {
        NeshanApplication app = (NeshanApplication) activity.getApplication();
        LayerItem layerItem = app.findLayerItem(layerName);
        MapLayers.applyLayerItemWithOptions(activity, mapView, layerItem, hideExistingLayers, showLayers);
    }

    /**
     * Serves tiles from the packaged MBTiles file up to that file's own maxzoom metadata, and
     * fetches deeper tiles over HTTP into a disk cache. Throws IOException when the file is not
     * among the assets. A missing or non-numeric maxzoom makes parseInt throw
     * NumberFormatException.
     */
    public static Layer createOfflineRasterLayer(Context context, LayerMapItem layerMapItem) throws IOException {
        String assetFile = extractAsset(context, findMapItemByName(context, layerMapItem.fileName));

        MBTilesTileDataSource mbtilesTileDataSource = new MBTilesTileDataSource(assetFile);

        int maxZoom = Integer.parseInt(mbtilesTileDataSource.getMetaData().get("maxzoom"));

        // The offline maxzoom and the item's overZoom are passed as the HTTP source's lower and
        // upper zoom, so the network only covers zooms the file lacks.
        HttpTileDataSource httpTileDataSource = new HttpTileDataSource(context, maxZoom, layerMapItem.overZoom, layerMapItem.url);
        // The cache file is named by the item's database field inside the app cache directory.
        String persistentCacheFileName = context.getCacheDir() + "/" + layerMapItem.database;
        PersistentCacheTileDataSource persistentCacheTileDataSource
                = new PersistentCacheTileDataSource(httpTileDataSource, persistentCacheFileName);

        // offline tiles up to maxZoom, online tiles above it
        CombinedTileDataSource combinedDataSource = new CombinedTileDataSource(mbtilesTileDataSource, persistentCacheTileDataSource, maxZoom + 1);

        RasterTileLayer layer = new RasterTileLayer(combinedDataSource);
        // The range end is treated as exclusive, so it is maxZoom + 1 to keep maxZoom itself
        // visible. For example, minZoom 5 and maxZoom 17 draw zooms 5 through 17.
        layer.setVisibleZoomRange(new MapRange(layerMapItem.minZoom, layerMapItem.maxZoom + 1));
        return layer;
    }
    /**
     * Reads vector tiles from the packaged MBTiles file, undoes a byte-wise XOR on each tile body,
     * and styles the result with the item's shared decoder. Labels are drawn after all geometry.
     */
    public static Layer createOfflineVectorLayer(Context context, LayerMapItem layerMapItem) throws IOException {
        String assetFile = extractAsset(context, findMapItemByName(context, layerMapItem.fileName));

        MBTilesTileDataSource mbTilesTileDataSource = new MBTilesTileDataSource(assetFile) {
            String keyString = "YOUR_OFFLINE_TILE_KEY";
            // Byte i of a tile is XORed with key byte i modulo the key length. Running the same
            // loop twice gives back the input, so this one loop is enough to decode.
            byte[] keyBytes = "YOUR_OFFLINE_TILE_KEY".getBytes();
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                // null means the file holds no tile at this address.
                if (tileData == null) return null;
                // A tile marked to use its parent has no body of its own to decode, so it is
                // returned unchanged.
                if (tileData.isReplaceWithParent()) return tileData;
                byte[] data = tileData.getData().getData();

                // tile bytes are XOR-obfuscated with the key bytes
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
                }
                // Only the decoded bytes go into the new TileData; the loaded object's other
                // settings are not copied onto it.
                return new TileData(new BinaryData(data));
            }
        };
        StyledTileLayer layer = new StyledTileLayer(mbTilesTileDataSource, MapLayers.getStyleDecoder(layerMapItem));
        layer.setLabelRenderOrder(VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST);
        layer.setVisibleZoomRange(new MapRange(layerMapItem.minZoom, layerMapItem.maxZoom + 1));
        return layer;
    }
    /**
     * Fetches raster tiles over HTTP within the item's zoom bounds into a disk cache in the app
     * cache directory. Unlike the other item builders, it sets no visible zoom range on the layer.
     */
    public static Layer createOnlineRasterLayer(Context context, LayerMapItem layerMapItem) {
        String persistentCacheFileName = context.getCacheDir() + "/" + layerMapItem.database;
        HttpTileDataSource dataSourceSatellite = new HttpTileDataSource(context, layerMapItem.minZoom, layerMapItem.maxZoom, layerMapItem.url);

        PersistentCacheTileDataSource persistentCacheTileDataSource = new PersistentCacheTileDataSource(dataSourceSatellite, persistentCacheFileName);
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        persistentCacheTileDataSource.setCapacity(50 * 1024 * 1024);

        return new RasterTileLayer(persistentCacheTileDataSource);
    }
    /**
     * Online base-map vector layer. Each tile URL gets extra x and y query values derived from the
     * tile address, and each response body is XORed with a fixed key before decoding. The layer
     * draws labels last, has a 20 MB tile cache and an update priority of 1000.
     */
    public static Layer createOnlineVectorBaseMapLayer(Context context , LayerMapItem layerMapItem) {
        HttpTileDataSource dataSourceMapData = new HttpTileDataSource(context, layerMapItem.minZoom, layerMapItem.maxZoom, layerMapItem.url, 30, "dngWfFuG2Cm") {

            byte[] keyBytes = "eoQF9k7pZ79mntdT4njahddVZmhcfuHLXKsFhUdGsrZv9".getBytes();

            @Override
            public String buildTileURL(String url, MapTile mapTile) {
                String finalUrl = super.buildTileURL(url, mapTile);
                long mapTileX = mapTile.getX();
                long mapTileY = mapTile.getY();
                long mapTileZoom = mapTile.getZoom();
                // scrambled tile coordinates are appended as query parameters
                long x = (mapTileY << (int) (mapTileZoom - 1)) + (mapTileX << (int) mapTileZoom);
                long y = (mapTileY << (int) (mapTileZoom + 1)) - (mapTileX << (int) mapTileZoom);
                // Worked example for tile x 3, y 5, zoom 4: x = (5<<3)+(3<<4) = 88 and y =
                // (5<<5)-(3<<4) = 112. After scaling, x = 88×4 = 352 and y = 112×3 = 336, so
                // "?x=352&y=336" is appended.
                x = x * mapTileZoom;
                // At zoom 1 the factor zoom − 1 is zero, so y is always 0. At zoom 0 the only tile
                // is 0,0, so both values are 0.
                y = y * (mapTileZoom - 1);
                finalUrl += "?x=" + String.valueOf(x) + "&y=" + String.valueOf(y);
                return finalUrl;
            }

            // No replace-with-parent check is made here. Every non-null body is XORed in place and
            // rewrapped.
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                if (tileData == null) return null;
                byte[] data = tileData.getData().getData();

                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
                }

                return new TileData(new BinaryData(data));

            }
        };

        MemoryCacheTileDataSource cachedDataSourceMapData = new MemoryCacheTileDataSource(dataSourceMapData);
        cachedDataSourceMapData.setCapacity(20 * 1024 * 1024);

        StyledTileLayer layerMapData = new StyledTileLayer(dataSourceMapData, MapLayers.getStyleDecoder(layerMapItem));
        layerMapData.setTileCacheCapacity(20 * 1024 * 1024);
        // The new layer starts with its tile caches emptied.
        layerMapData.clearTileCaches(true);
        layerMapData.setLabelRenderOrder(VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST);
        layerMapData.setUpdatePriority(1000);
        return layerMapData;
    }
    /**
     * Fetches vector tiles over HTTP and gives each a max age of 120000 (two minutes in
     * milliseconds), so tiles expire and are fetched again. They are cached on disk when the item
     * names a database file, otherwise in memory.
     */
    public static Layer createOnlineVectorLayer(Context context, LayerMapItem layerMapItem) {
        // A null or empty database leaves the file name null, which selects the memory cache
        // below.
        String persistentCacheFileName = (StringUtils.isNotEmpty(layerMapItem.database)) ? context.getCacheDir() + "/" + layerMapItem.database : null;
        // The HTTP source's upper zoom is maxZoom + 1, matching the layer's exclusive visible
        // range.
        HttpTileDataSource dataSourceMapData = new HttpTileDataSource(context, layerMapItem.minZoom, layerMapItem.maxZoom + 1, layerMapItem.url) {
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                if (tileData == null) return null;
                tileData.setMaxAge(120000);
                return tileData;
            }
        };

        CacheTileDataSource cacheTileDataSource;
        if (StringUtils.isNotEmpty(persistentCacheFileName))
            cacheTileDataSource = new PersistentCacheTileDataSource(dataSourceMapData, persistentCacheFileName);
        else
            cacheTileDataSource = new MemoryCacheTileDataSource(dataSourceMapData);

        // 1 MB capacity (1,048,576 bytes) applies to whichever cache was chosen.
        cacheTileDataSource.setCapacity(1 * 1024 * 1024);
        Layer layerMapData = new StyledTileLayer(cacheTileDataSource, getStyleDecoder(layerMapItem));
        layerMapData.setVisibleZoomRange(new MapRange(layerMapItem.minZoom, layerMapItem.maxZoom + 1));
        return layerMapData;
    }
    /**
     * 3D layer: same URL query scheme and XOR decoding as the base map, but with its own key. It
     * has a 1 MB memory cache in front of the network and a 1 MB layer tile cache.
     */
    public static Layer createOnlineVector3DLayer(Context context, LayerMapItem layerMapItem) {
        HttpTileDataSource dataSourceArc = new HttpTileDataSource(context, layerMapItem.minZoom, layerMapItem.maxZoom + 1, layerMapItem.url, 30) {

            byte[] keyBytes = "YOUR_3D_TILE_KEY".getBytes();

            @Override
            public String buildTileURL(String url, MapTile mapTile) {
                String finalUrl = super.buildTileURL(url, mapTile);
                long mapTileX = mapTile.getX();
                long mapTileY = mapTile.getY();
                long mapTileZoom = mapTile.getZoom();
                long x = (mapTileY << (int) (mapTileZoom - 1)) + (mapTileX << (int) mapTileZoom);
                long y = (mapTileY << (int) (mapTileZoom + 1)) - (mapTileX << (int) mapTileZoom);
                x = x * mapTileZoom;
                y = y * (mapTileZoom - 1);
                finalUrl += "?x=" + String.valueOf(x) + "&y=" + String.valueOf(y);
                return finalUrl;
            }

            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                if (tileData == null) return null;
                byte[] data = tileData.getData().getData();

                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
                }
                return new TileData(new BinaryData(data));
            }
        };

        MemoryCacheTileDataSource cachedDataSourceArc = new MemoryCacheTileDataSource(dataSourceArc);
        cachedDataSourceArc.setCapacity(1024 * 1024);
        StyledTileLayer layerArc = new StyledTileLayer(cachedDataSourceArc, MapLayers.getStyleDecoder(layerMapItem));
        layerArc.setTileCacheCapacity(1024 * 1024);
        layerArc.clearTileCaches(true);
        layerArc.setVisibleZoomRange(new MapRange(layerMapItem.minZoom, layerMapItem.maxZoom + 1));

        return layerArc;
    }
    /**
     * Traffic layer: URL query scheme as for the base map, bodies XORed with the bytes of
     * MapConfig.defaultSubtitle, and a 10 MB memory cache. getOrCreateLayer rebuilds it on every
     * call instead of reusing the cached one.
     */
    public static Layer createOnlineVectorTrafficLayer(Context context, LayerMapItem layerMapItem) {

        HttpTileDataSource dataSourceTraffic = new HttpTileDataSource(context, layerMapItem.minZoom, layerMapItem.maxZoom + 1, layerMapItem.url, 30, "dngWfFuG2Cm") {

            byte[] keyBytes = MapConfig.defaultSubtitle.getBytes();

            @Override
            public String buildTileURL(String url, MapTile mapTile) {
                String finalUrl = super.buildTileURL(url, mapTile);
                long mapTileX = mapTile.getX();
                long mapTileY = mapTile.getY();
                long mapTileZoom = mapTile.getZoom();
                long x = (mapTileY << (int) (mapTileZoom - 1)) + (mapTileX << (int) mapTileZoom);
                long y = (mapTileY << (int) (mapTileZoom + 1)) - (mapTileX << (int) mapTileZoom);
                x = x * mapTileZoom;
                y = y * (mapTileZoom - 1);
                finalUrl += "?x=" + String.valueOf(x) + "&y=" + String.valueOf(y);
                return finalUrl;
            }

            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData originalTile = super.loadTile(mapTile);
                if (originalTile == null) return null;
                byte[] originalData = originalTile.getData().getData();
                for (int i = 0; i < originalData.length; i++) {
                    originalData[i] = (byte) (originalData[i] ^ keyBytes[i % keyBytes.length]);
                }
                TileData data = new TileData(new BinaryData(originalData));
                // The max age goes on the new TileData, because the loaded object is dropped.
                // Expired tiles let the traffic data be fetched again.
                data.setMaxAge(120000);
                return data;
            }
        };

        MemoryCacheTileDataSource cachedDataSourceTraffic = new MemoryCacheTileDataSource(dataSourceTraffic);
        cachedDataSourceTraffic.setCapacity(10 * 1024 * 1024);
        StyledTileLayer layerTraffic = new StyledTileLayer(cachedDataSourceTraffic, MapLayers.getStyleDecoder(layerMapItem));
        layerTraffic.setVisibleZoomRange(new MapRange(layerMapItem.minZoom, layerMapItem.maxZoom + 1));
        return layerTraffic;
    }

    /**
     * Resets the view and adds the item's layers, flushing pending layers and handing the item to
     * the main activity, without hiding, showing or removing anything.
     */
    public static void showLayerItem(Activity activity, MapView mapView, LayerItem layerItem) {
        MapLayers.configureMapView(activity, mapView, layerItem);
        MapLayers.applyLayers(activity, mapView, layerItem, true, true, false, false, false);
    }

    /**
     * Copies every coordinate in JTS order, dropping Z. A polygon yields its outer ring then any
     * holes, each ring ending with its first point again.
     */
    public static MapPos[] toMapPosArray(Geometry g) {
        List<MapPos> list = new ArrayList<>();
        for (Coordinate c : g.getCoordinates()) {
            list.add(new MapPos(c.x, c.y));
        }
        return list.toArray(new MapPos[0]);
    }
    /**
     * Same as showLayerItemByName but without configureMapView, so the camera and zoom limits are
     * left as they are.
     */
    public static void showLayerByName(Activity activity, MapView mapView, String layerName) {
        NeshanApplication app = (NeshanApplication) activity.getApplication();
        LayerItem layerItem = app.findLayerItem(layerName);
        MapLayers.applyLayers(activity, mapView, layerItem, true, true, false, false, false);
    }
    /**
     * Builds a layer on first request and returns the cached one afterwards. The traffic key
     * always builds a new layer and overwrites the cache entry.
     */
    public static Layer getOrCreateLayer(Context context, LayerMapItem layerMapItem) {
        Layer layer = null;
        // the traffic layer is always rebuilt
        if (!layerCache.containsKey(layerMapItem) || layerMapItem.key.equals("mapDataTraffic")) {
            try {
                // An unknown type, or any exception from a builder (printed, then swallowed),
                // leaves layer null.
                switch (layerMapItem.type) {
                    case onlineVector:
                        layer = createOnlineVectorLayer(context, layerMapItem);
                        break;

                    case offlineRaster:
                        layer = createOfflineRasterLayer(context, layerMapItem);
                        break;
                    case offlineVector:
                        layer = createOfflineVectorLayer(context, layerMapItem);
                        break;
                    case onlineRaster:
                        layer = createOnlineRasterLayer(context, layerMapItem);
                        break;
                    case onlineVectorTraffic:
                        layer = createOnlineVectorTrafficLayer(context, layerMapItem);
                        break;
                    case onlineVectorBaseMap:
                        layer = createOnlineVectorBaseMapLayer(context, layerMapItem);
                        break;
                    case onlineVector3D:
                        layer = createOnlineVector3DLayer(context, layerMapItem);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Styled layers take the item key as their style name.
            if (layer instanceof StyledTileLayer) {
                StyledTileLayer vectorTileLayer = (StyledTileLayer) layer;
                vectorTileLayer.setStyleName(layerMapItem.key);
            }
            // Also stores null on failure, so this item is not retried until clearCaches runs.
            layerCache.put(layerMapItem, layer);
        } else {
            layer = layerCache.get(layerMapItem);
        }
        return layer;
    }
    /**
     * Styled polygon with a 1.2-wide outline; alpha handling is in createStyledPolygon.
     */
    public static Polygon createPolygon(int color, MapPos... positions) {
        return createStyledPolygon(color, 1.2f, positions);
    }

    /**
     * Only acts when the activity is MainActivity2, where it marks every map of the named item
     * visible by key. For other activities it does nothing.
     */
    public static void setMapsVisible(Activity activity, MapView mapView, String layerName) {
        NeshanApplication app = (NeshanApplication) activity.getApplication();
        LayerItem layerItem = app.findLayerItem(layerName);
        if (activity instanceof MainActivity2)
            for (LayerMapItem layerMapItem : layerItem.maps)
                LayerController.getInstance((MainActivity2) activity).getLayerManager().setLayerVisible(layerMapItem.key, true);
    }
    /**
     * color is ARGB. The masks keep RGB and keep only some alpha bits. Opaque red 0xFFFF0000 gives
     * outline 0x80FF0000 and fill 0x30FF0000. An input alpha of 0x40 has neither 0x80 nor 0x30
     * set, so both outline and fill become fully transparent.
     */
    public static Polygon createStyledPolygon(int color, float borderSize, MapPos... positions) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color & 0x80FFFFFF));
        lineStyleBuilder.setWidth(borderSize);
        LineStyle lineStyle = lineStyleBuilder.buildStyle();

        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setLineStyle(lineStyle);
        polygonStyleBuilder.setColor(new Color(color & 0x30FFFFFF));
        PolygonStyle polygonStyle = polygonStyleBuilder.buildStyle();

        // Vertices are used in the given order. Passing toMapPosArray output repeats the first
        // point at the end.
        MapPosVector vector = new MapPosVector();
        for (MapPos position : positions) {
            vector.add(position);
        }
        PolygonGeometry geometry = new PolygonGeometry(vector);
        Polygon polygon = new Polygon(geometry, polygonStyle);
        return polygon;
    }
    public static void showLayerItemByName(Activity activity, final MapView mapView, String layerName) {
        NeshanApplication app = (NeshanApplication) activity.getApplication();
        LayerItem layerItem = app.findLayerItem(layerName);
        MapLayers.showLayerItem(activity, mapView, layerItem);
    }
    /**
     * Exact comparison of X and Y only. Z is ignored and no tolerance is applied.
     */
    public static boolean samePosition(MapPos pos1, MapPos pos2) {
        return pos1.getX() == pos2.getX() && pos1.getY() == pos2.getY();
    }

    /**
     * Stretches the bitmap so that the pixel points in srcScreenPoses land on the matching map
     * points in destMapPoses. maxZoom is used as the range end unchanged, unlike the item
     * builders.
     */
    public static Layer createBitmapOverlayLayer(int minZoom, int maxZoom, Bitmap bitmap, MapPosVector destMapPoses, ScreenPosVector srcScreenPoses) {
        BitmapOverlayRasterTileDataSource dataSourceMapData = new BitmapOverlayRasterTileDataSource(minZoom, maxZoom, bitmap, MapView.PROJECTION, destMapPoses, srcScreenPoses);
        RasterTileLayer layerMapData = new RasterTileLayer(dataSourceMapData);
        layerMapData.setVisibleZoomRange(new MapRange(minZoom, maxZoom));
        return layerMapData;
    }
    /**
     * Copies every map listed in the raw map resource into the cache directory. The first item
     * missing from the assets throws and stops the loop.
     */
    public static void cacheAssets(Context context) throws IOException {
        String json = StringUtils.readRawResource(context, R.raw.map);
        for (MapItem item : MapItem.parsJsonArray(json)) {
            extractAsset(context, item);
        }
    }

    /**
     * Returns the path of a cached copy of the named asset, copying it from the APK first when
     * needed. The stored version lives in PrefsStore under the hashed name.
     */
    public static String extractAsset(Context context, MapItem mapItem) throws IOException {
        String assetCachePath = context.getCacheDir() + "/" + mapItem.name;
        // Only root-level asset names are searched, by exact match.
        if (Arrays.asList(context.getResources().getAssets().list("")).contains(mapItem.name)) {

            File cacheFile = new File(assetCachePath);
            InputStream inputStream = context.getAssets().open(mapItem.name);

            // copy again when missing, outdated or of a different size
            if (!cacheFile.exists() ||
                    (mapItem.version > PrefsStore.getInstance(context).getInt(CacheScope.Map, StringUtils.hash(mapItem.name), 0)) ||
                    (mapItem.checkByte && new FileInputStream(cacheFile).available() != inputStream.available())

            ) {
                // An out-of-date copy is deleted before it is rewritten.
                if (cacheFile.exists()) cacheFile.delete();

                FileOutputStream outputStream = new FileOutputStream(assetCachePath);

                int read = 0;
                // The copy is streamed through a 128 KB buffer.
                byte[] bytes = new byte[128 * 1024];

                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // The version is recorded only after the copy completes. Any later call for an
                // item with a higher version copies again.
                PrefsStore.getInstance(context).putInt2(CacheScope.Map, StringUtils.hash(mapItem.name), mapItem.version);
            }
            return assetCachePath;
        } else {
            throw new IOException("16842755 File not find in assets directory.");
        }
    }

    /**
     * Resets the view from the item, then applies its layers with the caller's hide and show
     * choices.
     */
    public static void applyLayerItemWithOptions(Activity activity, MapView mapView, LayerItem layerItem, boolean hideExistingLayers, boolean showLayers) {
        MapLayers.configureMapView(activity, mapView, layerItem);
        MapLayers.applyLayers(activity, mapView, layerItem, true, true, hideExistingLayers, showLayers, false);
    }

    /**
     * Same as applyLayerItemWithOptions but leaves the camera and zoom limits unchanged.
     */
    public static void applyLayerByNameWithOptions(Activity activity, final MapView mapView, String layerName, boolean hideExistingLayers, boolean showLayers) {
        NeshanApplication app = (NeshanApplication) activity.getApplication();
        LayerItem layerItem = app.findLayerItem(layerName);
        MapLayers.applyLayers(activity, mapView, layerItem, true, true, hideExistingLayers, showLayers, false);
    }

    /**
     * Skips the preference flush and the activity callback and asks applyLayers to remove each
     * map's layer by key.
     */
    public static void removeLayerByName(Activity activity, MapView mapView, String layerName) {
        NeshanApplication app = (NeshanApplication) activity.getApplication();
        LayerItem layerItem = app.findLayerItem(layerName);
        MapLayers.applyLayers(activity, mapView, layerItem, false, false, false, false, true);
    }

    /**
     * Main-activity steps run first: flush pending layers, hand over the item, hide then show
     * every TileLayer on the view. With both hideExistingLayers and showLayers true, all tile
     * layers end visible. The layer loop then calls getOrCreateLayer for every map, even when
     * removing.
     */
    public static void applyLayers(Activity activity, MapView mapView, LayerItem layerItem, boolean updatePreferences, boolean invokeCallback, boolean hideExistingLayers, boolean showLayers, boolean removeLayer) {
        boolean mainActivity = activity instanceof MainActivity2;
        if (mainActivity) {
            if (updatePreferences) {
                ((MainActivity2) activity).getFloatMapFragment().flushPendingLayers();
            }
            if (invokeCallback)
                ((MainActivity2) activity).setLayerItem(layerItem);

            // Only TileLayer instances already on the view are affected. Layers added below are
            // not touched.
            if (hideExistingLayers) {
                for (int i = 0; i < mapView.getLayers().count(); i++) {
                    if (mapView.getLayers().get(i) instanceof TileLayer) {
                        mapView.getLayers().get(i).setVisible(false);
                    }
                }
            }

            if (showLayers) {
                for (int i = 0; i < mapView.getLayers().count(); i++) {
                    if (mapView.getLayers().get(i) instanceof TileLayer) {
                        mapView.getLayers().get(i).setVisible(true);
                    }
                }
            }
        }

        List<LayerMapItem> list = layerItem.maps;
        for (int i = 0; i < list.size(); i++) {

            LayerMapItem item = list.get(i);
            // A null layer from a failed build is skipped silently.
            Layer layer = MapLayers.getOrCreateLayer(activity, item);

            if (layer != null) {

                if (activity instanceof MainActivity2) {
                    if (removeLayer) {
                        LayerController.getInstance((MainActivity2) activity).getLayerManager().removeLayer(item.key, false);
                    } else {
                        ((MainActivity2) activity).getFloatMapFragment().addPendingLayer(item.key);
                        // The list index is the insert position, so the order of maps in the item
                        // decides their order in the view's layer list.
                        LayerController.getInstance((MainActivity2) activity).getLayerManager().addLayerAt(i, layer, item.key, true);
                    }

                } else {
                    // Without the main activity's layer manager, the layer goes straight into the
                    // view at the same index.
                    mapView.getHelper().insertLayer(i, layer);
                }
            }
        }


    }

    /**
     * The item key "single" leaves the view untouched. Otherwise it sets gestures, pan bounds,
     * tilt 40–90, field of view, lighting and four tile threads, then moves instantly to the
     * default centre and the start zoom.
     */
    public static void configureMapView(Activity activity, final MapView mapView, LayerItem layerItem) {
        if (layerItem.key.equals("single")) return;
        mapView.getOptions().setKineticRotation(true);
        mapView.getOptions().setPanBounds(MapConfig.defaultBounds.getBounds());
        mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));
        mapView.getOptions().setRotatable(true);

        mapView.getOptions().setTiltRange(new MapRange(40, 90));
        mapView.getOptions().setFieldOfViewY(55);
        mapView.getOptions().setPanningMode(PanningMode.PANNING_MODE_STICKY_FINAL);
        mapView.getOptions().setMainLightDirection(new MapVec(0.5, -0.5, 0.7));
        mapView.getOptions().setTileThreadPoolSize(4);

        // A duration of 0 moves the camera immediately, without animation.
        mapView.setFocusPos(MapConfig.defaultCenter, 0);
        mapView.setZoom(layerItem.startZoom, 0);

        // The overzoom limit replaces maxZoom only when overZoom is non-zero, differs from
        // maxZoom, and the setting is enabled. For example, min 5, max 17 and overZoom 19 give a
        // range of 5–19.
        if (layerItem.overZoom != 0 && layerItem.overZoom != layerItem.maxZoom && SettingsActivity.isOverZoomEnabled(activity))
            mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.overZoom));
        else mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));

        // The SDK watermark is replaced with the app's transparent drawable.
        android.graphics.Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.transparent);
        mapView.getOptions().setWatermarkBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
    }

    /**
     * Parses the raw map JSON again on every call and returns the first item with an exactly
     * matching name, or null.
     */
    public static MapItem findMapItemByName(Context context, String assetFile) {
        String json = StringUtils.readRawResource(context, R.raw.map);
        for (MapItem item : MapItem.parsJsonArray(json)) {
            if (item.name.equals(assetFile)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Synchronized on the class, so concurrent callers load each style file at most once. The zip
     * asset is compiled, and the item's style parameters are applied to the new decoder only.
     */
    public static synchronized MBVectorTileDecoder getStyleDecoder(LayerMapItem layerMapItem) {
        MBVectorTileDecoder decoder = null;
        if (decoderCache.containsKey(layerMapItem.styleName)) {
            decoder = decoderCache.get(layerMapItem.styleName);
        } else {
            try {
                BinaryData binaryData1 = AssetUtils.loadAsset(layerMapItem.styleName);
                ZippedAssetPackage zippedAssetPackage = new ZippedAssetPackage(binaryData1);
                CompiledStyleSet compiledStyleSet = new CompiledStyleSet(zippedAssetPackage);
                decoder = new MBVectorTileDecoder(compiledStyleSet);
                if (layerMapItem.style != null && layerMapItem.style.size() > 0) {
                    for (MapItemStyle mapItemStyle : layerMapItem.style) {
                        decoder.setStyleParameter(mapItemStyle.name, mapItemStyle.value);
                    }
                }
                decoderCache.put(layerMapItem.styleName, decoder);
            } catch (Throwable throwable) {
                String msg = "getMBVectorTileDecoder: an error occurred while trying to load style file from assets :: " +
                        layerMapItem.styleName + ". maybe u forgot to put that file in the assets folder !";
            }
        }
        return decoder;
    }
    /**
     * Empties both caches, then loads every distinct style in the background. Only "ms.zip" runs
     * on the pool awaited below, for up to 20 seconds; other loads run on plain threads that are
     * not awaited.
     */
    public static void preloadStyles(List<LayerItem> items) {

        clearCaches();
        ExecutorService executorService = Executors.newCachedThreadPool();
        for (LayerItem layerItem : items)
            for (LayerMapItem layerMapItem : layerItem.maps) {
                // Entries lacking a key or style name are skipped.
                if (layerMapItem == null || layerMapItem.key == null || layerMapItem.styleName == null) continue;
                // Loads still run one at a time, because getStyleDecoder is synchronized.
                Thread thread = new Thread(() -> {
                    MapLayers.getStyleDecoder(layerMapItem);
                });
                // "ms.zip" is loaded on the pool that is awaited below
                if (layerMapItem.styleName.toLowerCase().equals("ms.zip")) {
                    executorService.execute(thread);
                } else {
                    thread.start();
                }
            }
        executorService.shutdown();
        try {
            executorService.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layers already on a map stay there. Later getOrCreateLayer and getStyleDecoder calls build
     * new ones.
     */
    public static synchronized void clearCaches() {
        if (layerCache != null && layerCache.size() != 0) layerCache.clear();
        if (decoderCache != null && decoderCache.size() != 0) decoderCache.clear();
    }

}
