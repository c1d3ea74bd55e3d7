/*
 * Stores an icon record received from sync and fetches its image into the cache's icons folder.
 * The target PNG path is checked to stay inside that folder, any old file there is deleted, the
 * record is inserted, and the image is then requested through HttpClient. A received stream is
 * decoded and saved under the icon name; the failure callback records name and URL in ICONCACHE.
 */
package app.sync.icon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import app.map.ImageUtils;
import app.network.HttpClient;
import app.points.db.IconStore;
import app.points.db.PointStore;
import app.sync.jobs.JobHandler;

import org.json.JSONObject;

public class IconInsert extends JobHandler {

    public IconInsert(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject data, PointStore store) {

        try {
            if (store instanceof IconStore) {
                final IconStore.IconRecord icon = IconStore.IconRecord.fromJson(data);
                File iconPackDir = new File(context.getCacheDir() + "/icons");
                if (!iconPackDir.exists()) {
                    iconPackDir.mkdir();
                }

                File image = new File(context.getCacheDir() + "/icons/" + icon.getName() + ".png");
                // The file name comes from the payload, so a name like "../x" would resolve
                // outside the icons folder; such an icon is dropped before the store or any file
                // is changed.
                if (!isInsideDir(iconPackDir, image)) {
                    return;
                }
                if (image.exists()) {
                    image.delete();
                }

                // save
                try {
                    ((IconStore) store).insert(icon);
                } catch (SQLException e) {
                    // An SQL failure is only printed and does not stop the download, so the image
                    // can still be cached without a stored record.
                    e.printStackTrace();
                }

                // copy image to cache dir
                // download bitmap
                if (icon.getUrl() != null) {

                    // Only icons with a url are fetched; a failed download is remembered under the
                    // icon name in ICONCACHE, which AppUtils.loadCachedIcons retries.
                    HttpClient.requestStream(HttpClient.HttpMethod.GET, icon.getUrl(), null, inputStream -> {

                        try {

                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                            ImageUtils.saveBitmap(bmp, context.getCacheDir() + "/icons/", icon.getName());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, responseCode -> {

                        SharedPreferences pref = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(icon.getName(), icon.getUrl());
                        editor.apply();
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The appended separator makes the folder itself or a sibling such as "icons2" fail the
        // check; canonical resolution may throw IOException, which execute catches.
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }
}
