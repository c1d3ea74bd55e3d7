/*
 * Supplies map tiles from three sources in order: a PNG bundled in assets, a copy saved earlier in
 * the app's cache folder, and an HTTP download from the configured tile host, which is then saved
 * to that folder. executeJob drives the chain, and checkCache and putInCache share the
 * tiles/<cacheId>/z/x/y.png layout. getHostName and getTilePath build the download URL from the
 * shared config. Every tile is copied through one reused 256x256 pixel buffer into the caller's
 * bitmap, and one StringBuilder is reused for every tile path, so an instance carries mutable
 * state between calls.
 */
package org.zenvevex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.zenvevex.android.maps.mapgenerator.MapGenerator;
import org.zenvevex.android.maps.mapgenerator.MapGeneratorJob;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.core.Tile;
import org.zenvevex.neshan.Factory;

public class AssetsCacheTileMap implements MapGenerator {
    /**
     * Fixed start point, returned unchanged by getStartPoint.
     */
    private static GeoPoint START_POINT =  new GeoPoint(36.25, 59.17);

    /**
     * Reused for every decode and sized for exactly one 256x256 tile, the block that every copy
     * below reads and writes.
     */
    private int[] pixels;
    protected Context context;
    protected final int MAX_ZOOM_CACHE = 14;
    /**
     * Cleared and refilled by each getTilePath call rather than allocating a builder per tile.
     */
    private  StringBuilder stringBuilder = new StringBuilder();
    /**
     * Captured once from the config; it selects the cache subfolder for reads and writes.
     */
    private final Object cacheId;

    public AssetsCacheTileMap(Context context) {
        this.context =context;
        pixels = new int[256 * 256];
        cacheId = Factory.getInstance(null)
                .getConfig()
                .getCacheId();
    }

    @Override
    public boolean executeJob(MapGeneratorJob job, Bitmap bitmap) {
        // A missing job or tile fails the job before any lookup is made.
        if (job==null || job.tile == null){
            return false;
        }
        Tile tile = job.tile;
        // The same relative name serves as the asset path under tiles/ and as the disk cache key;
        // zoom 15, x 21000, y 12900 gives 15/21000/12900.png.
        String fileName = String.valueOf(tile.zoomLevel) + "/" + String.valueOf(tile.tileX) + "/" + String.valueOf(tile.tileY) + ".png";
        try {
            InputStream in = context.getApplicationContext().getAssets().open("tiles/" + fileName);
            try {
                loadBitmap(bitmap, in);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            if (checkCache(fileName, bitmap)) {
                return true;
            } else {
                return downloadJob(job, bitmap);
            }
        }
    }

    /**
     * Decodes as dithered RGB_565, copies 256x256 pixels through the shared buffer into the target
     * and recycles the temporary decode; a stream that does not decode raises IOException so
     * callers fall back.
     */
    private void loadBitmap(Bitmap bitmap, InputStream in) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inDither = true;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap temp = BitmapFactory.decodeStream(in, null, o);
        if (temp == null) {
            throw new IOException();
        }
        temp.getPixels(pixels, 0, 256, 0, 0, 256, 256);
        temp.recycle();
        bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 256);

    }

    /**
     * Looks up <cache dir>/tiles/<cacheId>/<dirName>; a missing file returns false silently, and a
     * file that cannot be decoded is logged and returns false.
     */
    private boolean checkCache(String dirName, Bitmap bitmap) {
        String cacheimgDirectory = getCacheDir();
        String fname = cacheimgDirectory + "/tiles/"+getCacheId()+"/" + dirName;
        Log.d("tt", "check file:"+fname);
        try {
            InputStream in = new FileInputStream(fname);
            try {
                loadBitmap(bitmap, in);
            } finally {
                in.close();
            }
            return true;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when external storage is mounted, read-write or read-only.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void cleanup() {

    }

    /**
     * Fetches the tile over HTTP with 5-second connect and read timeouts, copies it into the
     * bitmap, saves it with putInCache and returns true; an unknown host, timeout, other I/O error
     * or undecodable response returns false.
     */
    protected final boolean downloadJob(MapGeneratorJob job, Bitmap bitmap) {
        try {
            Tile tile = job.tile;
            URL url = new URL(getProtocol(), getHostName(), getTilePath(tile));

            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();

            // Decoded with default options, not the dithered RGB_565 settings that loadBitmap uses
            // for assets and cached files.
            Bitmap temp = BitmapFactory.decodeStream(in);
            // The stream is closed before the null check, so a response that fails to decode does
            // not leave it open.
            in.close();
            if (temp == null) {
                return false;
            }

            temp.getPixels(pixels, 0, 256, 0, 0, 256, 256);
            temp.recycle();
            bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 256);
            putInCache(job, bitmap);
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Makes tiles/<cacheId>/<zoom>/<x>/ if needed and writes <y>.png as JPEG at quality 80, which
     * BitmapFactory recognises by content when checkCache reads it back; if the folders cannot be
     * created the tile is not cached.
     */
    protected  void putInCache(MapGeneratorJob job, Bitmap bitmap) {
        String cacheimgDirectory = getCacheDir();
        File mydir = new File(cacheimgDirectory, "/tiles/"+getCacheId()+"/" + String.valueOf(job.tile.zoomLevel) + "/");
        mydir = new File(mydir, String.valueOf(job.tile.tileX) + "/");
        if (mydir.exists() || mydir.mkdirs()) {
            File f = new File(mydir, String.valueOf(job.tile.tileY) + ".png");
            Log.d("tt", "write to:" + f);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the fully mounted state counts as writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private String getCacheDir() {
        // Chosen on every call: the external cache when writable, otherwise the internal cache.
        String cacheimgDirectory = isExternalStorageWritable() ? context.getExternalCacheDir().toString() : context.getCacheDir().toString();
        return cacheimgDirectory;
    }

    @Override
    public GeoPoint getStartPoint() {
        return START_POINT;
    }

    @Override
    public Byte getStartZoomLevel() {
        // The view starts at zoom 14, and getZoomLevelMax reports 19 as the deepest level.
        return 14;
    }

    @Override
    public byte getZoomLevelMax() {
        return 19;
    }

    @Override
    public boolean requiresInternetConnection() {
        return false;
    }

    /**
     * The host is read from the shared config on each call, so a config change applies to the next
     * download.
     */
    public String getHostName() {
        return Factory.getInstance(null)
                .getConfig()
                .getTileHost();
    }

    public String getProtocol() {
        return "http";
    }

    /**
     * With a config tilePath of "/osm" and tile 15/21000/12900, the result is
     * "/osm/15/21000/12900.png", which downloadJob joins with "http" and the host into the URL.
     */
    public String getTilePath(Tile tile) {
        // {tilePath}/{z}/{x}/{y}.png
        String tilePath = Factory.getInstance(null)
                .getConfig()
                .getTilePath();
        // The builder is shared by every call on this instance, so each call starts by clearing
        // it.
        stringBuilder.setLength(0);
        stringBuilder.append(tilePath);
        stringBuilder.append('/');
        stringBuilder.append(tile.zoomLevel);
        stringBuilder.append('/');
        stringBuilder.append(tile.tileX);
        stringBuilder.append('/');
        stringBuilder.append(tile.tileY);
        stringBuilder.append(".png");

        return stringBuilder.toString();
    }

    @Override
    public Object getCacheId() {
        return cacheId;
    }
}
