/*
 * Fills 256x256 map tile bitmaps from three sources in turn. It tries bundled JPEG assets for low
 * zooms first, then a folder of tiles saved on disk for this cache id, and last the inherited
 * database renderer, whose output is written back to disk so the next request finds it. Every
 * decode goes through one shared pixel buffer that is copied into the caller's bitmap. checkCache
 * and putInCache build the same tiles/<cacheId>/z/x/y.png path under the external cache directory
 * when external storage is mounted, and under the internal cache directory otherwise.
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

import org.zenvevex.android.maps.mapgenerator.MapGeneratorJob;
import org.zenvevex.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.core.Tile;
import org.zenvevex.neshan.Factory;

public class AssetsCacheMapGenerator extends DatabaseRenderer {
    /**
     * Scratch buffer of 256*256 ints reused for every tile; each load copies exactly a 256x256
     * block through it, so a smaller decoded image makes getPixels throw.
     */
    private int[] pixels;
    protected Context context;
    /**
     * Asset tiles are tried only below this zoom, so zoom 14 and deeper always go to the disk
     * cache or the renderer.
     */
    protected final int MAX_ZOOM_CACHE = 14;
    /**
     * Read once from the shared config at construction; it names the cache subfolder, so tiles
     * saved under different cache ids stay apart.
     */
    private final Object cacheId;

    public AssetsCacheMapGenerator(Context context) {
        this.context =context;
        pixels = new int[256 * 256];
        cacheId = Factory.getInstance(null)
                .getConfig()
                .getCacheId();
    }

    @Override
    public boolean executeJob(MapGeneratorJob job, Bitmap bitmap) {
        try {
            Tile tile = job.tile;
            // For example zoom 12, x 2650, y 1620 opens assets/tiles/12/2650/1620.jpg; a missing
            // asset (IOException) or one that fails to decode falls through to the disk cache
            // instead of failing the job.
            if (tile.zoomLevel < MAX_ZOOM_CACHE) {
                String fileName = String.valueOf(tile.zoomLevel) + "/" + String.valueOf(tile.tileX) + "/" + String.valueOf(tile.tileY) + ".jpg";
                try {
                    InputStream in = context.getApplicationContext().getAssets().open("tiles/" + fileName);
                    try {
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inDither = true;
                        // Dithered RGB_565 decodes at 2 bytes per pixel; getPixels still hands
                        // back full ARGB ints for the copy.
                        o.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap temp = BitmapFactory.decodeStream(in, null, o);
                        if (temp != null) {
                            temp.getPixels(pixels, 0, 256, 0, 0, 256, 256);
                            // The temporary decode is recycled as soon as its pixels are copied,
                            // so only the caller's bitmap holds the tile.
                            temp.recycle();
                            bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 256);
                            return true;
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
            // The disk cache key uses the .png name that putInCache writes, not the .jpg name used
            // for assets.
            String dirName = String.valueOf(tile.zoomLevel) + "/" + String.valueOf(tile.tileX) + "/" + String.valueOf(tile.tileY) + ".png";
            if (checkCache(dirName, bitmap)) {
                return true;
            } else if (super.executeJob(job, bitmap)) {
                putInCache(job, bitmap);
                return true;
            } else return false;

        }
        catch (NullPointerException e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns true only when the file exists and decodes; a missing file returns false quietly,
     * while an undecodable one is logged and also returns false.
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
     * True when external storage is mounted either read-write or read-only.
     */
    public boolean isExternalStoragmapGeneratoreReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Creates tiles/<cacheId>/<zoom>/<x>/ under the cache directory if needed and writes <y>.png
     * there; if the folders cannot be made, nothing is written.
     */
    protected void putInCache(MapGeneratorJob job, Bitmap bitmap) {
        String cacheimgDirectory = getCacheDir();
        File mydir = new File(cacheimgDirectory, "/tiles/"+getCacheId()+"/" + String.valueOf(job.tile.zoomLevel) + "/");
        mydir = new File(mydir, String.valueOf(job.tile.tileX) + "/");

        if (mydir.exists() || mydir.mkdirs()) {
            File f = new File(mydir, String.valueOf(job.tile.tileY) + ".png");
            Log.d("tt", "write to:" + f);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                // The bytes are JPEG at quality 80 under a .png name; BitmapFactory detects the
                // format from the content, so checkCache reads them back.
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
     * True only in the fully mounted state; read-only media counts as not writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private String getCacheDir() {
        // The directory is chosen on every call, so if external storage stops being mounted,
        // lookups move to the internal cache and miss tiles saved externally.
        String cacheimgDirectory = isExternalStorageWritable() ? context.getExternalCacheDir().toString() : context.getCacheDir().toString();
        return cacheimgDirectory;
    }


    /**
     * Throws IOException when the stream does not decode, so callers handle a corrupt file the
     * same way as an unreadable one.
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



    @Override
    public GeoPoint getStartPoint() {
        // The start point is the center from the shared config, looked up on each call.
        return Factory.getInstance(null)
                .getConfig()
                .getCenter();
    }

    @Override
    public Object getCacheId() {
        return cacheId;
    }
}
