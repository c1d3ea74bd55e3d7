/*
 * Builds request parameters for a profile-avatar server method and displays avatars. It has two
 * modes: an info query that sends only a player id, and an upload that sends a processed image as
 * Base64 PNG together with a hash. loadAvatar first shows an avatar URL cached in the "CACHE"
 * preferences. It then requests the current URL, stores it under the same key and loads that
 * image. Image preparation applies orientation correction, a centre square crop, a circular mask
 * and a fixed 250x250 size.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.network.HttpClient;
import app.network.ImageCache;
import app.profile.UserProfile;

import org.json.JSONException;

public class AvatarHelper {
    /**
     * Every request carries the fixed module and method names plus the login token. With infoOnly
     * true, uri is ignored and may be null; a profileId of -1 means the signed-in user's id.
     */
    public static Map<String, String> buildUploadParams(Context context, Uri uri, boolean infoOnly, int profileId) {
        Map<String, String> params = new HashMap<>();

        params.put("module", "ZurichMobileV10");
        params.put("method", "profileAvatar");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", "res");

        if (infoOnly) {
            if (profileId != -1) {
                params.put("playerId", "" + profileId);
            } else {
                UserProfile userProfile = UserProfile.getInstance(context);
                params.put("playerId", "" + userProfile.getPlayerId());
            }
        } else {
            // If the bitmap is null, both keys are still sent, with empty values.
            Bitmap bitmap = loadBitmap(context, uri);
            if (bitmap == null) {
                params.put("photo", "");
                params.put("photoMD5", "");
            } else {
                String photo = ImageUtils.encodeToBase64(bitmap);
                params.put("photo", photo);
                // The hash is computed over the Base64 text, not over the raw PNG bytes.
                params.put("photoMD5", StringUtils.hash(photo));
            }

            // This key is added only for uploads and is always png, matching the encoding used.
            params.put("filetype", "png");
        }

        return params;
    }

    /**
     * Tries the content resolver first and, on IOException, decodes the uri path as a plain file.
     * A 1200x800 photo becomes an 800x800 centre crop, then a circle, then 250x250.
     */
    public static Bitmap loadBitmap(Context context, Uri path) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), path);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(path.getPath());
        }

        bitmap = ImageUtils.correctOrientation(context, bitmap, path);

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // OPTIONS_RECYCLE_INPUT recycles the uncropped bitmap, which is not used after this line.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        bitmap = ImageUtils.toCircleBitmap(bitmap);
        // With filtering off, scaling uses nearest-neighbour sampling.
        bitmap = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
        return bitmap;
    }

    /**
     * Can set the image twice: once right away from the cached URL, and again when the server
     * response arrives.
     */
    public static void loadAvatar(final Activity activity, final ImageView img, final int playerId, final int loadingResource) {
        activity.runOnUiThread(() -> {
            // The cache key includes the id passed in, so -1 (current user) is stored under its
            // own key.
            String profileImage = activity.getSharedPreferences("CACHE", 0).getString("avatar_url_" + playerId, null);
            if (profileImage != null) {
                RequestCreator picasso = ImageCache.getDiskCache(activity).load(profileImage);
                picasso.error(loadingResource);
                picasso.placeholder(loadingResource);
                picasso.into(img);
            }
        });

        // Uses the info-only mode, so only the player id is sent and no image is read.
        Map<String, String> params = buildUploadParams(activity, null, true, playerId);
        HttpClient.requestOnUiThread(activity, params, response -> {
            try {
                // Expects the URL at res.data.pic. A missing key throws JSONException, which is
                // printed, and the view keeps what was loaded from the cache.
                String profileImage = response.getJSONObject("res").getJSONObject("data").getString("pic");
                // apply writes asynchronously; the next call's first phase starts from this URL.
                activity.getSharedPreferences("CACHE", 0).edit().putString("avatar_url_" + playerId, profileImage).apply();
                RequestCreator picasso = ImageCache.getDiskCache(activity).load(profileImage);
                picasso.error(loadingResource);
                picasso.placeholder(loadingResource);
                picasso.into(img);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, null);
    }
}
