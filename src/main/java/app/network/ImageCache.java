package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.map.StringUtils;

import e.g.a.d_2;
import e.g.a.m;
import e.g.a.t;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {
    public static t lruCache;
    public static t diskBitmapCache;
    public static t singleSlotCache;


    public static t getLruCache(Context context) {
        if (lruCache == null) {
            t.b builder = new t.b(context);
            builder.a(new m(20));

            lruCache = builder.a();
        }

        return lruCache;
    }


    public static t getSingleCache(Context context) {
        if (singleSlotCache == null) {
            t.b builder = new t.b(context);
            builder.a(new m(1));

            singleSlotCache = builder.a();
        }

        return singleSlotCache;
    }

    public static t getDiskCache(Context context) {
        if (diskBitmapCache == null) {
            t.b builder = new t.b(context);
           FileBitmapCache cache = new FileBitmapCache(context);
           builder.a(cache);

            diskBitmapCache = builder.a();
        }

        return diskBitmapCache;
    }

   public static class FileBitmapCache implements d_2 {
        public final Context context;

        public FileBitmapCache(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap a(String key) {
            try {
                String imageName = StringUtils.hash(key);
                String path = context.getCacheDir().getAbsolutePath() + File.separator + imageName;

                File file = new File(path);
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
        public void a(String key, Bitmap data) {
            String imageName = StringUtils.hash(key);
            String path = context.getCacheDir().getAbsolutePath() + File.separator + imageName;
            File file = new File(path);
            if (file.exists()) {
                return;
            }

            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(path);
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
        public int a() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int size() {
            return 0;
        }
    }
}
