/*
 * Builds three lazily created Picasso instances that differ only in their memory cache. Two of
 * them use Picasso's LruCache, constructed with 20 and with 1. The third uses FileBitmapCache,
 * which stores each image as a PNG file in the app cache directory under a hash of its key.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.map.StringUtils;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {
    public static Picasso lruCache;
    public static Picasso diskBitmapCache;
    public static Picasso singleSlotCache;


    /**
     * Created on the first call with the given context and reused afterwards, whatever context
     * later calls pass.
     */
    public static Picasso getLruCache(Context context) {
        if (lruCache == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.memoryCache(new LruCache(20));

            lruCache = builder.build();
        }

        return lruCache;
    }


    public static Picasso getSingleCache(Context context) {
        if (singleSlotCache == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.memoryCache(new LruCache(1));

            singleSlotCache = builder.build();
        }

        return singleSlotCache;
    }

    public static Picasso getDiskCache(Context context) {
        if (diskBitmapCache == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
           FileBitmapCache cache = new FileBitmapCache(context);
           builder.memoryCache(cache);

            diskBitmapCache = builder.build();
        }

        return diskBitmapCache;
    }

   public static class FileBitmapCache implements Cache {
        public final Context context;

        public FileBitmapCache(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap get(String key) {
            try {
                // Keys map to files through StringUtils.hash, so get and set derive the same file
                // name for the same key.
                String imageName = StringUtils.hash(key);
                String path = context.getCacheDir().getAbsolutePath() + File.separator + imageName;

                File file = new File(path);
                // A missing file, an undecodable file (decodeFile returns null) or any exception
                // all yield null, which Picasso treats as a miss.
                if (!file.exists()) {
                    return null;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void set(String key, Bitmap data) {
            String imageName = StringUtils.hash(key);
            String path = context.getCacheDir().getAbsolutePath() + File.separator + imageName;
            File file = new File(path);
            // Entries are written once: an existing file is kept, so a new bitmap stored under the
            // same key never replaces the old one on disk.
            if (file.exists()) {
                return;
            }

            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(path);
                // PNG is lossless, so the quality argument of 100 has no effect.
                data.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(stream != null){
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int maxSize() {
            // Reporting an unbounded maximum and a size of 0 means Picasso never sees this cache
            // as full, and nothing here evicts its files.
            return Integer.MAX_VALUE;
        }

        @Override
        public int size() {
            return 0;
        }

        // The files stay on disk: like size(), the cache does not track what it holds.
        @Override
        public void clear() {
        }

        /**
         * Also does nothing, so images cleared by key prefix are still served from their files.
         */
        @Override
        public void clearKeyUri(String keyPrefix) {
        }
    }
}
