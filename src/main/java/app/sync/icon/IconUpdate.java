/*
 * Same flow as IconInsert but updating the stored icon: the target PNG under the icons cache
 * folder is path-checked and deleted, the record is updated, and the image is requested again from
 * the icon URL. Here the request is made without first checking the URL, and its failure callback
 * records name and URL in ICONCACHE.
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

public class IconUpdate extends JobHandler {

    public IconUpdate(Context context) {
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
                // A name that resolves outside the icons folder ends the job before any store or
                // file change.
                if (!isInsideDir(iconPackDir, image)) {
                    return;
                }
                if (image.exists()) {
                    image.delete();
                }

                // save
                try {
                    ((IconStore) store).update(icon);
                } catch (SQLException e) {
                    // Update failures are only printed; the old image is already gone at this
                    // point and the download still starts.
                    e.printStackTrace();
                }

                // copy image to cache dir
                // download bitmap

                HttpClient.requestStream(HttpClient.HttpMethod.GET, icon.getUrl(), null, inputStream -> {

                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    ImageUtils.saveBitmap(bmp, context.getCacheDir() + "/icons/", icon.getName());
                }, responseCode -> {
                    // A failed download is remembered under the icon name in ICONCACHE, which
                    // AppUtils.loadCachedIcons retries.
                    SharedPreferences pref = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(icon.getName(), icon.getUrl());
                    editor.apply();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Appending the separator rejects both the folder path itself and siblings like "icons2".
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }
}
